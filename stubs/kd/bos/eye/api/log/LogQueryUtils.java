// Stand-in for the host platform's log query service: searches the lines the logger kept.
package kd.bos.eye.api.log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;

/**
 * Filters the logger's kept lines by trace id, keyword and a time range read to the second, with
 * the end second counted whole (+999 ms). It returns only the latest size matches, while total
 * counts all of them. Tenant and account are echoed back and do not filter.
 */
public class LogQueryUtils {

    public static SimpleDateFormat getSimpleDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    // The latest `size` lines matching trace id, keyword and time range, oldest first, under "data".
    public static String query(LogQueryRequest request) throws ParseException {
        long from = Long.MIN_VALUE;
        long to = Long.MAX_VALUE;
        if (request.time != null && request.time.size() == 2) {
            SimpleDateFormat sdf = getSimpleDateFormat();
            from = sdf.parse(request.time.get(0)).getTime();
            to = sdf.parse(request.time.get(1)).getTime() + 999L;
        }
        List<Log.Line> matched = new ArrayList<>();
        for (Log.Line line : Log.recentLines()) {
            boolean traceOk = isEmpty(request.traceId) || request.traceId.equals(line.traceId);
            boolean keywordOk = isEmpty(request.keyword) || line.text.contains(request.keyword);
            if (traceOk && keywordOk && line.time >= from && line.time <= to) {
                matched.add(line);
            }
        }
        int skip = Math.max(0, matched.size() - Math.max(0, request.size));
        SimpleDateFormat out = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        JSONArray data = new JSONArray();
        for (Log.Line line : matched.subList(skip, matched.size())) {
            JSONObject row = new JSONObject(true);
            row.put("time", out.format(line.time));
            row.put("level", line.level);
            row.put("logger", line.logger);
            row.put("thread", line.thread);
            row.put("traceId", line.traceId);
            row.put("message", line.text);
            data.add(row);
        }
        JSONObject result = new JSONObject(true);
        result.put("tenantId", request.tenantId);
        result.put("accountId", request.accountId);
        result.put("total", matched.size());
        result.put("data", data);
        return result.toJSONString();
    }

    public static JSONArray jsonToDataArray(String json) {
        JSONArray data = JSON.parseObject(json).getJSONArray("data");
        return data == null ? new JSONArray() : data;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
