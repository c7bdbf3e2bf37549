/*
 * Tests that cancelling an upgrade ends it as FAILURE with its DM log TERMINATED. One test cancels
 * a live datacenter update while a DM is running. The other cancels a hand-made RUNNING record
 * that no upgrade thread is working on. Both tests read results back only through
 * SelfUpgradeController after waitForUpgrade, and upgradeShutdownInit runs once before either of
 * them.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.cache.CacheFactory;
import kd.bos.mc.example.SelfUpgradeExample;
import kd.bos.mc.selfupgrade.log.DMLoggerHelper;
import kd.bos.mc.selfupgrade.log.UpgradeStatusLogger;
import kd.bos.mc.selfupgrade.model.DMStatus;
import kd.bos.mc.selfupgrade.model.SegmentStatus;
import kd.bos.mc.selfupgrade.model.UpgradeStatus;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class CancelUpgradeTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Guards the RUNNING polling loop below, which would otherwise spin forever if the DM never
     * starts.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    @BeforeClass
    public static void init() {
        SelfUpgradeController.upgradeShutdownInit();
    }

    private static String lastDMStatus(long updateId) {
        JSONArray dms = SelfUpgradeController.listDMLog(updateId);
        // Returns null while no DM log exists yet, so the loop keeps sleeping instead of failing
        // on an empty array. Otherwise it returns the status of the newest entry.
        return dms.isEmpty() ? null : dms.getJSONObject(dms.size() - 1).getString("status");
    }

    @Test
    public void cancellingARunningDataCenterUpdateInterruptsIt() throws Exception {
        // The two-group warehouse makes mc-core wait a polling interval after bos-core, which
        // leaves time to cancel while a DM is RUNNING.
        LocalUpgradeTest.twoGroupWarehouse(temp.newFolder(), "6.0.8");
        JSONObject args = new JSONObject();
        args.put("steps", Arrays.asList(UpgradeConstants.MC_UPGRADE_DATACENTER));
        long updateId = SelfUpgradeController.startUpgrade(args);
        // mc-core, in the second group, waits for the next poll
        while (!"RUNNING".equals(lastDMStatus(updateId))) {
            Thread.sleep(100);
        }

        // Cancel is sent only after a DM has reached RUNNING, so this checks interruption of work
        // already under way.
        SelfUpgradeController.cancelUpgrade(updateId);
        SelfUpgradeExample.waitForUpgrade();

        assertEquals("FAILURE", SelfUpgradeController.getStatusLog(updateId).getString("status"));
        assertEquals("TERMINATED", lastDMStatus(updateId));
        // The product version must not reach 6.0.8, because the interrupted update never
        // completed.
        assertNotEquals("6.0.8", SelfParamsHelper.getInstance().getVersions().get("cosmic_mc"));
        // Once the cancel is handled, the cancelled id must be gone from the set stored under this
        // key in the MC_SELF_UPGRADE cache.
        String[] cancelled = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("MC_SELF_UPGRADE")
                .getSetValues("mc:MC:SELF:UPGRADE:SELF");
        assertFalse(Arrays.asList(cancelled).contains(String.valueOf(updateId)));
    }

    @Test
    public void cancellingAnOrphanedRunningRecordRepairsIt() throws Exception {
        // Builds by hand an upgrade that is RUNNING, with one RUNNING datacenter segment and one
        // DM log, and no task behind any of them.
        long orphanId = UpdateIdUtils.genUpdateId();
        SegmentStatus segment = new SegmentStatus();
        segment.setProcessCode(ProcessCode.DATACENTER_UPDATE);
        segment.setStatus(SegmentStatus.Status.RUNNING);
        UpgradeStatus status = new UpgradeStatus();
        status.setId(orphanId);
        status.setStatus(UpgradeStatus.Status.RUNNING);
        status.setSegmentStatuses(Collections.singletonList(segment));
        new UpgradeStatusLogger().create(status);
        DMStatus dm = new DMStatus();
        dm.setDmUrl("mc-core.dm");
        new DMLoggerHelper(orphanId).init(dm);

        // With nothing live to interrupt, the cancel must still rewrite the upgrade, its segment
        // and its DM log to ended states.
        SelfUpgradeController.cancelUpgrade(orphanId);
        SelfUpgradeExample.waitForUpgrade();

        JSONObject log = SelfUpgradeController.getStatusLog(orphanId);
        assertEquals("FAILURE", log.getString("status"));
        assertEquals("FAILURE", JSON.parseArray(log.getString("segments")).getJSONObject(0).getString("status"));
        assertEquals("TERMINATED", lastDMStatus(orphanId));
    }
}
