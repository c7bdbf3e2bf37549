/*
 * Sends one HTTP or HTTPS request with Apache HttpClient and returns the response body as UTF-8
 * text, or saves the body to a file. The static get and post overloads build an HttpGet or
 * HttpPost and wrap it in an instance with a connect timeout. They then chain setHeaders and
 * setRetryTimes and call execute, which builds a new client through createHttpClient on each call.
 * The request, timeout and retry count are instance state shared by execute and download, so
 * headers and retries must be set before either one runs. connect is a separate reachability probe
 * built on HttpURLConnection.
 */
package kd.bos.mc.selfupgrade.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.net.ssl.SSLContext;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.StandardHttpRequestRetryHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * http/https client
 *
 */
public class HttpsHelper {
    /**
     * Request to send. setHeaders adds to it directly, so headers build up over repeated calls on
     * the same instance.
     */
    private HttpRequestBase httpRequest;
    /**
     * Milliseconds used both as the connect timeout and as the wait for a connection from the
     * client's manager. The socket read timeout is fixed separately.
     */
    private int timeout;
    /**
     * Extra attempts in execute after the first one. The default of 0 means a single attempt.
     */
    private int retryTimes;
    private static final int RESP_CODE_SUCCESS = 200;
    private static final int CONNECT_TIMEOUT_DEFAULT = 10 * 1000;
    /**
     * Read timeout of 180000 ms (three minutes), applied to every request whatever timeout holds.
     */
    private static final int SOCKET_TIMEOUT_DEFAULT = 3 * 60 * 1000;
    private static final int RETRY_TIME_DEFAULT = 0;
    private static final String SCHEMA_HTTPS = "https";
    private static final String SSL_TLS = "TLSv1.2";
    private static String[] SUPPORTED_PROTOCOLS = new String[]{"TLSv1.2"};
    private static final Logger LOGGER = LoggerFactory.getLogger(HttpsHelper.class);

    public HttpsHelper(String url) {
        this(new HttpGet(url));
    }

    public HttpsHelper(HttpRequestBase httpRequest) {
        this(httpRequest, CONNECT_TIMEOUT_DEFAULT);
    }

    public HttpsHelper(HttpRequestBase httpRequest, int timeout) {
        this.httpRequest = httpRequest;
        this.timeout = timeout;
    }

    public HttpsHelper setRetryTimes(int retryTimes) {
        this.retryTimes = retryTimes;
        return this;
    }

    public HttpsHelper setHeaders(Map<String, String> headers) {
        // A null map is ignored, so callers may pass null for no headers. addHeader appends rather
        // than replaces, so a name already on the request is sent with both values.
        if (Objects.nonNull(headers)) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpRequest.addHeader(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /**
     * HTTP Get 请求。 超时 10s
     *
     * @param url
     * @return
     * @throws Exception
     */
    public static String get(String url) throws Exception {
        return get(url, CONNECT_TIMEOUT_DEFAULT);
    }

    /**
     * HTTP Get 请求
     *
     * @param url
     * @param timeout
     * @return
     * @throws Exception
     */
    public static String get(String url, int timeout) throws Exception {
        return get(url, null, timeout);
    }

    /**
     * HTTP Get 请求 超时 10s
     *
     * @param url
     * @param headers
     * @return
     * @throws Exception
     */
    public static String get(String url, Map<String, String> headers) throws Exception {
        return get(url, headers, CONNECT_TIMEOUT_DEFAULT, RETRY_TIME_DEFAULT);
    }

    /**
     * HTTP Get 请求
     *
     * @param url
     * @param headers
     * @param timeout
     * @return
     * @throws Exception
     */
    public static String get(String url, Map<String, String> headers, int timeout) throws Exception {
        return get(url, headers, timeout, RETRY_TIME_DEFAULT);
    }

    /**
     * HTTP Get 请求
     *
     * @param url
     * @param headers
     * @param timeout
     * @param retryTimes
     * @return
     * @throws Exception
     */
    public static String get(String url, Map<String, String> headers, int timeout, int retryTimes) throws Exception {
        // Every GET overload ends here. For example, get(url) uses a 10000 ms timeout and
        // retryTimes 0, which gives exactly one attempt.
        return new HttpsHelper(new HttpGet(url), timeout).setHeaders(headers).setRetryTimes(retryTimes).execute(true);
    }

    /**
     * HTTP Post 请求
     *
     * @param url     地址
     * @param headers 请求头
     * @param json    请求正文
     * @return 响应正文
     * @throws Exception
     */
    public static String post(String url, Map<String, String> headers, String json) throws Exception {
        return post(url, headers, json, getTimeoutDefault(), getRetryTimeDefault());
    }

    /**
     * HTTP Post 请求
     *
     * @param url       地址
     * @param headers   请求头
     * @param json      请求正文
     * @param timeout   超时时间
     * @param retryTimes 重试次数
     * @return 响应正文
     * @throws Exception
     */
    public static String post(String url, Map<String, String> headers, String json, int timeout, int retryTimes) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        // The string is sent unchanged as the body with an application/json content type. It is
        // not checked to be valid JSON.
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return new HttpsHelper(httpPost, timeout).setHeaders(headers).setRetryTimes(retryTimes).execute(true);
    }

    /**
     * HTTP Post 请求
     *
     * @param url       地址
     * @param headers   请求头
     * @param body      请求正文
     * @param timeout   超时时间
     * @param retryTimes 重试次数
     * @return 响应正文
     * @throws Exception
     */
    public static String post(String url, Map<String, String> headers, Map<String, Object> body, int timeout, int retryTimes) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        // A null or empty map leaves the POST with no body rather than an empty form.
        if (Objects.nonNull(body) && !body.isEmpty()) {
            List<NameValuePair> valuePairs = new ArrayList<>(body.size());
            for (Map.Entry<String, Object> entry : body.entrySet()) {
                // Values become text through String.valueOf, so a null value is sent as the text
                // "null".
                valuePairs.add(new BasicNameValuePair(entry.getKey(), String.valueOf(entry.getValue())));
            }
            httpPost.setEntity(new UrlEncodedFormEntity(valuePairs, StandardCharsets.UTF_8));
        }
        return new HttpsHelper(httpPost, timeout).setHeaders(headers).setRetryTimes(retryTimes).execute(true);
    }

