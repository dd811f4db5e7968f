/*
 * Gathers the scheduler's observability and dispatch helpers as static methods. It sends detect
 * tasks to the master node over RPC, switches and reads per-schedule trace flags in a shared
 * distributed cache, and lists the executor servers able to handle a job. It also queries the last
 * day's logs by trace id and reads monitor node descriptions from ZooKeeper. Several methods only
 * delegate to the filter classes in the observable package. getTraceLog and openTrace build the
 * same cache key (tenant, account and schedule id joined by "$"), and convertType maps JobType and
 * MessageType both ways for app routing.
 */
package kd.bos.schedule.next;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ErrorJobInfo;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.MessageInfo;
import kd.bos.schedule.api.MessageType;
import kd.bos.schedule.api.ServerManager;
import kd.bos.schedule.dao.dbImpl.DbJobDao;
import kd.bos.schedule.dao.dbImpl.DbTaskDAO;
import kd.bos.schedule.message.rpc.RPCHelper;
import kd.bos.schedule.next.observable.filter.DetectTaskDataFilter;
import kd.bos.schedule.next.observable.filter.ExecutorServerStatusFilter;
import kd.bos.schedule.next.observable.filter.SchTaskJobTypeNumFilter;
import kd.bos.schedule.next.observable.filter.SchTaskStatusNumFilter;
import kd.bos.schedule.utils.AppUtils;
import kd.bos.schedule.utils.ErrorProcessUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.util.JSONUtils;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;

public class ClientObservableUtils {

    private static Log logger = LogFactory.getLog(ClientObservableUtils.class);
    /**
     * Resolved once when the class loads and shared by every queryExecutorServerStatus overload.
     */
    private static ServerManager serverManager = ServiceFactory.getService(ServerManager.class);

    private static final String TRACE_LOG_KEY = "observable-tracelog";

    /**
     * One cache namespace holding one hash per schedule, keyed as tenant$account$schedule.
     */
    private static final DistributeSessionlessCache traceCache = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache(TRACE_LOG_KEY, new DistributeCacheHAPolicy(true, true));

    /**
     * Returns every field of the hash under a key such as "t1$a1$s9"; openTrace writes the
     * ENABLE_TRACE field of that same hash.
     */
    public static Map getTraceLog(String tenantId, String accountId, String scheduleId) {
        return traceCache.hgetAll(tenantId + "$" + accountId + "$" + scheduleId);
    }


    /**
     * 发送探测任务到主节点，失败时记录错误信息并将任务置为失败
     *
     * @param info 消息详情
     * @throws Exception 可能发生的异常
     */
    public static void sendDetectTask(MessageInfo info) throws Exception {
        // Serialised before the try block, so a serialisation failure propagates without the task
        // being marked failed.
        String msgStr = SerializationUtils.toJsonString(info);
        logger.debug("Schedule***后台事务-发送探测任务到主节点：{}", info);
        try {
            RPCHelper.dispatchToTaskStatus(msgStr);
        } catch (Throwable throwable) {
            logger.error("Schedule***后台事务-发送探测任务到主节点失败：{}", info, throwable);
            try {
                JobInfo jobInfo = info.fetchJobInfo();
                ErrorJobInfo errorJobInfo = ErrorProcessUtils.buildErrorJobInfo(jobInfo, throwable);
                new DbJobDao().writeErrorJobInfo(errorJobInfo);
                new DbTaskDAO().updateStatus(info.getTaskId(), "FAILED", null);
            } catch (Exception e) {
                logger.error("Schedule***后台事务-发送探测任务失败，且写入日志失败：{}", info, e);
            }
            throw throwable;
        }
    }

    /**
     * 发送延迟队列的消息（不支持）
     *
     * @param info 消息内容
     */
    public static void sendDelayTask(MessageInfo info) throws Exception {
        // Delay queues are not available here: every call throws, whatever the message.
        throw new UnsupportedOperationException("unsupport : " + info);
    }


    /**
     * 开启或关闭执行任务的轨迹日志
     */
    public static void openTrace(String tenantId, String accountId, String scheduleId, boolean open) {
        // Opening first deletes the whole hash, dropping any earlier trace fields, then writes
        // ENABLE_TRACE=OPEN. Closing only overwrites the flag with CLOSE and keeps the other
        // fields.
        if (open) {
            traceCache.remove(tenantId + "$" + accountId + "$" + scheduleId);
            traceCache.hset(tenantId + "$" + accountId + "$" + scheduleId, "ENABLE_TRACE".getBytes(), "OPEN".getBytes(), 180);
        } else {
            traceCache.hset(tenantId + "$" + accountId + "$" + scheduleId, "ENABLE_TRACE".getBytes(), "CLOSE".getBytes(), 180);
        }
    }

