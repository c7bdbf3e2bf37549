/*
 * Checks what SelfUpgradeController.upgradeValidate reports for different self-upgrade settings,
 * which is either success with a server type or a failure type. Settings are changed through
 * SelfUpgradeExample.configure and two switches are JVM system properties. Before each test the
 * settings go back to a Linux appstore path, this run's static path and no static-resource
 * machine, and after each test both properties are cleared. Within a test, each configure or
 * property call stays in force for every later assertion, so the order of the steps picks each
 * case.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.net.ServerSocket;
import java.util.Collections;

import kd.bos.mc.example.SelfUpgradeExample;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpgradeValidateTest {

    /**
     * nanoTime gives the static path a new value on each run, so the check for a leftover
     * validate_test folder cannot see one from an earlier run.
     */
    private static final String STATIC_PATH = "/tmp/mc-validate-" + System.nanoTime();

    @Before
    public void linux() {
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "/opt/mc/appstore");
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, STATIC_PATH);
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, null);
    }

    @After
    public void clear() {
        System.clearProperty("mc.nginx.server");
        System.clearProperty("mc.selfupgrade.skipwebapp");
    }

    private static String validate(JSONObject args) {
        JSONObject result = SelfUpgradeController.upgradeValidate(args);
        // On success this gives, for example, "success LINUX"; on failure it gives only the
        // failure type, for example "PATH". Each case then needs one string comparison.
        return result.getBoolean("success") ? "success " + result.getString("serverType") : result.getString("type");
    }

    private static String validate() {
        return validate(new JSONObject());
    }

    @Test
    public void settingsChecksWithoutSsh() {
        JSONObject dataCenterOnly = new JSONObject();
        dataCenterOnly.put("steps", Collections.singletonList(UpgradeConstants.MC_UPGRADE_DATACENTER));
        assertEquals("success LINUX", validate(dataCenterOnly));
        System.setProperty("mc.selfupgrade.skipwebapp", "true");
        assertEquals("success LINUX", validate());
        System.clearProperty("mc.selfupgrade.skipwebapp");

        assertEquals("MACHINE", validate());
        // The machine is still null here, yet PATH is expected rather than MACHINE, so the path
        // check runs before the machine check.
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, null);
        assertEquals("PATH", validate());
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, "/tmp/static;rm -rf");
        assertEquals("PATH_LEGAL", validate());
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, "/tmp/../etc");
        assertEquals("PATH_LEGAL", validate());

        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, STATIC_PATH);
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "file:///opt/mc/appstore");
        assertEquals("success WINDOWS", validate());
        System.setProperty("mc.nginx.server", "http://localhost:1/");
        assertEquals("success OPENRESTY", validate());
    }

    @Test
    public void linuxChecksMakeTheFolderOverSsh() throws Exception {
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, String.valueOf(TestMachine.ssh()));
        assertEquals("success LINUX", validate());
        assertFalse(new File(STATIC_PATH + "/validate_test").exists());

        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, "/root/mc-static");
        JSONObject refused = SelfUpgradeController.upgradeValidate(new JSONObject());
        assertEquals("No_AUTH", refused.getString("type"));
        assertTrue(refused.getString("message"), refused.getJSONArray("message").getString(0).startsWith("权限被拒绝"));

        int closedPort;
        // Port 0 makes the socket take a free port, and closing it at once leaves that port with
        // nothing listening; a machine on that port is expected to give ERROR.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, String.valueOf(TestMachine.add(closedPort)));
        assertEquals("ERROR", validate());
    }
}
