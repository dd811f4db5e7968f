// Stand-in for the host platform's operation context: the running form/app, bound to the thread.
package kd.bos.context;

import kd.bos.util.ThreadLocals;

public class OperationContext {

    private static final ThreadLocal<OperationContext> CURRENT = new ThreadLocal<>();

    static {
        ThreadLocals.register(CURRENT);
    }

    private String appId;
    private String formId;
    private String formName;

    public static void set(OperationContext context) {
        CURRENT.set(context);
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }
}
