package kd.bos.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in for the kd.bos platform's HTTP helpers: a JSON POST through Apache HttpClient.
 */
public class HttpClientUtils {

    public static String postjson(String url, Map<String, String> headers, String json) throws IOException {
        HttpPost post = new HttpPost(url);
        if (headers != null) {
            headers.forEach(post::addHeader);
        }
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException(url + " answered " + response.getStatusLine() + ": " + body);
            }
            return body;
        }
    }
}
