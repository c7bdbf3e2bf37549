/*
 * Runs only the static resource step through a local file service standing in for the MC's nginx,
 * located through the mc.nginx.server property set once for the class. In local mode the zip is
 * uploaded and then unzipped. In compatible mode it is unzipped from the warehouse served over
 * HTTP. The failure test covers a failed upload and a zip missing from the warehouse. Each run
 * writes to its own temp output folder.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Collections;

import kd.bos.mc.example.SelfUpgradeExample;

import openresty.FileService;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Static resources through the MC's nginx file service (mc.nginx.server set), in both running modes.
 */
public class OpenrestyStaticResourceTest {

    private static HttpServer nginx;

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void startNginx() throws Exception {
        nginx = FileService.start(0);
        // The property carries the port the service actually bound.
        System.setProperty("mc.nginx.server", "http://localhost:" + nginx.getAddress().getPort());
    }

    @AfterClass
    public static void stopNginx() {
        // Cleared first so no later test class routes static resources to a service that is being
        // stopped.
        System.clearProperty("mc.nginx.server");
        nginx.stop(0);
    }

    private String upgradeStaticResources(String runningMode) throws Exception {
        File output = temp.newFolder();
        // This overload expects SUCCESS and also checks that index.html landed in the fresh output
        // folder.
        String log = upgradeStaticResources(runningMode, output, "SUCCESS");
        assertTrue(new File(output, "mc/index.html").isFile());
        return log;
    }

    private String upgradeStaticResources(String runningMode, File output, String status) throws Exception {
        // The static resource path is set per call, so every run unzips into the folder it was
        // given.
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, output.getPath());
        JSONObject args = new JSONObject();
        args.put("steps", Collections.singletonList(UpgradeConstants.MC_UPGRADE_STATICRESOURCE));
        args.put("runningMode", runningMode);
        long updateId = SelfUpgradeController.startUpgrade(args);
        SelfUpgradeExample.waitForUpgrade();

        assertEquals(status, SelfUpgradeController.getStatusLog(updateId).getString("status"));
        // Returns the segment log joined into one string, so callers can check its messages.
        return String.join("\n", SelfUpgradeController.getSegmentLog(updateId, "STATIC_RESOURCE").toJavaList(String.class));
    }

    private File warehouse() throws Exception {
        return TestWarehouse.create(temp.newFolder(), String.format(LocalUpgradeTest.MC_PRODUCT, "6.0.2", "mc-core")
                + LocalUpgradeTest.MC_CORE, "static/mc-static-6.0.2.zip");
    }

    @Test
    public void localModeUploadsEachWebappAndUnzipsItThere() throws Exception {
        warehouse();
        String log = upgradeStaticResources("local");
        // The log must show an upload step followed by the unzip step.
        assertTrue(log, log.contains("正在上传文件至") && log.contains("解压静态资源文件中。"));
    }

    @Test
    public void compatibleModeUnzipsEachResourceFromTheWarehousePath() throws Exception {
        HttpServer warehouse = TestWarehouse.serve(warehouse());
        try {
            String log = upgradeStaticResources("compatible");
            // In compatible mode the log carries the unzip reply as JSON, with success true.
            assertTrue(log, log.contains("解压结果: {\"success\":true}"));
        } finally {
            warehouse.stop(0);
        }
    }

    @Test
    public void aFailingUploadOrUnzipFailsTheSegment() throws Exception {
        warehouse();
        // temp.newFile() is a plain file, so using it as the static resource path makes the upload
        // fail, and the unzip step must then be skipped.
        String log = upgradeStaticResources("local", temp.newFile(), "FAILURE");
        assertFalse("unzipped after a failed upload", log.contains("解压静态资源文件中。"));

        File warehouse = warehouse();
        // The second warehouse() call repoints the settings. Deleting its zip leaves the
        // compatible-mode unzip with nothing to fetch.
        FileUtils.delete(new File(warehouse, "mc-self-upgrade/static/mc-static-6.0.2.zip"));
        HttpServer server = TestWarehouse.serve(warehouse);
        try {
            upgradeStaticResources("compatible", temp.newFolder(), "FAILURE");
        } finally {
            server.stop(0);
        }
    }
}
