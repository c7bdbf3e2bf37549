/*
 * Names the stages of one upgrade run. Each stage has a stored code string, a localized display
 * name loaded through MultiLangEnumBridge, and a percent value. The static get maps a stored code
 * back to its constant. The instance method getDescription(String) does the same lookup but
 * returns the display text.
 */
package kd.bos.mc.selfupgrade;

import java.io.Serializable;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

import org.apache.commons.lang.StringUtils;

/**
 * 一次升级记录详情信息
 * 每一步骤所占用的百分比信息
 */
public enum ProcessCode implements Serializable {
    // 升级校验
    UPGRADE_VALIDATE("upgradeValidate", new MultiLangEnumBridge("\u5347\u7ea7\u6821\u9a8c", "ProcessCode_0", "bos-mc-selfupgrade"), 0),
    // 应用仓库更新
    APPSTORE_UPDATE("appstoreUpdate", new MultiLangEnumBridge("\u5e94\u7528\u4ed3\u5e93\u66f4\u65b0", "ProcessCode_1", "bos-mc-selfupgrade"), 5),
    // 静态资源更新
    STATIC_RESOURCE("staticResourse", new MultiLangEnumBridge("\u9759\u6001\u8d44\u6e90\u66f4\u65b0", "ProcessCode_2", "bos-mc-selfupgrade"), 10),
    // 自升级重启
    SELF_RESTART("selfRestart", new MultiLangEnumBridge("\u81ea\u5347\u7ea7\u91cd\u542f", "ProcessCode_3", "bos-mc-selfupgrade"), 15),
    // 数据中心升级
    DATACENTER_UPDATE("datacentersUpdate", new MultiLangEnumBridge("\u6570\u636e\u4e2d\u5fc3\u5347\u7ea7", "ProcessCode_4", "bos-mc-selfupgrade"), 90),
    // 元数据重建
    AFTER_DC_UPDATE("afterDCUpdate", new MultiLangEnumBridge("\u5143\u6570\u636e\u91cd\u5efa", "ProcessCode_5", "bos-mc-selfupgrade"), 100),
    // 公共配置项更新
    COMMON_CONF_UPDATE("commonConfUpdate", new MultiLangEnumBridge("\u516c\u5171\u914d\u7f6e\u9879\u66f4\u65b0", "ProcessCode_6", "bos-mc-selfupgrade"), 10);

    /**
     * Both lookups match this exactly and case-sensitively, so spellings such as "staticResourse"
     * must be kept as they are.
     */
    private final String processCode;
    private final MultiLangEnumBridge bridge;
    private final int percent;

    ProcessCode(String processCode, MultiLangEnumBridge bridge, int percent) {
        this.processCode = processCode;
        this.bridge = bridge;
        this.percent = percent;
    }

    public String getProcessCode() {
        return processCode;
    }

    public String getDescription() {
        // Loaded on each call rather than cached in the enum.
        return bridge.loadKDString();
    }

    public int getPercent() {
        return percent;
    }

    /**
     * Linear scan over all constants; an unknown or null code gives null. Although it takes a
     * code, it must be called on some constant. For example,
     * UPGRADE_VALIDATE.getDescription("selfRestart") returns the SELF_RESTART text.
     */
    public String getDescription(String processCode) {
        for (ProcessCode value : ProcessCode.values()) {
            if (value.processCode.equals(processCode)) {
                return value.getDescription();
            }
        }
        return null;
    }

    public static ProcessCode get(String processCode) {
        // Null and empty codes return null at once. Any other code that matches no constant also
        // returns null, so callers must check.
        if (StringUtils.isEmpty(processCode)) {
            return null;
        }
        for (ProcessCode value : ProcessCode.values()) {
            if (value.processCode.equals(processCode)) {
                return value;
            }
        }
        return null;
    }
}
