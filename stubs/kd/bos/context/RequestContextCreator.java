// Stand-in for the host platform's request-context builder: makes a context and binds it to the thread.
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContextCreator {

    public static RequestContext createBatch(String tenantId, String accountId, String userId) {
        RequestContext rc = new RequestContext(tenantId, accountId, userId, Lang.zh_CN);
        RequestContext.set(rc);
        return rc;
    }
}
