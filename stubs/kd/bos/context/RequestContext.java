// Stand-in for the host platform's request context: tenant, account, user and language bound to the thread.
package kd.bos.context;

import kd.bos.lang.Lang;
import kd.bos.util.ThreadLocals;

/**
 * One context per thread: get binds a default on first use, and copyAndSet binds a copy of the
 * given context to the calling thread.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    static {
        ThreadLocals.register(CURRENT);
    }

    private final String tenantId;
    private final String accountId;
    private final String userId;
    private final Lang lang;

    RequestContext(String tenantId, String accountId, String userId, Lang lang) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.userId = userId;
        this.lang = lang;
    }

    // The thread's context; a default one (tenantId/accountId properties, user 1, zh_CN) when none is set.
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext(System.getProperty("tenantId", "tenant"), System.getProperty("accountId", "account"),
                    "1", Lang.zh_CN);
            CURRENT.set(rc);
        }
        return rc;
    }

    public static void copyAndSet(RequestContext rc) {
        set(new RequestContext(rc.tenantId, rc.accountId, rc.userId, rc.lang));
    }

    static void set(RequestContext rc) {
        CURRENT.set(rc);
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getUserId() {
        return userId;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public Lang getLang() {
        return lang;
    }
}
