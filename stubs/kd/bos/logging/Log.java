// Stand-in for the host platform's logger: {} placeholders, level from log.level, recent lines kept for the log query.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

import kd.bos.trace.util.TraceIdUtil;

/**
 * Prints each line to standard output and keeps the last 5000 in memory for LogQueryUtils,
 * dropping the oldest first. The level threshold is read from log.level on every call, so changing
 * the property takes effect at once; trace counts as debug and an unknown name as info. {}
 * placeholders fill left to right: extra placeholders stay literal and extra arguments are
 * dropped. A trailing Throwable is printed as a stack trace instead of filling a placeholder.
 */
public class Log {

    private static final int DEBUG = 10;
    private static final int INFO = 20;
    private static final int WARN = 30;
    private static final int ERROR = 40;
    private static final int KEPT_LINES = 5000;
    private static final Deque<Line> RECENT = new ArrayDeque<>();

    // One written line as kept for the log query.
    public static final class Line {
        public final long time;
        public final String level;
        public final String logger;
        public final String thread;
        public final String traceId;
        public final String text;

        Line(long time, String level, String logger, String thread, String traceId, String text) {
            this.time = time;
            this.level = level;
            this.logger = logger;
            this.thread = thread;
            this.traceId = traceId;
            this.text = text;
        }
    }

    private final String name;

    Log(String name) {
        this.name = name;
    }

    // The kept lines, oldest first (at most the last 5000 written).
    public static List<Line> recentLines() {
        synchronized (RECENT) {
            return new ArrayList<>(RECENT);
        }
    }

    public boolean isDebugEnabled() {
        return enabled(DEBUG);
    }

    public void debug(String pattern, Object... args) {
        log(DEBUG, pattern, args);
    }

    public void info(String pattern, Object... args) {
        log(INFO, pattern, args);
    }

    public void warn(Throwable t) {
        write(WARN, String.valueOf(t), t);
    }

    public void warn(String pattern, Object... args) {
        log(WARN, pattern, args);
    }

    public void error(Throwable t) {
        write(ERROR, String.valueOf(t), t);
    }

    public void error(String pattern, Object... args) {
        log(ERROR, pattern, args);
    }

    private static int threshold() {
        String level = System.getProperty("log.level", "info").trim().toLowerCase(Locale.ROOT);
        switch (level) {
            case "debug":
            case "trace":
                return DEBUG;
            case "warn":
                return WARN;
            case "error":
                return ERROR;
            default:
                return INFO;
        }
    }

    private static boolean enabled(int level) {
        return level >= threshold();
    }

    // A trailing Throwable is printed with its stack trace instead of filling a placeholder.
    private void log(int level, String pattern, Object[] args) {
        if (!enabled(level)) {
            return;
        }
        Throwable t = null;
        Object[] values = args == null ? new Object[0] : args;
        if (values.length > 0 && values[values.length - 1] instanceof Throwable) {
            t = (Throwable) values[values.length - 1];
            values = Arrays.copyOf(values, values.length - 1);
        }
        write(level, format(pattern, values), t);
    }

    private static String format(String pattern, Object[] values) {
        if (pattern == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int i = 0;
        int at;
        while (i < values.length && (at = pattern.indexOf("{}", from)) >= 0) {
            sb.append(pattern, from, at).append(String.valueOf(values[i++]));
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    private void write(int level, String msg, Throwable t) {
        if (!enabled(level)) {
            return;
        }
        String levelName = level == DEBUG ? "DEBUG" : level == INFO ? "INFO" : level == WARN ? "WARN" : "ERROR";
        String text = String.valueOf(msg);
        if (t != null) {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            text = text + System.lineSeparator() + sw.toString().trim();
        }
        Line line = new Line(System.currentTimeMillis(), levelName, name, Thread.currentThread().getName(),
                TraceIdUtil.getCurrentTraceIdString(), text);
        synchronized (RECENT) {
            if (RECENT.size() >= KEPT_LINES) {
                RECENT.removeFirst();
            }
            RECENT.addLast(line);
            String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(line.time));
            System.out.println(time + " " + levelName + " [" + line.thread + "] [" + line.traceId + "] " + name + " - " + text);
        }
    }
}
