/*
 * Stands in for the host service to run one self-upgrade from end to end. It loads sample rows
 * into the base database, stores the warehouse and static-resource settings, then calls the
 * upgrade controller's query methods and starts an upgrade. It waits for that upgrade, prints
 * every log it can reach, and finally runs each upgrade plugin's post-SQL hook. The steps run in a
 * fixed order: settings first, then controller calls, then the polling loop, then log reads keyed
 * by the id that startUpgrade returned.
 */
package kd.bos.mc.example;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.selfupgrade.SelfParamsHelper;
import kd.bos.mc.selfupgrade.SelfUpgradeController;
import kd.bos.mc.upgrade.UpdateConfParentPlugin;
import kd.bos.mc.upgrade.UpdateDCPlugin;
import kd.bos.mc.upgrade.UpdateLicenseUrlPlugin;
import kd.bos.mc.upgrade.UpdateOpenApiPlugin;
import kd.bos.mc.upgrade.UpdateUserPlugin;
import kd.bos.mc.upgrade.UpdateZKPlugin;
import kd.bos.mc.upgrade.plugin.KmsDataKeyReplenishPlugin;
import kd.bos.service.upgrade.IUpgradeService;

import org.apache.commons.io.FileUtils;

/**
 * 示例：代替宿主（MC服务）完成它的部分 —— 载入MC示例数据、配置自升级参数，再依次调用自升级API与升级插件并打印结果。
 * <p>
 * 用法：SelfUpgradeExample [补丁仓库目录]，默认 example/warehouse；静态资源解压到临时目录
 */
public class SelfUpgradeExample {

    public static void main(String[] args) throws Exception {
        // 宿主数据库中已有的MC数据
        for (String sql : FileUtils.readFileToString(new File("example/mc-sample-data.sql"), StandardCharsets.UTF_8).split(";")) {
            // The script is cut at every ';', so whitespace-only pieces, such as the text after
            // the final ';', are skipped rather than sent as empty statements.
            if (!sql.trim().isEmpty()) {
                DB.execute(DBRoute.base, sql);
            }
        }
        // An optional first argument overrides the warehouse directory; relative paths, including
        // the default, resolve against the working directory before being stored.
        String warehouse = new File(args.length > 0 ? args[0] : "example/warehouse").getAbsolutePath();
        configure(SelfParamsHelper.PATCH_WAREHOUSE_PATH, warehouse);
        // The same absolute local path is stored as both the warehouse path and the warehouse URL.
        configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, warehouse);
        // file:// 应用仓库：静态资源在本地目录中更新
        String staticPath = Files.createTempDirectory("mc-static").toString();
        configure(SelfParamsHelper.MC_APPSTORE_PATH, "file://" + staticPath);
        configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, staticPath);

        // 宿主启动时开启升级终止的轮询任务；cancelUpgrade(updateId) 终止正在运行的升级
        SelfUpgradeController.upgradeShutdownInit();
        print("upgradeValidate", SelfUpgradeController.upgradeValidate(new JSONObject()));
        print("getPatchDescription", SelfUpgradeController.getPatchDescription());
        print("getPatchVersion", SelfUpgradeController.getPatchVersion());
        print("checkVersions", SelfUpgradeController.checkVersions());

        // The returned id keys every later log query in this method: the status log, the segment
        // logs and the DM logs.
        long updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        print("startUpgrade", updateId);
        // Blocks until the controller stops reporting an upgrade in progress, so the logs below
        // are read after the run has stopped.
        waitForUpgrade();
        print("getStatusLog", SelfUpgradeController.getStatusLog(updateId));
        print("listUpgradeRecord", SelfUpgradeController.listUpgradeRecord(0, 10));
        print("getUpgradeRecordCount", SelfUpgradeController.getUpgradeRecordCount());
        // The status log's segments field holds a JSON array string; each element's processCode is
        // used to fetch that step's own log.
        for (Object segment : JSON.parseArray(SelfUpgradeController.getStatusLog(updateId).getString("segments"))) {
            String processCode = ((JSONObject) segment).getString("processCode");
            print("getSegmentLog " + processCode, SelfUpgradeController.getSegmentLog(updateId, processCode));
        }
        JSONArray dms = SelfUpgradeController.listDMLog(updateId);
        print("listDMLog", dms);
        for (Object dm : dms) {
            JSONObject dmLog = (JSONObject) dm;
            // Each DM log entry carries two ids: its own id, used with updateId for the content
            // log, and the deployment task id, which getDMLog takes alone.
            print("getDMContentLog " + dmLog.getLong("id"), SelfUpgradeController.getDMContentLog(updateId, dmLog.getLong("id")));
            print("getDMLog " + dmLog.getLong("taskId"), SelfUpgradeController.getDMLog(dmLog.getLong("taskId")));
        }
        // Null extensions with recursion lists every file under the temp directory, showing what
        // the static-resource step wrote there.
        print("static resources in " + staticPath, FileUtils.listFiles(new File(staticPath), null, true));

        // 升级框架执行完补丁SQL后调用的升级插件
        IUpgradeService[] plugins = {new UpdateConfParentPlugin(), new UpdateDCPlugin(), new UpdateLicenseUrlPlugin(),
                new UpdateOpenApiPlugin(), new UpdateUserPlugin(), new UpdateZKPlugin(), new KmsDataKeyReplenishPlugin()};
        // Each plugin gets the same fixed arguments, and its result is printed through toString
        // rather than as JSON.
        for (IUpgradeService plugin : plugins) {
            print(plugin.getClass().getSimpleName(), plugin.afterExecuteSqlWithResult("6.0.2", "1", "sys", "").toString());
        }
    }

    /**
     * 等待正在运行的升级结束
     */
    public static void waitForUpgrade() throws InterruptedException {
        // Polls once per second; if no upgrade is running at the first check, it returns at once
        // without printing.
        while (SelfUpgradeController.isUpdating()) {
            JSONObject running = SelfUpgradeController.getRunningLog();
            System.out.println("running " + running.getLong("id") + ", progress " + running.getInteger("progress"));
            Thread.sleep(1000);
        }
    }

    /**
     * 保存MC自维护配置项（T_MC_SELFCONF / T_MC_SELFCONF_L），值为null时删除
     */
    public static void configure(String key, String value) {
        // Both tables are cleared by key first, so two calls with one key leave a single row pair
        // instead of duplicates, and a null value stops after the deletes.
        DB.execute(DBRoute.base, "DELETE FROM T_MC_SELFCONF WHERE FKEY = ?", new Object[]{key});
        DB.execute(DBRoute.base, "DELETE FROM T_MC_SELFCONF_L WHERE FKEY = ?", new Object[]{key});
        if (value == null) {
            return;
        }
        // The generated base id is written as FID in the language row, linking the two rows; the
        // language row gets its own string id and a fixed zh_CN locale.
        long id = DB.genLongId("T_MC_SELFCONF");
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF (FID, FKEY, FVALUE) VALUES (?, ?, ?)",
                new Object[]{id, key, value});
        DB.execute(DBRoute.base, "INSERT INTO T_MC_SELFCONF_L (FPKID, FID, FLOCALEID, FKEY) VALUES (?, ?, 'zh_CN', ?)",
                new Object[]{DB.genStringId("T_MC_SELFCONF_L"), id, key});
    }

    /**
     * Strings print as they are, because JSON serialising them would add quotes; any other value
     * is pretty-printed as JSON.
     */
    private static void print(String call, Object result) {
        System.out.println("== " + call);
        System.out.println(result instanceof String ? result : JSON.toJSONString(result, true));
    }
}
