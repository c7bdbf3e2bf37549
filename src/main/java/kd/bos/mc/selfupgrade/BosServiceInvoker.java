/*
 * Sends upgrade and log-query requests to the remote "MQDeployService" through its "deployMC"
 * method. A "type" entry picks the request ("u" installs a .dm, "s" reads a task's log) and a
 * nested "params" map carries the arguments. invokeUpgrade throws KDException when the reply is
 * null or not successful, and otherwise wraps the reply's data in a DMResponse. getDMTaskLog never
 * throws: any failure is folded into the "logs" text of the object it returns.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mc.selfupgrade.constant.ErrorCodeConstant;
import kd.bos.mc.selfupgrade.model.vo.DM;
import kd.bos.util.ExceptionUtils;
import kd.bos.web.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * BOS远程服务调用
 */
public class BosServiceInvoker {
    /**
     * Comes from the reflective LoggerFactory, so this class fails to initialize if that factory
     * cannot create a logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(BosServiceInvoker.class);

    /**
     * 发起MC补丁升级
     *
     * @param dm          待升级的.dm
     * @param runningMode {@link RunningMode}
     */
    public static DMResponse invokeUpgrade(DM dm, RunningMode runningMode) {
        Map<String, Object> params = genUpgradeParams(dm, runningMode);
        // The cast expects the service to answer with a map. The log query uses the same service
        // and method, and only the "type" entry tells the two apart.
        Map<String, Object> result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[]{params});
        logger.info("upgrade DM content:{}", JSON.toJSONString(result));
        if (result == null) {
            ErrorCode error = new ErrorCode(String.valueOf(ErrorCodeConstant.error_exception), ResManager.loadKDString("\u5347\u7ea7\u51fa\u9519\uff1a\u8bf7\u6c42\u63a5\u53e3\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a\u3002", "BosServiceInvoker_0", "bos-mc-selfupgrade"));
            throw new KDException(error);
        }
        // Only a Boolean true counts as success. A missing flag or the string "true" is treated as
        // failure, and the whole reply goes into the error message.
        boolean isSuccess = Boolean.TRUE.equals(result.get("success"));
        if (!isSuccess) {
            ErrorCode error = new ErrorCode(String.valueOf(ErrorCodeConstant.error_exception), ResManager.loadKDString("mservice\u6267\u884c\u5347\u7ea7\u51fa\u9519:%s", "BosServiceInvoker_1", "bos-mc-selfupgrade", JSON.toJSONString(result)));
            throw new KDException(error);
        }
        // The data value is serialized and parsed again, so whatever map or object type it arrived
        // as becomes a fastjson JSONObject.
        return new DMResponse(JSON.parseObject(JSON.toJSONString(result.get("data"))));
    }

    /**
     * Log query that strips the task-id prefix from the log text.
     */
    public static JSONObject getDMTaskLog(String taskId) {
        return getDMTaskLog(taskId, true);
    }

    /**
     * 获取DM下载、补丁安装日志
     *
     * @param taskId         任务ID
     * @param isRemoveTaskId 是否从日志内容中去掉任务ID前缀
     * @return 接口返回的data，含 taskid、logs 等；出错时 logs 为异常信息
     */
    public static JSONObject getDMTaskLog(String taskId, boolean isRemoveTaskId) {
        // Starts as an empty object so the catch block has something to fill. On success it is
        // replaced by the reply's data.
        JSONObject res = new JSONObject();
        Map<String, Object> params = new HashMap<>();
        params.put("type", "s");
        // Anonymous HashMap subclass filled in its initializer. It declares a serialVersionUID
        // because HashMap is Serializable, and logid "0" is sent with every query.
        params.put("params", new HashMap<String, Object>() {
            private static final long serialVersionUID = -2315238674604365959L;

            {
                put("taskid", taskId);
                put("logid", "0");
            }
        });
        Map<String, Object> result;
        try {
            result = (Map<String, Object>) DispatchServiceHelper.invokeBOSService("MQDeployService", "deployMC", new Object[]{params});
            logger.info(String.format("\u5347\u7ea7ID[%s]\u8fd4\u56de\u6570\u636e\uff1a%s", taskId, result));
            if (Objects.isNull(result)) {
                throw new Exception(ResManager.loadKDString("\u8fd4\u56de\u6570\u636e\u4e3a\u7a7a", "BosServiceInvoker_2", "bos-mc-selfupgrade"));
            }
            JSONObject resp = new JSONObject(result);
            // 解析接口异常返回
            Boolean success = resp.getBoolean("success");
            // A null or false success flag becomes an exception, so the catch block reports the
            // full reply in logs.
            if (Objects.isNull(success) || !success) {
                throw new Exception(String.format(ResManager.loadKDString("\u8bf7\u6c42\u8fd4\u56de\u5f02\u5e38\uff1a%s\u3002", "BosServiceInvoker_3", "bos-mc-selfupgrade"), resp));
            }
            res = resp.getJSONObject("data");
            if (isRemoveTaskId) {
                String logs = res.getString("logs");
                // String.replace removes every occurrence of "- <taskId> ". For example, with
                // taskId 42 the text "INFO - 42 unzip done" becomes "INFO unzip done". A missing
                // logs entry throws here and is reported through the catch.
                String replace = logs.replace("- " + taskId + " ", "");
                res.put("logs", replace);
            }
            // The taskid is written back even when the reply's data already held one.
            res.put("taskid", taskId);
        } catch (Exception e) {
            String details = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error(details);
            // Falls back to the full stack trace when the exception carries no message.
            String msg = StringUtils.isEmpty(e.getMessage()) ? details : e.getMessage();
            // res is null when the reply had no data entry, so a fresh object is used. Fields
            // already set on res stay, and only logs is overwritten with the error and the request
            // params.
            res = Objects.isNull(res) ? new JSONObject() : res;
            res.put("logs", String.format(ResManager.loadKDString("\u65e5\u5fd7\u83b7\u53d6\u5f02\u5e38\uff1a%1$s\n\u5f53\u524d\u53c2\u6570\uff1a%2$s", "BosServiceInvoker_4", "bos-mc-selfupgrade"), msg, JSONObject.toJSONString(params)));
        }
        return res;
    }

    /**
     * Builds the "u" request. Every argument is sent as a string, the DM's secret goes under the
     * "md5" key, unzip is fixed to "false" and category to "0".
     */
    private static Map<String, Object> genUpgradeParams(DM dm, RunningMode runningMode) {
        Map<String, Object> params = new HashMap<>();
        Map<String, String> args = new HashMap<>();
        args.put("dmurl", dm.getDmUrl());
        args.put("ver", dm.getProductVersion());
        args.put("productName", dm.getProductName());
        args.put("isv", dm.getIsv());
        args.put("md5", dm.getSecret());
        args.put("unzip", "false");
        args.put("productNumber", dm.getProductNumber());
        args.put("category", Integer.toString(0));
        // isLocal is only added in LOCAL mode. In COMPATIBLE mode the key is absent rather than
        // set to "false".
        if (runningMode == RunningMode.LOCAL) {
            args.put("isLocal", "true");
        }
        params.put("type", "u");
        params.put("params", args);
        return params;
    }
}