    /**
     * HTTP Post 请求
     *
     * @param url
     * @param params
     * @param file
     * @return
     * @throws Exception
     */
    public static String post(String url, Map<String, String> params, File file) throws Exception {
        HttpPost httpPost = new HttpPost(url);
        MultipartEntityBuilder entityBuilder = MultipartEntityBuilder.create();
        // The file is sent as the multipart part named "file". params must not be null, because
        // isEmpty is called on it directly.
        entityBuilder.addPart("file", new FileBody(file));
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each parameter becomes its own text part labelled application/json.
                entityBuilder.addTextBody(entry.getKey(), entry.getValue(), ContentType.APPLICATION_JSON);
            }
        }
        httpPost.setEntity(entityBuilder.build());
        // Uses the default 10000 ms timeout and no outer retries, since retryTimes stays 0.
        return new HttpsHelper(httpPost).execute(true);
    }

    /**
     * 请求执行
     *
     * @param getAllRespCode 如果为true,请求返回非200状态码时，也获取响应正文。
     * @return
     * @throws Exception
     */
    public String execute(boolean getAllRespCode) throws Exception {
        // The client is closed when this block ends, which is why the body is read into a string
        // inside the block before returning.
        try (CloseableHttpClient client = createHttpClient()) {
            HttpResponse response = null;
            // Makes at most retryTimes + 1 attempts. break leaves the loop on the first response
            // of any status, since only an exception counts as a failed attempt.
            for (int i = 0; i <= retryTimes; i++) {
                try {
                    response = client.execute(httpRequest);
                    break;
                } catch (Exception e) {
                    if (retryTimes > 0) {
                        LOGGER.info(String.format(ResManager.loadKDString("请求抛出异常[%1$s]，当前已重试[%2$s]/[%3$s]次",
                                "HttpsHelper_0", "bos-mc-selfupgrade"), e.getMessage(), i, retryTimes));
                    }
                    LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
                    // Exponential back-off: 1000 ms after the first failure, 2000 after the
                    // second, 4000 after the third. The wait also happens after the final failed
                    // attempt, before the loop ends.
                    Thread.sleep(Math.round(Math.pow(2, i)) * 1000);
                }
            }
            // A null response means every attempt threw an exception, and the else branch reports
            // that.
            if (null != response) {
                int code = response.getStatusLine().getStatusCode();
                // When getAllRespCode is false, a non-200 status skips this block and the method
                // returns an empty string instead of the body.
                if (getAllRespCode || code == RESP_CODE_SUCCESS) {
                    // 返回正文
                    HttpEntity entity = response.getEntity();
                    // 识别gzip
                    Header header = entity.getContentEncoding();
                    // Content-Encoding is matched case-insensitively as a substring, so "GZIP" or
                    // "x-gzip" also triggers decompression.
                    if (Objects.nonNull(header) && header.getValue().toLowerCase().contains("gzip")) {
                        entity = new GzipDecompressingEntity(entity);
                    }
                    return EntityUtils.toString(entity, StandardCharsets.UTF_8);
                }
            } else {
                throw new Exception(ResManager.loadKDString("请求返回实体获取失败，可能已超时。",
                    "HttpsHelper_1", "bos-mc-selfupgrade"));
            }
        }
        return StringUtils.getEmpty();
    }

    /**
     * 下载远端文件
     *
     * @param des 本地写入路径
     * @return 下载成功返回本地文件对象，否则抛出IOException
     * @throws IOException
     */
    public File download(String des) throws IOException {
        return download(des, null);
    }

    /**
     * 下载远端文件
     *
     * @param des
     * @return
     * @throws IOException
     */
    public File download(String des, Map<String, String> headers) throws IOException {
        // Unlike execute, download makes exactly one attempt and ignores retryTimes.
        try (CloseableHttpClient client = createHttpClient()) {
            // The headers go onto the shared request, so repeated downloads with the same map send
            // each header more than once.
            setHeaders(headers);
            HttpResponse response = client.execute(httpRequest);
            int code = response.getStatusLine().getStatusCode();
            // Any status other than 200 is thrown here. Like every other failure in this method,
            // the catch below wraps it into an IOException.
            if (code != RESP_CODE_SUCCESS) {
                throw new Exception(String.format("Download file error, response code = %s.", code));
            }
            try (InputStream is = response.getEntity().getContent()) {
                File target = new File(des);
                // copyInputStreamToFile creates any missing parent directories and overwrites an
                // existing file at des.
                FileUtils.copyInputStreamToFile(is, target);
                return target;
            }
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
            throw new IOException(e);
        }
    }

    /**
     * 网络联通测试
     *
     * @param address
     * @return true 连接成功
     */
    public static boolean connect(String address) {
        try {
            URL url = new URL(address);
            // Only the connect timeout is set, so reading the status line uses HttpURLConnection's
            // default read timeout.
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_DEFAULT);
            // The address counts as reachable only on status 200. Any other status, or any
            // exception, gives false.
            return RESP_CODE_SUCCESS == connection.getResponseCode();
        } catch (Exception e) {
            LOGGER.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return false;
    }

    private CloseableHttpClient createHttpClient() throws Exception {
        HttpClientBuilder builder = HttpClientBuilder.create();
        // The custom TLS socket factory is installed only for https URLs. Plain http keeps the
        // builder's defaults.
        if (SCHEMA_HTTPS.equals(httpRequest.getURI().getScheme())) {
            builder.setSSLSocketFactory(getSSLSocketFactory());
        }
        // 设置超时
        RequestConfig.Builder requestConfig = RequestConfig.custom();
        requestConfig.setConnectTimeout(timeout);
        requestConfig.setConnectionRequestTimeout(timeout);
        requestConfig.setSocketTimeout(SOCKET_TIMEOUT_DEFAULT);
        builder.setDefaultRequestConfig(requestConfig.build());
        // 设置重试
        builder.setRetryHandler(new StandardHttpRequestRetryHandler(2, true));
        return builder.build();
    }

    private SSLConnectionSocketFactory getSSLSocketFactory() throws Exception {
        SSLContext ctx = SSLContext.getInstance(SSL_TLS);
        // Null key and trust managers make the context use the JVM's default keystore and
        // truststore, so server certificates are checked against the default trusted authorities.
        ctx.init(null, null, new SecureRandom());
        // Only TLSv1.2 is offered, cipher suites stay at the JVM default because null is passed,
        // and the host name must match the certificate.
        return new SSLConnectionSocketFactory(ctx, SUPPORTED_PROTOCOLS, null,
                SSLConnectionSocketFactory.getDefaultHostnameVerifier());
    }

    public static int getTimeoutDefault() {
        return CONNECT_TIMEOUT_DEFAULT;
    }

    public static int getRetryTimeDefault() {
        return RETRY_TIME_DEFAULT;
    }
}
