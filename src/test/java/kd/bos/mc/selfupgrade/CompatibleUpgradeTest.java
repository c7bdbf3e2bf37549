/*
 * Covers the compatible running mode and two utilities it uses. The first test runs a full upgrade
 * whose kdpkgs.xml and DM come from a warehouse served over HTTP, with static resources going to
 * an SSH machine. The second checks that ProcessHelper copes with large output on stdout and on
 * stderr. The third checks that CommonUtils.download, given comma-separated HTTPS addresses, stops
 * at the first that answers. That test builds its own key store and HTTPS server and trusts them
 * through JVM properties that it clears afterwards.
 */
package kd.bos.mc.selfupgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import kd.bos.mc.example.SelfUpgradeExample;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.ProcessHelper;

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
        // A nanoTime suffix gives each run its own remote folder, so files from earlier runs
        // cannot satisfy the index.html check.
        String staticPath = "/tmp/mc-static-compatible-" + System.nanoTime();
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_MACHINE, String.valueOf(TestMachine.ssh()));
        SelfUpgradeExample.configure(SelfParamsHelper.MC_APPSTORE_PATH, "/opt/mc/appstore");
        SelfUpgradeExample.configure(SelfParamsHelper.MC_STATIC_RESOURCE_PATH, staticPath);
        // The product is declared as 6.0.5 while the copied DM and zip are the 6.0.2 samples. The
        // version recorded afterwards comes from the product element, as asserted at the end.
        File warehouse = TestWarehouse.create(temp.newFolder(), String.format(LocalUpgradeTest.MC_PRODUCT, "6.0.5", "mc-core")
                + LocalUpgradeTest.MC_CORE, "dm/mc-core-6.0.2.dm", "static/mc-static-6.0.2.zip");
        // serve repoints the warehouse URL setting at this server, replacing the folder path that
        // create has just written.
        HttpServer server = TestWarehouse.serve(warehouse);
        try {
            JSONObject args = new JSONObject();
            args.put("runningMode", "compatible");
            long updateId = SelfUpgradeController.startUpgrade(args);
            SelfUpgradeExample.waitForUpgrade();

            assertEquals("SUCCESS", SelfUpgradeController.getStatusLog(updateId).getString("status"));
            JSONObject dm = SelfUpgradeController.listDMLog(updateId).getJSONObject(0);
            assertEquals("SUCCESS", dm.getString("status"));
            // In compatible mode the recorded DM URL is an HTTP address on the test server, not a
            // file path.
            assertTrue(dm.getString("dmUrl"), dm.getString("dmUrl").startsWith("http://localhost:"));
            assertTrue(new File(staticPath, "mc/index.html").isFile());
            assertEquals("6.0.5", SelfParamsHelper.getInstance().getVersions().get("cosmic_mc"));
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0);
        }
    }

    @Test(timeout = 60000)
    public void commandsThatWriteMoreThanAPipeHoldsEnd() {
        // A million bytes is more than an OS pipe buffers. If the output were not read while the
        // child runs, the child would block and the timeout would fail the test.
        assertTrue(new ProcessHelper("head", "-c", "1000000", "/dev/zero").execute());
        // The same volume goes to stderr through sh, using the constructor that also takes 20000,
        // so the error stream must be drained as well.
        assertTrue(new ProcessHelper(new String[]{"sh", "-c", "head -c 1000000 /dev/zero >&2"}, 20000).execute());
    }

    @Test
    public void aDownloadEndsAtTheFirstHttpsAddressThatAnswers() throws Exception {
        File keyStore = new File(temp.getRoot(), "localhost.p12");
        // keytool writes a self-signed RSA key pair for CN=localhost with a matching DNS SAN, so
        // hostname checks against localhost pass.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                keyStore.getPath(), "-storepass", "changeit", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=dns:localhost").inheritIO().start().waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Port 0 binds a free port. Only /static.zip has a handler, so a request for gone.zip gets
        // no 200 response.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/static.zip", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write("zip".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // The key store file doubles as the JVM trust store, so the self-signed certificate is
        // accepted by the HTTPS client.
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        try {
            String url = "https://localhost:" + server.getAddress().getPort() + "/";
            // The expected 3 is the three-byte body of the first address, so the download ended
            // there without needing gone.zip.
            assertEquals(3, CommonUtils.download(url + "static.zip," + url + "gone.zip", temp.newFolder().getPath(), "static.zip", true));
        } finally {
            // Clearing the properties keeps later tests in the same JVM off this temporary trust
            // store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            server.stop(0);
        }
    }
}
