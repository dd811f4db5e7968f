/*
 * Keeps one fixed set of filter instances and a list of those started on this node. collectData
 * fans each event out to the started filters, and a single daemon thread calls submit on them
 * periodically. start and stop are synchronized against each other. collectData runs unlocked on
 * the caller's thread over a copy-on-write list, so events arriving before start reach no filter.
 */
package kd.bos.schedule.next.observable;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.next.observable.filter.AbstractObservableDataFilter;
import kd.bos.schedule.next.observable.filter.DetectTaskDataFilter;
import kd.bos.schedule.next.observable.filter.ExecutorServerStatusFilter;
import kd.bos.schedule.next.observable.filter.SchTaskJobTypeNumFilter;
import kd.bos.schedule.next.observable.filter.SchTaskStatusNumFilter;
import kd.bos.schedule.next.observable.filter.Top5ScheduleTaskNumFilter;
import kd.bos.schedule.next.observable.filter.TraceLogDataFilter;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * Routes observed events to the filters started on this node and has them submit their data
 * every Schedule.observable.submitSeconds seconds (default 60).
 */
public class ObservableLogHandler {

    private static final Log logger = LogFactory.getLog(ObservableLogHandler.class);

    /**
     * Created once at class load; these same instances are started, fed and returned by
     * getFilters.
     */
    private static final List<AbstractObservableDataFilter> FILTERS = Arrays.asList(
            new ExecutorServerStatusFilter(), new SchTaskStatusNumFilter(), new SchTaskJobTypeNumFilter(),
            new Top5ScheduleTaskNumFilter(), new DetectTaskDataFilter(), new TraceLogDataFilter());

    /**
     * Copy-on-write lets collectData and the submit thread iterate while start or stop change the
     * list.
     */
    private static final List<AbstractObservableDataFilter> started = new CopyOnWriteArrayList<>();

    private static ScheduledExecutorService submitter;

    /**
     * Starts the filters of this node type ("executor" or "master"); may be called once per type.
     */
    public static synchronized void start(String nodeType) {
        for (AbstractObservableDataFilter filter : FILTERS) {
            // The contains check keeps a second start of the same type from calling init again.
            if (filter.getFilterType().equals(nodeType) && !started.contains(filter)) {
                filter.init();
                started.add(filter);
            }
        }
        // The submit thread is made once, and a later start for another node type reuses it. It
        // still picks up newly started filters because each round reads the started list.
        if (submitter == null) {
            // Read from the system property and kept at least 1; e.g. 0 becomes 1, and an absent
            // property gives 60.
            long seconds = Math.max(1L, Long.getLong("Schedule.observable.submitSeconds", 60L));
            submitter = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "BOSSchedule-ObservableSubmit");
                t.setDaemon(true);
                return t;
            });
            // A fixed delay counts from the end of one round, and the first round runs after one
            // full interval. Errors are caught per filter, so a failing filter cannot end the
            // periodic task.
            submitter.scheduleWithFixedDelay(() -> forEachStarted("submit", AbstractObservableDataFilter::submit),
                    seconds, seconds, TimeUnit.SECONDS);
        }
        logger.info("Schedule***ObservableLogHandler started for {}", nodeType);
    }

    public static synchronized void stop() {
        if (submitter != null) {
            // Interrupts a round in progress; the filters' own stop then runs on the caller's
            // thread.
            submitter.shutdownNow();
            submitter = null;
        }
        forEachStarted("stop", AbstractObservableDataFilter::stop);
        // Cleared so a later start calls init on each filter again.
        started.clear();
    }

    public static void collectData(ObservableModel model) {
        forEachStarted("handle", filter -> filter.handle(model));
    }

    /**
     * The filter instance of that class (full or simple name), or null.
     */
    public static AbstractObservableDataFilter getFilters(String className) {
        for (AbstractObservableDataFilter filter : FILTERS) {
            // Matches by full or simple name, and the first match in list order wins. The filter
            // is returned whether or not it was started.
            if (filter.getClass().getName().equals(className) || filter.getClass().getSimpleName().equals(className)) {
                return filter;
            }
        }
        return null;
    }

    // A filter's failure is logged and does not reach the caller or the other filters.
    private static void forEachStarted(String action, Consumer<AbstractObservableDataFilter> call) {
        for (AbstractObservableDataFilter filter : started) {
            try {
                call.accept(filter);
            } catch (Throwable t) {
                logger.error("Schedule***observable filter " + action + " error: " + filter.getClass().getName(), t);
            }
        }
    }
}
