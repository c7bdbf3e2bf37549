package openresty;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import kd.bos.mc.utils.ZipUtils;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Small working replacement for the MC's nginx (openresty) file service behind
 * {@code OpenrestyOperation}: an HTTP server that works on this machine's folders.
 * {@code upload/?path=DIR} stores the multipart part {@code file} in DIR; {@code unzip/},
 * {@code copy/} and {@code mv/} take JSON {@code filename}, {@code srcpath}, {@code dstpath} (the
 * source is srcpath followed by filename); {@code mkdir/} makes {@code dstpath}; {@code clear/}
 * empties {@code dstpath/temp/}.
 * <p>
 * Start: {@code java -cp ... openresty.FileService PORT}, then set {@code mc.nginx.server} to
 * {@code http://localhost:PORT/}.
 */
public class FileService {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("nginx file service on http://localhost:" + server.getAddress().getPort() + "/");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", FileService::handle);
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String operation = exchange.getRequestURI().getPath().replace("/", "");
        try {
            byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
            if ("upload".equals(operation)) {
                String dir = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^path=", ""), "UTF-8");
                upload(exchange.getRequestHeaders().getFirst("Content-Type"), body, dir);
            } else {
                JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
                String fileName = request.getString("filename") == null ? "" : request.getString("filename");
                File source = new File(request.getString("srcpath") + fileName);
                File target = new File(request.getString("dstpath"));
                switch (operation) {
                    case "unzip":
                        ZipUtils.unzip(source, target.getPath(), false);
                        break;
                    case "copy":
                        if (source.isDirectory()) {
                            FileUtils.copyDirectory(source, target);
                        } else {
                            FileUtils.copyFileToDirectory(source, target);
                        }
                        break;
                    case "mv":
                        FileUtils.moveToDirectory(source, target, true);
                        break;
                    case "mkdir":
                        FileUtils.forceMkdir(target);
                        break;
                    case "clear":
                        FileUtils.deleteDirectory(new File(target, "temp"));
                        break;
                    default:
                        throw new IOException("unknown operation " + operation);
                }
            }
            answer(exchange, 200, "{\"success\":true}");
        } catch (Exception e) {
            answer(exchange, 500, JSON.toJSONString(new JSONObject().fluentPut("success", false).fluentPut("message", e.toString())));
        }
    }

    /**
     * Stores the file part of a multipart/form-data body in the folder.
     */
    private static void upload(String contentType, byte[] body, String dir) throws IOException {
        byte[] boundary = ("--" + contentType.replaceFirst(".*boundary=", "")).getBytes(StandardCharsets.ISO_8859_1);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int headers = text.indexOf("filename=\"");
        if (headers < 0) {
            throw new IOException("no file part");
        }
        String name = text.substring(headers + 10, text.indexOf('"', headers + 10));
        int start = text.indexOf("\r\n\r\n", headers) + 4;
        int end = text.indexOf("\r\n" + new String(boundary, StandardCharsets.ISO_8859_1), start);
        FileUtils.writeByteArrayToFile(new File(dir, new File(name).getName()), Arrays.copyOfRange(body, start, end));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
