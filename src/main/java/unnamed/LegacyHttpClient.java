/*
 * Builds a Apache DefaultHttpClient whose only change from its defaults is the given User-Agent.
 */
package unnamed;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

/** The HTTP client for releases without AndroidHttpClient. */
public final class LegacyHttpClient {

    public static HttpClient newInstance(String userAgent) {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
        return client;
    }
}
