// Stand-in for the host platform's trace span: a timed, tagged unit of work under the thread's trace id.
package kd.bos.trace;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;

public class TraceSpan implements AutoCloseable {

    private static final Log log = LogFactory.getLog(TraceSpan.class);

    private final String traceId = TraceIdUtil.getCurrentTraceIdString();
    private final String type;
    private final String name;
    private final long start = System.currentTimeMillis();
    private final Map<String, String> tags = new LinkedHashMap<>();

    TraceSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public void addTag(String key, String value) {
        tags.put(key, value);
    }

    // Ends the span and records it at debug level.
    @Override
    public void close() {
        log.debug("span {}/{} trace={} took {} ms, tags={}", type, name, traceId, System.currentTimeMillis() - start, tags);
    }
}
