package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;

import kd.bos.mc.example.SelfUpgradeExample;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Compatible running mode: the patch read from a warehouse served over HTTP, static resources
 * deployed on a Linux machine over SSH.
 */
public class CompatibleUpgradeTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void upgradeFromTheWarehouseUrl() throws Exception {
        String staticPath = "/tmp/mc-static-compatible-" + System.nanoTime();
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, String.valueOf(TestMachine.ssh()));
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "/opt/mc/appstore");
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, staticPath);
        File warehouse = TestWarehouse.create(temp.newFolder(), String.format(LocalUpgradeTest.MC_PRODUCT, "6.0.5", "mc-core")
                + LocalUpgradeTest.MC_CORE, "dm/mc-core-6.0.2.dm", "static/mc-static-6.0.2.zip");
        HttpServer server = TestWarehouse.serve(warehouse);
        try {
            JSONObject args = new JSONObject();
            args.put("runningMode", "compatible");
            long updateId = SelfUpgradeController.startUpgrade(args);
            SelfUpgradeExample.waitForUpgrade();

            assertEquals("SUCCESS", SelfUpgradeController.getStatusLog(updateId).getString("status"));
            JSONObject dm = SelfUpgradeController.listDMLog(updateId).getJSONObject(0);
            assertEquals("SUCCESS", dm.getString("status"));
            assertTrue(dm.getString("dmUrl"), dm.getString("dmUrl").startsWith("http://localhost:"));
            assertTrue(new File(staticPath, "mc/index.html").isFile());
            assertEquals("6.0.5", SelfParamsHelper.getInstance().getVersions().get("cosmic_mc"));
        } finally {
            server.stop(0);
        }
    }
}
