/*
 * One full upgrade runs once in @BeforeClass against a two-group warehouse, with static resources
 * in a local folder. Its status, record count and running state are captured in static fields,
 * some while it is still running, and most tests assert on those. The remaining tests run their
 * own work: DMs that are missing or altered, an unset warehouse URL, a polling pool whose status
 * query fails, and repair script recording. The class-wide timeout also covers the setup upgrade.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.mc.example.SelfUpgradeExample;
import kd.bos.mc.selfupgrade.polling.PollingPools;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

/**
 * A local upgrade with static resources in local folders, and the status and log queries that report it.
 */
public class LocalUpgradeTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    @ClassRule
    public static Timeout timeout = Timeout.seconds(120);

    /**
     * The first %s is the product version and %1$s reuses it for the app, while the second plain
     * %s takes the appIds. For example, format(MC_PRODUCT, "6.0.2", "mc-core") sets ver="6.0.2" on
     * both elements and appIds="mc-core".
     */
    static final String MC_PRODUCT = "<product name=\"cosmic_mc\" nameCN=\"MC\" ver=\"%s\">"
            + "<app name=\"mc\" ver=\"%1$s\" appIds=\"%s\" resource=\"static\"/></product>"
            + "<kdpkg id=\"static\" type=\"zip\" name=\"mc-static-6.0.2.zip\" sourcePath=\"static/mc-static-6.0.2.zip\"/>";
    static final String MC_CORE = "<kdpkg id=\"mc-core\" type=\"dm\" name=\"mc-core-6.0.2.dm\" "
            + "sourcePath=\"dm/mc-core-6.0.2.dm\" md5=\"2b6c2288594e89d227713f25fb06281c\"/>";
    /**
     * bos-core is installed in a group before mc-core's: mc-core then waits a whole polling interval
     */
    private static final String BOS_CORE = "<kdpkg id=\"bos-core\" type=\"dm\" name=\"bos-core-6.0.3.dm\" "
            + "sourcePath=\"dm/bos-core-6.0.3.dm\" md5=\"7b2a3b2b58f70c6bf5df02d638ad223f\"/>";

    /**
     * A warehouse whose MC version installs bos-core, then mc-core in the next DMSorter group
     */
    static void twoGroupWarehouse(File dir, String version) throws Exception {
        // bos-core and mc-core fall into separate DMSorter groups with bos-core first, which is
        // what makes the upgrade span a polling interval.
        TestWarehouse.create(dir, String.format(MC_PRODUCT, version, "bos-core,mc-core") + BOS_CORE + MC_CORE,
                "dm/bos-core-6.0.3.dm", "dm/mc-core-6.0.2.dm", "static/mc-static-6.0.2.zip");
    }

    private static File staticPath;
    private static long updateId;
    private static boolean updatingAfterStart;
    private static long runningId;
    private static int recordsBefore;
    private static int recordsAfter;
    private static JSONArray newestRecords;

    @BeforeClass
    public static void upgrade() throws Exception {
        twoGroupWarehouse(temp.newFolder(), "6.0.2");
        staticPath = temp.newFolder();
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "file://" + staticPath);
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, staticPath.getPath());
        // Seeds FENABLE to '0' so the end listener's change to '1' can be seen. MERGE with KEY
        // works whether or not the row already exists.
        DB.execute(DBRoute.base, "MERGE INTO T_PERM_OLDADMINENABLE (FID, FENABLE) KEY (FID) VALUES (1, '0')");
        // Counted before starting, because other tests share the database and may already have
        // left records.
        recordsBefore = SelfUpgradeController.getUpgradeRecordCount();

        updateId = SelfUpgradeController.startUpgrade(new JSONObject());
        // Read right after startUpgrade returns and before waiting, so these see the upgrade while
        // it is still in progress.
        updatingAfterStart = SelfUpgradeController.isUpdating();
        runningId = SelfUpgradeController.getRunningLog().getLongValue("id");
        SelfUpgradeExample.waitForUpgrade();
        recordsAfter = SelfUpgradeController.getUpgradeRecordCount();
        // The first page with one record must be this upgrade if records are listed newest first.
        newestRecords = SelfUpgradeController.listUpgradeRecord(0, 1);
    }

    @Test
    public void upgradeUnpacksStaticResourcesInstallsDMsAndRunsListeners() {
        assertEquals("SUCCESS", SelfUpgradeController.getStatusLog(updateId).getString("status"));
        assertTrue(new File(staticPath, "mc/index.html").isFile());
        assertEquals("6.0.2", SelfParamsHelper.getInstance().getVersions().get("cosmic_mc"));
        // repair scripts ran on the MC database and were recorded
        assertTrue(new RepairDao().hasScriptRecord("kd_mc_repair_bos_miss_tables.sql"));
        assertTrue(DB.exitsTable(DBRoute.base, "T_AM_DORMANTSET"));
        // AdminPermissionUpdater, one of the end listeners
        assertEquals("1", DB.query(DBRoute.base, "SELECT FENABLE FROM T_PERM_OLDADMINENABLE WHERE FID = 1", null,
                rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    public void statusOfTheRunningAndTheEndedUpgrade() {
        assertTrue(updatingAfterStart);
        assertEquals(updateId, runningId);
        assertFalse(SelfUpgradeController.isUpdating());
        assertTrue(SelfUpgradeController.getRunningLog().isEmpty());

        JSONObject status = SelfUpgradeController.getStatusLog(updateId);
        // A finished upgrade reports progress 100. The segments field is a JSON string, parsed
        // into a map from processCode to status.
        assertEquals(100, status.getIntValue("progress"));
        Map<String, String> segments = new HashMap<>();
        for (Object segment : JSON.parseArray(status.getString("segments"))) {
            segments.put(((JSONObject) segment).getString("processCode"), ((JSONObject) segment).getString("status"));
        }
        assertEquals("SUCCESS", segments.get("STATIC_RESOURCE"));
        assertEquals("SUCCESS", segments.get("DATACENTER_UPDATE"));
    }

    @Test
    public void upgradeRecordsListTheNewestFirst() {
        assertEquals(recordsBefore + 1, recordsAfter);
        assertEquals(1, newestRecords.size());
        assertEquals(updateId, newestRecords.getJSONObject(0).getLongValue("id"));
    }

    @Test
    public void segmentLogOfEachProcess() {
        JSONArray staticLog = SelfUpgradeController.getSegmentLog(updateId, "STATIC_RESOURCE");
        // The static resource segment writes three lines, the last ending in the success message.
        // The datacenter segment writes none.
        assertEquals(3, staticLog.size());
        assertTrue(staticLog.getString(2).endsWith("更新成功。"));
        assertTrue(SelfUpgradeController.getSegmentLog(updateId, "DATACENTER_UPDATE").isEmpty());
    }

    @Test
    public void dmLogsAndTheDeployServicesTaskLog() {
        JSONArray dms = SelfUpgradeController.listDMLog(updateId);
        // There is one DM log per installed DM, in group order: bos-core first, so index 1 is
        // mc-core.
        assertEquals(2, dms.size());
        JSONObject dm = dms.getJSONObject(1);
        assertEquals("SUCCESS", dm.getString("status"));
        assertTrue(dm.getString("dmUrl").endsWith("mc-core-6.0.2.dm"));

        // The content log, looked up by upgrade id and DM log id, must refer to the same deploy
        // task as the DM log.
        JSONObject content = SelfUpgradeController.getDMContentLog(updateId, dm.getLongValue("id"));
        assertEquals(dm.getLongValue("taskId"), content.getLongValue("taskId"));
        assertEquals("SUCCESS", content.getString("status"));

        // The task log is fetched by taskId. It starts with the product and version and reports
        // each install on its own line.
        String logs = SelfUpgradeController.getDMLog(dm.getLongValue("taskId")).getString("logs");
        assertTrue(logs, logs.startsWith("upgrade cosmic_mc 6.0.2 from "));
        assertTrue(logs, logs.contains("\ninstalled "));
    }

    @Test
    public void missingOrAlteredDMsFailTheUpgradeAndTheOthersStillRun() throws Exception {
        // Version 6.0.9 lists three DMs. mc-core is the valid sample, mc-gone names a file the
        // warehouse lacks, and mc-web's file is copied but declares its own md5.
        TestWarehouse.create(temp.newFolder(), String.format(MC_PRODUCT, "6.0.9", "mc-core,mc-gone,mc-web") + MC_CORE
                        + "<kdpkg id=\"mc-gone\" type=\"dm\" name=\"mc-gone.dm\" sourcePath=\"dm/mc-gone.dm\"/>"
                        + "<kdpkg id=\"mc-web\" type=\"dm\" name=\"mc-web-6.0.2.dm\" sourcePath=\"dm/mc-web-6.0.2.dm\" "
                        + "md5=\"00000000000000000000000000000000\"/>",
                "dm/mc-core-6.0.2.dm", "dm/mc-web-6.0.2.dm");
        JSONObject args = new JSONObject();
        args.put("steps", Arrays.asList(UpgradeConstants.MC_UPGRADE_DATACENTER));
        long failedId = SelfUpgradeController.startUpgrade(args);
        SelfUpgradeExample.waitForUpgrade();

        assertEquals("FAILURE", SelfUpgradeController.getStatusLog(failedId).getString("status"));
        Map<String, String> statuses = new HashMap<>();
        for (Object dm : SelfUpgradeController.listDMLog(failedId)) {
            String url = ((JSONObject) dm).getString("dmUrl");
            // The map is keyed by the file name after the last slash of each DM URL.
            statuses.put(url.substring(url.lastIndexOf('/') + 1), ((JSONObject) dm).getString("status"));
        }
        assertEquals("SUCCESS", statuses.get("mc-core-6.0.2.dm"));
        assertEquals("FAILURE", statuses.get("mc-gone.dm"));
        assertEquals("FAILURE", statuses.get("mc-web-6.0.2.dm"));
        // One failed DM fails the whole upgrade, so the product version is not moved to 6.0.9 even
        // though mc-core installed.
        assertNotEquals("6.0.9", SelfParamsHelper.getInstance().getVersions().get("cosmic_mc"));
    }

    @Test
    public void anUpgradeThatCannotStartStillReturnsToItsCaller() {
        String url = SelfUpgradeDao.getInstance().querySelfConfig(SelfParamsHelper.PATCH_WAREHOUSE_URL);
        // With no warehouse URL the upgrade cannot start. The call must still return and leave
        // nothing marked as updating.
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, null);
        try {
            SelfUpgradeController.startUpgrade(new JSONObject());
            assertFalse(SelfUpgradeController.isUpdating());
        } finally {
            // Restored in finally so that later tests still have a warehouse URL.
            SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, url);
        }
    }

    @Test
    public void aTaskWhoseStatusCannotBeQueriedIsPolledAgain() throws Exception {
        // The pool gets one task, "42" mapped to 1L, whose status cannot be queried. The latch
        // staying at 1 for two seconds shows that no step ended and the task stays in polling.
        PollingPools pools = new PollingPools(1L, 1);
        CountDownLatch step = new CountDownLatch(1);
        pools.setCountDownLatch(step);
        pools.addTasks(Collections.singletonMap("42", 1L));
        pools.start();
        try {
            assertFalse("the step ended on a failed status query", step.await(2, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally keeps the polling threads from outliving the test.
            pools.stop();
        }
    }

    @Test
    public void openServiceRepairIsRecordedOnlyWhenAllItsStatementsRan() {
        String script = "kd_mc_6.0.7_repair_open.sql";
        // Deleting the deploy record makes repair treat the script as not yet run.
        DB.execute(DBRoute.base, "DELETE FROM T_BAS_DEPLOYINFODETAIL WHERE FFILENAME = ?", new Object[]{script});
        // Renaming a table the script uses makes some of its statements fail.
        DB.execute(DBRoute.base, "ALTER TABLE T_META_FORMDESIGN RENAME TO T_META_FORMDESIGN_GONE");
        try {
            new ScriptRepairer().repair();
            // A partly failed script leaves no record, so a later repair will try it again.
            assertFalse(new RepairDao().hasScriptRecord(script));
        } finally {
            DB.execute(DBRoute.base, "ALTER TABLE T_META_FORMDESIGN_GONE RENAME TO T_META_FORMDESIGN");
        }
        // With the table restored, a second repair runs every statement and the script is
        // recorded.
        new ScriptRepairer().repair();
        assertTrue(new RepairDao().hasScriptRecord(script));
    }
}
