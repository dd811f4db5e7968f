// Stand-in for the host platform's MQ management extension point: answers a management request.
package kd.bos.eye.api.mq;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

public interface MqMgr {

    JSONObject process(Map<String, String> params);
}
