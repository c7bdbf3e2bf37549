package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import kd.bos.mc.example.SelfUpgradeExample;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Static resources on a Linux machine reached over SSH (mcappstorepath neither file:// nor nginx).
 */
public class LinuxStaticResourceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * JUnit builds a new instance per test, so nanoTime gives each test its own remote folder.
     */
    private final String staticPath = "/tmp/mc-static-linux-" + System.nanoTime();
    private File warehouse;

    @Before
    public void linuxMachine() throws Exception {
        // ssh() skips the test through an assumption when no sshd is configured.
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, String.valueOf(TestMachine.ssh()));
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "/opt/mc/appstore");
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, staticPath);
        warehouse = TestWarehouse.create(temp.newFolder(), String.format(LocalUpgradeTest.MC_PRODUCT, "6.0.2", "mc-core")
                + LocalUpgradeTest.MC_CORE, "static/mc-static-6.0.2.zip");
    }

    private long upgradeStaticResources() throws Exception {
        JSONObject args = new JSONObject();
        // Only the static resource step runs, so no DM is installed and the run stays short.
        args.put("steps", Collections.singletonList(UpgradeConstants.MC_UPGRADE_STATICRESOURCE));
        long updateId = SelfUpgradeController.startUpgrade(args);
        SelfUpgradeExample.waitForUpgrade();
        return updateId;
    }

    @Test
    public void uploadsAndUnzipsEachWebappOverSsh() throws Exception {
        long updateId = upgradeStaticResources();

        assertEquals("SUCCESS", SelfUpgradeController.getStatusLog(updateId).getString("status"));
        assertTrue(new File(staticPath, "mc/index.html").isFile());
        assertFalse("the uploaded zip is removed", new File(staticPath, "mc-static-6.0.2.zip").exists());
    }

    @Test
    public void aFailingUnzipFailsTheSegmentWithTheShellsError() throws Exception {
        // Replacing the copied zip with plain text makes the remote unzip fail. The segment log
        // must then hold the shell-failure prefix together with unzip's own error text.
        FileUtils.write(new File(warehouse, "mc-self-upgrade/static/mc-static-6.0.2.zip"), "not a zip", StandardCharsets.UTF_8);
        long updateId = upgradeStaticResources();

        assertEquals("FAILURE", SelfUpgradeController.getStatusLog(updateId).getString("status"));
        // The segment log comes back as a JSON array of lines, joined here so the two messages can
        // be searched together.
        String log = String.join("\n", SelfUpgradeController.getSegmentLog(updateId, "STATIC_RESOURCE").toJavaList(String.class));
        assertTrue(log, log.contains("执行shell失败：") && log.contains("End-of-central-directory signature not found"));
    }
}
