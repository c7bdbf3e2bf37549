/*
 * Checks before an upgrade whether the MC static resource directory can be written. The outcome is
 * reported as a JSON object with success, serverType, type and message keys. The check runs only
 * when the static-resource step is selected and CommonUtils.skipWebapp is false. It then checks in
 * turn that a path is configured, checks path legality, returns early on non-Linux servers, reads
 * the machine id, and finally creates and removes a test directory over SSH. The first failing
 * check sets type and message and ends the method.
 */
package kd.bos.mc.selfupgrade;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperation;
import kd.bos.mc.selfupgrade.domain.operations.ServerOperations;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.linux.LinuxHelper;
import kd.bos.mc.selfupgrade.util.linux.SSH;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelfUpgradeValidateFactory {
    private static final Logger LOG = LoggerFactory.getLogger(SelfUpgradeValidateFactory.class);
    /**
     * Both fields are filled at construction, so serverType reflects the server at that moment.
     */
    SelfParamsHelper params = SelfParamsHelper.getInstance();
    ServerOperation.Server serverType = ServerOperations.serverType();

    List<String> steps;


    public SelfUpgradeValidateFactory(Map<String, Object> args) {
        initSteps(args);
    }


    public JSONObject staticResourceConfigValidate() {
        JSONObject result = new JSONObject();

        // Starts as a pass with an empty type and no messages. Any return that doesn't call
        // setResult again reports this pass.
        setResult(result, true, serverType, StringUtils.EMPTY, new ArrayList<>(0));
        if (!steps.contains(UpgradeConstants.MC_UPGRADE_STATICRESOURCE) || CommonUtils.skipWebapp()) {
            // 1. 没有选择步骤, 视为通过
            // 2. 不更新静态资源, 直接通过
        } else {
            List<String> messages = new ArrayList<>();
            String staticResourcePath = params.getStaticResourcePath();
            if (StringUtils.isEmpty(staticResourcePath)) {
                String errorMsg = ResManager.loadKDString("请完善MC静态资源路径", "SelfUpgradeValidateFactory_0", "bos-mc-selfupgrade");
                messages.add(errorMsg);
                // "PATH" marks a missing path. The message list here is mutable, while later
                // failures use single-element lists.
                setResult(result, false, serverType, "PATH", messages);
                return result;
            } else {
                // 1. 检查路径是否合法
                if (CommonUtils.isLegalDirPath(staticResourcePath)) {
                    String errorMsg = ResManager.loadKDString("静态资源路径非法", "SelfUpgradeValidateFactory_4", "bos-mc-selfupgrade");
                    messages.add(errorMsg);
                    setResult(result, false, serverType, "PATH_LEGAL", messages);
                    return result;
                }

                // 2. 校验staticResourceMachineId路径权限- SSH
                if (ServerOperation.Server.LINUX != serverType) {
                    // 非Linux环境不做权限校验
                    return result;
                }

                long staticResourceMachineId;
                try {
                    // Any exception while reading the machine id is reported as type "MACHINE".
                    staticResourceMachineId = params.getStaticResourceMachineId();
                } catch (Exception ex) {
                    String errorMsg =
                            ResManager.loadKDString("MC静态资源机器不允许为空", "SelfUpgradeValidateFactory_1", "bos-mc-selfupgrade");
                    messages.add(errorMsg);
                    setResult(result, false, serverType, "MACHINE", messages);
                    return result;
                }

                try (SSH client = new SSH(staticResourceMachineId)) {
                    // The directory name is appended without a separator. For example,
                    // "/data/static/" gives "/data/static/validate_test", but "/data/static" gives
                    // "/data/staticvalidate_test". shellQuote keeps the whole path as one shell
                    // argument.
                    String validateTempDir = "mkdir -p " + LinuxHelper.shellQuote(staticResourcePath + "validate_test");
                    LinuxHelper.ShellResult shell = LinuxHelper.execShell(client, validateTempDir);
                    // A nonzero exit becomes "No_AUTH". Known stderr texts are replaced by
                    // localized messages; any other stderr is shown as is.
                    if (shell.getExit_status() != 0) {
                        String errorMsg = shell.getStd_err();
                        if (errorMsg.contains("Permission denied")) {
                            errorMsg = String.format(
                                    ResManager.loadKDString("权限被拒绝，无法在【%s】下创建目录。", "SelfUpgradeValidateFactory_2", "bos-mc-selfupgrade"),
                                    staticResourcePath);
                        } else if(errorMsg.contains("Your password has expired")) {
                            errorMsg = ResManager.loadKDString("密码已过期。", "SelfUpgradeValidateFactory_6",
                                    "bos-mc-selfupgrade");
                        }
                        setResult(result, false, serverType, "No_AUTH", Collections.singletonList(errorMsg));
                        return result;
                    }

                    validateTempDir = "rm -rf " + LinuxHelper.shellQuote(staticResourcePath + "validate_test");
                    shell = LinuxHelper.execShell(client, validateTempDir);
                    // A failed removal is only logged, and the check still passes because the
                    // directory could be created.
                    if (shell.getExit_status() != 0) {
                        String errorMsg = "delete validateTempDir error: " + shell.getStd_err();
                        LOG.error(errorMsg);
                    }
                    return result;
                } catch (Exception ex) {
                    String errorMsg =
                            ResManager.loadKDString("无法获取MC静态资源机器信息，请检查配置", "SelfUpgradeValidateFactory_3", "bos-mc-selfupgrade");
                    setResult(result, false, serverType, "ERROR", Collections.singletonList(errorMsg));
                    return result;
                }
            }
        }
        return result;
    }

    private void initSteps(Map<String, Object> args) {
        // A null or empty "steps" list is replaced by all three upgrade steps, so by default the
        // static-resource check runs.
        this.steps = (List<String>) args.getOrDefault("steps", new ArrayList<>(0));
        if (this.steps == null || this.steps.isEmpty()) {
            this.steps = new ArrayList<>(3);
            this.steps.add(UpgradeConstants.MC_UPGRADE_APPSTORE);
            this.steps.add(UpgradeConstants.MC_UPGRADE_DATACENTER);
            this.steps.add(UpgradeConstants.MC_UPGRADE_STATICRESOURCE);
        }
    }

    private void setResult(JSONObject result,
                           boolean isSuccess,
                           ServerOperation.Server server,
                           String type,
                           List<String> message) {
        result.put("success", isSuccess);
        result.put("serverType", server.name());
        result.put("type", type);
        result.put("message", message);
    }

}
