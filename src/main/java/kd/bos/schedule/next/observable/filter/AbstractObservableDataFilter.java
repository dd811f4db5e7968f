package kd.bos.schedule.next.observable.filter;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.schedule.next.observable.model.ObservableModel;

/**
 * A consumer of observed events: collects them in handle, pushes what it holds in submitData.
 */
public abstract class AbstractObservableDataFilter {

    private static final String CACHE_KEY_VERSION = "v1";

    public abstract void handle(ObservableModel model);

    public void handle(Object data) {
        if (data instanceof ObservableModel) {
            handle((ObservableModel) data);
        }
    }

    public abstract void init();

    abstract void submitData();

    /**
     * Lets ObservableLogHandler (another package) run the package-private submitData.
     */
    public final void submit() {
        submitData();
    }

    /**
     * Pushes what is still held locally before the filter goes quiet.
     */
    public void stop() {
        submitData();
    }

    public String getFilterType() {
        return "executor";
    }

    static Date getToDayStartTime() {
        return getToDayStartTime(new Date());
    }

    static Date getToDayStartTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    static String getCacheKeyVersion() {
        return CACHE_KEY_VERSION;
    }

    List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }
}
