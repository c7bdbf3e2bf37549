/*
 * Delegates file operations to an HTTP file service at the configured nginx server address. The
 * address is read and formatted once in the constructor, and each endpoint name ("unzip/",
 * "copy/", "mv/", "mkdir/", "clear/", "upload/") is appended directly to it. Unzip, copy and move
 * send a JSON body with file name, source and destination; mkdir and clear send only the
 * destination. Upload posts each file as multipart with the target path in the query string,
 * walking directories recursively. existsDirectory answers true without a request, and close does
 * nothing because no connection is held between calls.
 */
package kd.bos.mc.selfupgrade.domain.operations;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.mc.selfupgrade.LoggerFactory;
import kd.bos.mc.selfupgrade.util.CommonUtils;
import kd.bos.mc.selfupgrade.util.HttpsHelper;
import kd.bos.mc.selfupgrade.util.SystemParam;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;

public class OpenrestyOperation implements ServerOperation {

    private static final Logger logger = LoggerFactory.getLogger(OpenrestyOperation.class);

    /**
     * Formatted base address that endpoint paths are concatenated onto.
     */
    private final String server;

    /**
     * Read once with the default "/kingdee/mcserver/"; it is only exposed through getRootPath and
     * is not used by the operations here.
     */
    private final String rootPath;

    /**
     * JSON keys in request bodies; DST_PATH alone is the body for mkdir and clear.
     */
    private static final String FILE_NAME = "filename";
    private static final String SRC_PATH = "srcpath";
    private static final String DST_PATH = "dstpath";

    /**
     * Only an HTTP 200 counts as a successful upload.
     */
    private static final int STATUS_CODE_SUCCESS = 200;

