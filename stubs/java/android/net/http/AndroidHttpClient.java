// Stand-in for android.net.http.AndroidHttpClient, which Android 35 no longer ships.
package android.net.http;

import android.content.Context;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * A DefaultHttpClient on a thread-safe connection manager, since the app shares one client
 * between threads.
 */
public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(ThreadSafeClientConnManager manager, HttpParams params) {
        super(manager, params);
    }

    /**
     * The context is not needed by the stand-in.
     */
    public static AndroidHttpClient newInstance(String userAgent, Context context) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setUserAgent(params, userAgent);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new AndroidHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
    }
}
