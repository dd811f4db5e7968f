// Stand-in for the host platform's monitor node info: the JSON bean each node registers.
package kd.bos.eye.api.appinfo;

public class EyeNodeInfo {

    private String appName;
    private String showAppName;
    private Long startTimestamp;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getShowAppName() {
        return showAppName;
    }

    public void setShowAppName(String showAppName) {
        this.showAppName = showAppName;
    }

    public Long getStartTimestamp() {
        return startTimestamp;
    }

    public void setStartTimestamp(Long startTimestamp) {
        this.startTimestamp = startTimestamp;
    }
}