    public OpenrestyOperation() {
        String nginxServer = CommonUtils.urlFormat(SystemParam.getMcNginxServer());

        // The connectivity check runs only when an address is configured; connect as written
        // returns true for any address.
        if (StringUtils.isNotEmpty(nginxServer) && !this.connect(nginxServer)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("mc_nginx_server: %s 无法链接, 请检查相关配置",
                    "OpenrestyOperation_0", "bos-mc-selfupgrade"), nginxServer));
        }

        this.rootPath = SystemParam.getMcNginxRootPath("/kingdee/mcserver/");
        this.server = nginxServer;
    }



    @Override
    public String unzip(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return postJSON(this.server + "unzip/", fileName, srcPath, dstPath);
    }

    @Override
    public String copy(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return postJSON(this.server + "copy/", fileName, srcPath, dstPath);
    }

    @Override
    public String mv(String fileName, String srcPath, String dstPath) throws ServerOperationException {
        return postJSON(this.server + "mv/", fileName, srcPath, dstPath);
    }

    @Override
    public String upload2Server(File file, String dstPath) throws ServerOperationException {

        // The target directory travels as the "path" query parameter, not in the multipart body.
        Map<String, String> params = new HashMap<>();
        params.put("path", dstPath);

        // A single file is posted straight away; any failure, including a non-200 response,
        // becomes a ServerOperationException.
        if (file.isFile()) {
            try {
                return postFileWithParams(file, this.server + "upload/", params);
            } catch (Exception e) {
                throw new ServerOperationException("upload2Server error.", e);
            }
        }

        // listFiles returns null for a path that is not a directory or cannot be read; both that
        // case and an empty directory return an empty string.
        File[] files = file.listFiles();

        if (files == null || files.length == 0) {
            return StringUtils.getEmpty();
        }

        // Files go to dstPath with backslashes turned into "/", and subdirectories recurse with
        // dstPath + "/" + name + "/". For example, "root\\pkg" uploads f.jar to "root/pkg" and
        // recurses into lib with "root\\pkg/lib/", whose files then go to "root/pkg/lib/". Results
        // of the recursive calls are discarded.
        for (File f : files) {
            if (f.isFile()) {
                this.upload2Server(f, dstPath.replaceAll("\\\\", "/"));
            } else {
                this.upload2Server(f, dstPath + "/" + f.getName() + "/");
            }
        }

        return StringUtils.getEmpty();
    }

    @Override
    public void mkdir(String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);

        try {
            // The response body is ignored; only an exception from the request counts as failure.
            HttpClientUtils.postjson(this.server + "mkdir/", null,  JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new ServerOperationException("mkdir error.", e);
        }
    }

    @Override
    public boolean existsDirectory(String dstPath) {
        // Always true with no request, so callers never skip mkdir or other steps because a
        // directory is missing.
        return true;
    }

    /**
     * 请求nginx清理目标目录下的临时目录
     */
    @Override
    public void clearTempDir(String dstPath) {

        Map<String, String> params = new HashMap<>();
        params.put(DST_PATH, dstPath);

        try {
            // The log names dstPath + "/temp/", but the request carries only dstPath. Errors are
            // logged and swallowed, so a failed clear never stops the caller.
            logger.info(String.format("clear temp directory: %s", dstPath + "/temp/"));
            HttpClientUtils.postjson(this.server + "clear/", null,  JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
    }

    @Override
    public void download(String srcPath, String dstPath) {
        try {
            // srcPath is the URL to fetch and dstPath the local file path; an IOException is
            // rethrown as IllegalArgumentException with an address-configuration message.
            new HttpsHelper(srcPath).download(new File(dstPath).getAbsolutePath());
        } catch (IOException e) {
            throw new IllegalArgumentException(ResManager.loadKDString("地址配置错误", "OpenrestyOperation_1",
                    "bos-mc-selfupgrade"), e);
        }
    }

    @Override
    public Server type() {
        return Server.OPENRESTY;
    }

    @Override
    public void close() { }

    public String getServer() {
        return server;
    }

    public String getRootPath() {
        return rootPath;
    }

    /**
     * Shared by unzip, copy and mv: it returns the service's response text unchanged and wraps any
     * failure in ServerOperationException after logging the stack trace.
     */
    private String postJSON(String url, String fileName, String srcPath, String dstPath) {
        Map<String, String> params = new HashMap<>();
        params.put(FILE_NAME, fileName);
        params.put(SRC_PATH, srcPath);
        params.put(DST_PATH, dstPath);

        try {
            return HttpClientUtils.postjson(url, null, JSON.toJSONString(params));
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new ServerOperationException("post json error.", e);
        }
    }

    /**
     * 调用nginx的文件上传接口
     */
    private String postFileWithParams(File file, String url, Map<String, String> params) throws IOException {
        // try-with-resources closes the response on both branches. A non-200 response has its body
        // logged, and control falls through to the IOException below.
        try (CloseableHttpResponse closeableHttpResponse = postFile(file, url, params)) {
            if (closeableHttpResponse.getStatusLine().getStatusCode() == STATUS_CODE_SUCCESS) {
                return EntityUtils.toString(closeableHttpResponse.getEntity());
            } else {
                logger.error("post file response status code not success. response is{}",EntityUtils.toString(closeableHttpResponse.getEntity()));
            }
        }
        throw new IOException(String.format("post file %s to %s failure.", file.getName(), url));
    }

    /**
     * @param file 本地文件
     * @param url 远程文件管理服务地址
     */
    private CloseableHttpResponse postFile(File file, String url, Map<String, String> params) throws IOException {
        // A new default client is created for each upload.
        CloseableHttpClient client = HttpClients.createDefault();
        // The query string from parseParams is appended to the path returned by
        // CommonUtils.getPathString.
        HttpPost post = new HttpPost(CommonUtils.getPathString(url) + parseParams(params));
        FileBody fileBody = new FileBody(file);
        HttpEntity entity = MultipartEntityBuilder.create().addPart("file", fileBody).build();
        post.setEntity(entity);
        return client.execute(post);
    }

    /**
     * Builds "?k=v&k=v" with values URL-encoded as UTF-8; for {"path": "/a b"} the result is
     * "?path=%2Fa+b". The trailing '&' is cut off, and a null or empty map gives "".
     */
    private String parseParams(Map<String, String> params) throws UnsupportedEncodingException {
        if (Objects.isNull(params) || params.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder("?");
        for (Map.Entry<String, String> entry : params.entrySet()) {
            sb.append(entry.getKey()).append('=').append(URLEncoder.encode(entry.getValue(), "UTF-8")).append('&');
        }
        return sb.substring(0, sb.toString().length() - 1);
    }

    /**
     * Returns true for any address, so the constructor's check always passes.
     */
    public final boolean connect(String address) {
        return true;
    }

}
