/*
 * Shared constants for the self-upgrade module: an upgrade timeout and lock-key prefix, version
 * strings, the numbers and ids used for the module's own tenant, data centre, upgrade path and
 * environment, product keys, the Windows path separator and the default ISV.
 */
package kd.bos.mc.selfupgrade.constant;

/**
 * 描述: 系统常量类
 */
public class Constants {

    /**
     * Milliseconds: 1000 * 60 * 80 = 4,800,000, which is 80 minutes; the product is computed in
     * int arithmetic, fits easily, and is then widened to long.
     */
    public static final long UPGRADE_DEFAULT_TIMEOUT = 1000 * 60 * 80;
    /**
     * Key prefix; the rest of the key is appended by the caller.
     */
    public static final String UPGRADE_LOCK_PREFIX = "bos/mc/upgrade-lock-";
    /**
       * 容器版本号
     */
    public static final String MC_VERSION = "1.0";
    /**
     * 依赖bos版本号
     */
    public static final String MC_DEPEND_BOS_VERSION = "1.0";

    /**
     * 管控服务id
     */
    public static final String MC_SELF_TENANT_NUMBER = "mc-self-tenant";
    /**
     * 管控服务数据中心number
     */
    public static final String MC_SELF_DATACENTER_NUMBER = "mc-self-dataCenter";

    /**
     * Zero is used as the id, alongside the number above, and is boxed as a Long.
     */
    public static final Long MC_SELF_DATACENTER_ID = 0L;
    /**
     * 大版本托管数据中心的升级路径
     */
    public static final String MC_SELF_UPGRADE_PATH = "mc-self-upgrade";
    /**
     * 管控服务环境id
     */
    public static final Long MC_SELF_ENV_ID = 0L;
    /**
     * 云星key
     */
    public static final String COSMIC_BOS_NUMBER = "cosmic_bos";
    public static final String COSMIC_BIZ_NUMBER = "cosmic_biz";
    public static final String COSMIC_MC_NUMBER = "cosmic_mc";

    /**
     * windows路径分隔符
     */
    public static final String WINDOWS_SEPARATOR = "\\";
    /**
     * ISV 默认取值 kingdee
     */
    public static final String ISV_DEFAULT = "kingdee";



}
