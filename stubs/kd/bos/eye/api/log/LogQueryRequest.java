// Stand-in for the host platform's log query request: what to search among the kept log lines.
package kd.bos.eye.api.log;

import java.util.List;

public class LogQueryRequest {

    String traceId;
    String keyword;
    List<String> time;
    int size;
    String tenantId;
    String accountId;

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public void setTime(List<String> time) {
        this.time = time;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }
}
