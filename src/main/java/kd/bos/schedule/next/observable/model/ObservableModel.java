package kd.bos.schedule.next.observable.model;

/**
 * One observed event: who (tenant, account), which side ("Client" or "Server"), what kind
 * (classfiy) and its payload.
 */
public class ObservableModel {

    private final String tenantId;

    private final String accountId;

    private final String side;

    private final String classfiy;

    private final Object data;

    public ObservableModel(String tenantId, String accountId, String side, String classfiy, Object data) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.side = side;
        this.classfiy = classfiy;
        this.data = data;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getSide() {
        return side;
    }

    public String getClassfiy() {
        return classfiy;
    }

    public Object getData() {
        return data;
    }
}
