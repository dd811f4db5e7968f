package kd.bos.schedule.next.observable.model;

/**
 * One observed event: who (tenant, account), what kind (classfiy) and its payload. The side
 * ("Client" or "Server") is not kept; no filter reads it.
 */
public class ObservableModel {

    private final String tenantId;

    private final String accountId;

    private final String classfiy;

    private final Object data;

    public ObservableModel(String tenantId, String accountId, String side, String classfiy, Object data) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.classfiy = classfiy;
        this.data = data;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getClassfiy() {
        return classfiy;
    }

    public Object getData() {
        return data;
    }
}
