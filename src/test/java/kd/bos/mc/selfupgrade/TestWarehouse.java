package kd.bos.mc.selfupgrade;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

import kd.bos.mc.example.SelfUpgradeExample;

import org.apache.commons.io.FileUtils;

/**
 * A patch warehouse written by a test: kdpkgs.xml around the given elements, and copies of the
 * sample warehouse's files; the warehouse settings point at it.
 */
public class TestWarehouse {

    public static final File SAMPLE = new File("example/warehouse/mc-self-upgrade");

    /**
     * Serves the warehouse over HTTP on a free local port and points patchwarehouseurl at it.
     */
    public static HttpServer serve(File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved under dir.
            File file = new File(dir, exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? FileUtils.readFileToByteArray(file) : new byte[0];
            // Missing files get 404. A body length of -1 sends no body, whereas 0 would mean a
            // chunked response, so an empty file gets 200 with no body.
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, "http://localhost:" + server.getAddress().getPort());
        return server;
    }

    /**
     * Writes kdpkgs.xml into dir/mc-self-upgrade, wrapping the elements in a fixed description,
     * and copies the named sample files into it. Both warehouse path and URL are set to dir, and a
     * later serve() replaces only the URL.
     */
    public static File create(File dir, String elements, String... sampleFiles) throws IOException {
        File patch = new File(dir, "mc-self-upgrade");
        FileUtils.write(new File(patch, "kdpkgs.xml"), "<kdpkgs isv=\"kingdee\">"
                + "<description><time>2026-12-01</time><content>MC patch</content></description>"
                + elements + "</kdpkgs>", StandardCharsets.UTF_8);
        for (String file : sampleFiles) {
            FileUtils.copyFile(new File(SAMPLE, file), new File(patch, file));
        }
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_PATH, dir.getPath());
        SelfUpgradeExample.configure(SelfParamsHelper.PATCH_WAREHOUSE_URL, dir.getPath());
        return dir;
    }
}
