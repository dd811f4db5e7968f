/*
 * Single entry for reporting an event: wraps the arguments in an ObservableModel and hands it to
 * ObservableLogHandler.collectData on the caller's thread.
 */
package kd.bos.schedule.next.observable.util;

import kd.bos.schedule.next.observable.ObservableLogHandler;
import kd.bos.schedule.next.observable.model.ObservableModel;

public class SchObservableCollectData {

    public static void collectData(String tenantId, String accountId, String side, String classfiy, Object data) {
        ObservableLogHandler.collectData(new ObservableModel(tenantId, accountId, side, classfiy, data));
    }
}
