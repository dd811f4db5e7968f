// Stand-in for the host platform's app-group change listener (gray upgrade events).
package kd.bos.instance;

public interface MainGroupChangeListener {

    void productionToEliminateNode(String appId, String group);

    void grayToProductionNode(String appId, String group);
}
