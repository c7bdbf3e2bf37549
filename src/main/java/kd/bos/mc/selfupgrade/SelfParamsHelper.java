/*
 * Reads self-upgrade settings and product versions through one SelfUpgradeDao and normalizes them.
 * Path settings gain a trailing separator, and machine settings are parsed as long ids. A single
 * instance is created lazily through a holder class and returned by every getInstance call.
 */
package kd.bos.mc.selfupgrade;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 自升级配置项与产品版本查询。
 */
public class SelfParamsHelper {

    private final SelfUpgradeDao dao = SelfUpgradeDao.getInstance();

    public static final String MC_APPSTORE_MACHINE = "mcappstoremachine";
    public static final String MC_APPSTORE_PATH = "mcappstorepath";
    public static final String MC_STATIC_RESOURCE_MACHINE = "mcstaticresourcemachine";
    public static final String MC_STATIC_RESOURCE_PATH = "mcstaticresourcepath";

    public static final String PATCH_WAREHOUSE_PATH = "patchwarehousepath";
    public static final String PATCH_WAREHOUSE_MACHINE = "patchwarehousemachine";
    public static final String PATCH_WAREHOUSE_URL = "patchwarehouseurl";
    public static final String MC_SERVICE_URL = "mcserviceurl";

    /**
     * 单例
     */
    private static class Holder {
        /**
         * Created when Holder is first touched, which is the first getInstance call. The JVM runs
         * this class initialization once.
         */
        static SelfParamsHelper instance = new SelfParamsHelper();
    }

    public static SelfParamsHelper getInstance() {
        return Holder.instance;
    }

    private SelfParamsHelper() {
    }

    public String getVersion() {
        String version = dao.getVersion("cosmic_mc");
        // A null or empty cosmic_mc version falls back to the cosmic_bos version.
        return StringUtils.isEmpty(version) ? getBosVersion() : version;
    }

    public String getBosVersion() {
        return dao.getVersion("cosmic_bos");
    }

    public Map<String, String> getVersions() {
        return dao.getVersions();
    }

    public void updateVersion(String prodNum, String version) {
        dao.updateVersion(prodNum, version);
    }

    public String getPatchWarehouseUrl() {
        String url = dao.querySelfConfig(PATCH_WAREHOUSE_URL);
        // A value ending in "/" or in the platform separator is left alone; otherwise "/" is
        // appended, so "repo" becomes "repo/".
        return url.endsWith("/") || url.endsWith(File.separator) ? url : url + "/";
    }

    public String getPatchWarehousePath() {
        String url = dao.querySelfConfig(PATCH_WAREHOUSE_PATH);
        // Uses the platform separator, so on Linux "/data/patch" becomes "/data/patch/".
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public long getPatchWarehouseMachineId() {
        // Long.parseLong throws NumberFormatException when the setting is missing or not a number.
        return Long.parseLong(dao.querySelfConfig(PATCH_WAREHOUSE_MACHINE));
    }

    public long getAppstoreMachineId() {
        return Long.parseLong(dao.querySelfConfig(MC_APPSTORE_MACHINE));
    }

    public long getStaticResourceMachineId() {
        return Long.parseLong(dao.querySelfConfig(MC_STATIC_RESOURCE_MACHINE));
    }

    public String getAppstorePath() {
        String url = dao.querySelfConfig(MC_APPSTORE_PATH);
        return url.endsWith(File.separator) ? url : url + File.separator;
    }

    public String getStaticResourcePath() {
        String url = dao.querySelfConfig(MC_STATIC_RESOURCE_PATH);
        // Unlike the other path getters, a null or empty value is returned as it is rather than
        // becoming a bare separator.
        return StringUtils.isEmpty(url) || url.endsWith(File.separator) ? url : url + File.separator;
    }
}
