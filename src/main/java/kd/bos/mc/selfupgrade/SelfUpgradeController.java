/*
 * Static entry points for the self-upgrade feature, each delegating to a launcher, log, shutdown
 * or validation helper. Starting an upgrade converts JSON arguments to a map and runs a fresh
 * SelfUpgradeLauncher. Whether an upgrade is in progress is read from the most recent running log,
 * and upgradeValidate uses that to skip validation during a run. getPatchVersion and checkVersions
 * compare the installed version with the cosmic_mc version in the patch description.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.parser.ProfileParserFactory;
import kd.bos.mc.selfupgrade.shutdown.UpgradeShutdownFactory;
import kd.bos.mc.selfupgrade.util.CommonUtils;

/**
 * 自升级API
 * <p>
 * 汇总升级控制、状态监控和日志查询等入口。
 */
public class SelfUpgradeController {

    /**
     * 自升级入口
     *
     * @param json 升级参数
     * @return 自升级ID
     */
    public static long startUpgrade(JSONObject json) {
        // fastjson converts the object into a plain Map so both overloads share one path.
        Map<String, Object> args = json.toJavaObject(Map.class);
        return startUpgrade(args);
    }

    public static long startUpgrade(Map<String, Object> args) {
        // A new launcher is created per call. The returned value is the id the status, log and
        // cancel methods take.
        SelfUpgradeLauncher launcher = new SelfUpgradeLauncher();
        return launcher.run(args);
    }

    /**
     * 查询升级流程控制当前状态
     *
     * @param updateId 自升级ID
     * @return 日志信息
     */
    public static JSONObject getStatusLog(long updateId) {
        return UpgradeStatusLogger.getLog(updateId);
    }

    /**
     * 查询升级流程当前状态
     *
     * @return 日志信息
     */
    public static JSONObject getRunningLog() {
        return UpgradeStatusLogger.getRecentRunningLog();
    }

    /**
     * 终止升级流程
     *
     * @param updateId 自升级ID
     */
    public static void cancelUpgrade(long updateId) {
        // Cancels through the shutdown helper the factory supplies, the same kind of helper
        // upgradeShutdownInit prepares.
        UpgradeShutdownFactory.getHelper().shutdown(updateId);
    }

    /**
     * 获取升级记录列表
     *
     * @param start 起始位置
     * @param limit 返回个数
     * @return 升级记录列表
     */
    public static JSONArray listUpgradeRecord(int start, int limit) {
        return UpgradeStatusLogger.listUpdateRecord(start, limit);
    }

    /**
     * 升级记录总数
     *
     * @return 记录总数
     */
    public static int getUpgradeRecordCount() {
        return UpgradeStatusLogger.getUpdateRecordCount();
    }

    /**
     * 获取 自升级ID 下某个环节的详细日志
     *
     * @param updateId    自升级ID
     * @param processCode {@link ProcessCode}
     * @return 日志信息
     */
    public static JSONArray getSegmentLog(long updateId, String processCode) {
        return UpgradeLoggerHelper.getFormatLog(updateId, processCode);
    }

    /**
     * 获取DM日志列表
     *
     * @param updateId 自升级ID
     * @return DM日志列表
     */
    public static JSONArray listDMLog(long updateId) {
        return DMLoggerHelper.getFormatLog(updateId);
    }

    /**
     * 获取升级环节具体信息，如 异常栈信息。
     *
     * @param updateId 自升级ID
     * @param taskId   任务ID
     * @return 环节日志内容
     */
    public static JSONObject getDMContentLog(long updateId, long taskId) {
        return DMLoggerHelper.getFormatContentLog(updateId, taskId);
    }


    /**
     * DM补丁安装日志
     *
     * @param taskId 任务ID
     * @return {@link BosServiceInvoker#getDMTaskLog(String)}
     */
    public static JSONObject getDMLog(long taskId) {
        // The numeric id is turned into text, and the task-id prefix is stripped from the returned
        // logs.
        return BosServiceInvoker.getDMTaskLog(String.valueOf(taskId));
    }

    /**
     * 获取补丁详细信息
     *
     * @return 补丁描述信息
     */
    public static JSONObject getPatchDescription() {
        return ProfileParserFactory.create().getWrappedDescription();
    }

    /**
     * 启动升级校验，正在升级时直接返回成功
     *
     * @return 校验结果
     */
    public static JSONObject upgradeValidate(JSONObject args) {
        // While an upgrade runs, validation is skipped and a success result with an empty message
        // is returned.
        if (isUpdating()) {
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", "");
            return result;
        }
        SelfUpgradeValidateFactory factory = new SelfUpgradeValidateFactory(args);
        // Only the static resource configuration is checked here, using the given arguments.
        return factory.staticResourceConfigValidate();
    }

    /**
     * 升级关停开启
     */
    public static void upgradeShutdownInit() {
        UpgradeShutdownFactory.getHelper().init();
    }

    /**
     * MC补丁是否正在升级
     *
     * @return true：正在升级中。false：无其他升级。
     */
    public static boolean isUpdating() {
        JSONObject log = getRunningLog();
        // Any non-empty running log counts as an upgrade in progress.
        return !log.isEmpty();
    }

    /**
     * @return 获取补丁版本号
     */
    public static String getPatchVersion() throws Exception {
        JSONObject patchDesc = SelfUpgradeController.getPatchDescription();
        if (patchDesc == null || patchDesc.isEmpty()) {
            throw new Exception(ResManager.loadKDString("\u83b7\u53d6\u8865\u4e01\u4fe1\u606f\u5f02\u5e38\u3002", "SelfUpgradeController_0", "bos-mc-selfupgrade"));
        }
        JSONArray products = patchDesc.getJSONArray("products");
        // Each product is read as a map. The first one with productNumber cosmic_mc supplies the
        // answer, and no match ends in the exception below.
        for (Object o : products) {
            Map<String, Object> product = (Map<String, Object>) o;
            String number = (String) product.get("productNumber");
            if ("cosmic_mc".equals(number)) {
                return (String) product.get("productVersion");
            }
        }
        throw new Exception(ResManager.loadKDString("\u83b7\u53d6MC\u8865\u4e01\u7248\u672c\u5f02\u5e38\u3002", "SelfUpgradeController_1", "bos-mc-selfupgrade"));
    }

    public static boolean checkVersions() throws Exception {
        String mcVersions = SelfParamsHelper.getInstance().getVersion();
        String patchVersion = SelfUpgradeController.getPatchVersion();
        // True when compareVersion of the current version against the patch version is zero or
        // less, so an equal version also passes. The current version falls back to cosmic_bos, as
        // in SelfParamsHelper.getVersion.
        return CommonUtils.compareVersion(mcVersions, patchVersion) <= 0;
    }
}
