/*
 * Wraps a deployment service reply and reads its task id from the lowercase taskid key, giving
 * null when that key is absent.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONObject;

/**
 * 部署服务对.dm升级请求的应答
 */
public class DMResponse {

    private final JSONObject data;

    public DMResponse(JSONObject data) {
        this.data = data;
    }

    /**
     * @return 部署服务的任务ID
     */
    public String getTaskId() {
        return data.getString("taskid");
    }
}
