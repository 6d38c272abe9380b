package unnamed;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;

/** What an ApiChannel needs to reach the servers. */
public interface ApiContext {
    HttpClient getHttpClient();

    JsonMapper getObjectMapper();

    HttpHost getApiHost();

    HttpHost getCdnHost();
}