    public static List<ExecutorServerInfo> queryExecutorServerStatus() {
        return serverManager.queryExecutorServerStatus();
    }

    /**
     * Treats the app as a BIZ job, so routing resolves with MessageType.BIZJOB, and skips the
     * access-type filter.
     */
    public static List<ExecutorServerInfo> queryExecutorServerStatus(String appId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.BIZ);
        return queryExecutorServerStatus(jobInfo, false);
    }


    /**
     * 查询能处理指定任务的处理机列表
     *
     * @param jobInfo 任务信息
     * @return 处理机列表
     */
    public static List<ExecutorServerInfo> queryExecutorServerStatus(JobInfo jobInfo, boolean isFilterAccessType) {

        // The list from serverManager is pruned in place through its iterators, and that same list
        // object is returned.
        List<ExecutorServerInfo> clients = serverManager.queryExecutorServerStatus();
        if (clients == null) {
            return Collections.emptyList();
        }

        if (isFilterAccessType) {
            Iterator<ExecutorServerInfo> iterator = clients.iterator();
            while (iterator.hasNext()) {
                ExecutorServerInfo info = iterator.next();
                String accessJobMsgTypeStr = (String) info.getDetail().get("AccessJobMsgType");
                // A server is dropped only when AccessJobMsgType is present and parses to an empty
                // JSON list such as "[]". A missing or empty string keeps the server.
                if (StringUtils.isNotEmpty(accessJobMsgTypeStr)) {
                    List<String> accessType = SerializationUtils.fromJsonStringToList(accessJobMsgTypeStr, String.class);
                    if (accessType.isEmpty()) {
                        iterator.remove();
                    }
                }
            }
        }
        // Without app split any server may serve any app, so the routing filter below is skipped.
        if (!Instance.isAppSplit()) {
            return clients;
        }

        String appId = jobInfo.getAppId();
        // All BOS apps route as "bos" before the real route id is resolved for the job's message
        // type. For example, a WORKFLOW job resolves with MessageType.WorkFlowJOB.
        if (AppUtils.isBOSApp(appId)) {
            appId = "bos";
        }
        appId = AppUtils.getRealRouteAppIdByAppId(appId, convertType(jobInfo.getJobType()));
        // 只留下能处理当前appId的节点
        Iterator<ExecutorServerInfo> iterator = clients.iterator();
        while (iterator.hasNext()) {
            ExecutorServerInfo info = iterator.next();
            // Keeps only servers whose app id set contains the resolved route id.
            if (!info.getAppIds().contains(appId)) {
                iterator.remove();
            }
        }
        return clients;
    }

    public static JSONArray logQuery(String traceId, String size, String like) {
        SimpleDateFormat sdf = LogQueryUtils.getSimpleDateFormat();
        try {
            LogQueryRequest queryRequest = new LogQueryRequest();
            // The time range runs from this moment yesterday to now, both formatted with
            // LogQueryUtils' own date format.
            List<String> times = new ArrayList<>();
            Calendar instance = Calendar.getInstance();
            instance.add(Calendar.DATE, -1);

            Date date = instance.getTime();
            times.add(sdf.format(date));
            times.add(sdf.format(new Date()));
            queryRequest.setTraceId(traceId);
            queryRequest.setTime(times);
            queryRequest.setKeyword(like);
            // The size is capped at 5000 and defaults to 100 when empty: "8000" becomes 5000 and
            // "20" stays 20. A non-numeric size throws NumberFormatException, which is caught
            // below, so the method returns null.
            if (StringUtils.isNotEmpty(size)) {
                int count = Integer.parseInt(size);
                queryRequest.setSize(count > 5000 ? 5000 : count);
            } else {
                queryRequest.setSize(100);
            }
            // Account and tenant are set only when a request context exists; otherwise the query
            // is sent without them.
            RequestContext requestContext = RequestContext.get();
            if (requestContext != null) {
                queryRequest.setAccountId(requestContext.getAccountId());
                queryRequest.setTenantId(requestContext.getTenantId());
            }
            JSONArray result = LogQueryUtils.jsonToDataArray(LogQueryUtils.query(queryRequest));
            return result;
        } catch (Exception e) {
            // Any failure is logged and null is returned instead of an empty array, so callers
            // must check for null.
            logger.error("logquery error ", e);
        }
        return null;
    }

    /**
     * Reads each child of the monitor root path in ZooKeeper, decodes its UTF-8 JSON into an
     * EyeNodeInfo, and sorts the nodes by app name, then by start timestamp.
     */
    private static List<EyeNodeInfo> getSortedNodeInfos() {

        List<EyeNodeInfo> list = new ArrayList<>();
        try {

            // The configUrl system property selects the ZooKeeper client; getRootPath reads the
            // same property so both use the same ensemble.
            String hosts = System.getProperty("configUrl");
            CuratorFramework client = ZKFactory.getZKClient(hosts);

            String path = getRootPath();
            List<String> child = client.getChildren().forPath(path);
            for (String hostKey : child) {
                String json = new String(client.getData().forPath(path + "/" + hostKey), Charset.forName("UTF-8"));
                EyeNodeInfo nodeInfo = (EyeNodeInfo) JSONUtils.cast(json, EyeNodeInfo.class, true);
                // The display app name overwrites appName, so both the sort and the returned
                // entries use the display name.
                nodeInfo.setAppName(nodeInfo.getShowAppName());
                list.add(nodeInfo);
            }

            Comparator<EyeNodeInfo> byAppName = Comparator.comparing(EyeNodeInfo::getAppName);
            Comparator<EyeNodeInfo> byStartTime = Comparator.comparing(EyeNodeInfo::getStartTimestamp);
            list.sort(byAppName.thenComparing(byStartTime));

        } catch (Exception ex) {
            // Any failure, including a missing path, is wrapped in a RuntimeException, so the
            // caller never receives a partial list.
            throw new RuntimeException("Get monitor node error", ex);
        }
        return list;

    }

    private static String getRootPath() {
        String hosts = System.getProperty("configUrl");
        // The cluster name and "/runtime/monitor/nodes" are appended to the root path by plain
        // concatenation, with no separator added between the root and the cluster name.
        return ZKFactory.getZkRootPath(hosts) + Instance.getClusterName() + "/runtime/monitor/nodes";
    }

    /**
     * Wraps the sorted nodes and the cluster name in a small map under the keys appNameList and
     * clusterName.
     */
    public static Map getNodeInfo() {
        List<EyeNodeInfo> serverNodes = getSortedNodeInfos();

        String clusterName = Instance.getClusterName();
        Map data = new HashMap<>(8);
        data.put("appNameList", serverNodes);
        data.put("clusterName", clusterName);
        return data;
    }

    public static Map<String, JSONObject> getExecutorServerStatus() {
        return ExecutorServerStatusFilter.getExecutorServerStatus();
    }


    public static JSONObject getExecutorServerStatus(String ip) {
        // The ip is passed as both arguments of the remote call, and the untyped result is cast to
        // JSONObject.
        return (JSONObject) RPCHelper.remoteGetExecutorServerStatus(ip, ip);
    }


    public static Map<String, Integer> getTodayTaskStatusNum() {
        return SchTaskStatusNumFilter.getTaskStatusNum();
    }

    public static Map<String, Map<Integer, Integer>> getTodayTaskJobTypeNum() {
        return SchTaskJobTypeNumFilter.getTaskJobTypeNum();
    }

    public static String getDetectTaskData(String tenantId, String accountId, String taskId, String setCacheKey) {
        return DetectTaskDataFilter.getDetectTaskData(tenantId, accountId, taskId, setCacheKey);
    }

    /**
     * DETECT jobs and any type not listed fall back to BIZJOB.
     */
    public static MessageType convertType(JobType jobType) {
        if (jobType == JobType.REALTIME) {
            return MessageType.REALTIMEJOB;
        } else if (jobType == JobType.BIZ || jobType == JobType.DETECT) {
            return MessageType.BIZJOB;
        } else if (jobType == JobType.WORKFLOW) {
            return MessageType.WorkFlowJOB;
        } else {
            return MessageType.BIZJOB;
        }
    }

    /**
     * Any other message type maps to BIZ, so a round trip is lossy for DETECT: DETECT becomes
     * BIZJOB, which comes back as BIZ.
     */
    public static JobType convertType(MessageType messageType) {
        if (messageType == MessageType.BIZJOB) {
            return JobType.BIZ;
        } else if (messageType == MessageType.REALTIMEJOB) {
            return JobType.REALTIME;
        } else if (messageType == MessageType.WorkFlowJOB) {
            return JobType.WORKFLOW;
        } else {
            return JobType.BIZ;
        }
    }


}
