/*
 * Tests the More tab. It shows the version, and each document row opens a titled page served by
 * the test server, tracked as a screen. Back inside a document follows the WebView history, and a
 * load error shows the offline page only once. Shares to the social client start either from a
 * page's bridge call or from the More tab, and their results arrive as ShareResultEvents on the
 * app's state store, which start subscribes this test to. Tokens close to expiry make the client
 * log in again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.pridano.android.MainActivity;
import net.pridano.android.PlukApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubhost.HostRunner;

/** More tab: documents and sharing through the sign-in stand-in. */
@RunWith(HostRunner.class)
public class MoreTest {
    /**
     * Filled in arrival order by onShareResult once start has registered the test.
     */
    private final List<ShareResultEvent> results = new ArrayList<>();
    private PlukApplication app;

    /**
     * Called for each ShareResultEvent posted on the state store after registration.
     */
    @Subscribe
    public void onShareResult(ShareResultEvent event) {
        results.add(event);
    }

    private void start(Uri uri) {
        app = (PlukApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("PlukApplication", Context.MODE_PRIVATE).edit().putString("uid", "more000000000001").commit();
        Host.start(uri);
        // Registers after launch, so only results posted from here on are collected.
        app.getStateStore().register(this);
    }

    private static ShadowWebView document() {
        return shadowOf((WebView) Host.find("content"));
    }

    @Test
    public void moreTabOpensDocuments() throws Exception {
        start(null);
        Host.click("more_action");
        String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        assertEquals("Version " + version, ((TextView) Host.find("version")).getText().toString());
        // Each row holds the id clicked, the title shown and the screen name tracked. Help is
        // tracked as quickhelp, not help.
        String[][] rows = { { "about", "About", "about" }, { "terms", "Terms of Use", "terms" },
                { "privacy", "Privacy Policy", "privacy" }, { "help", "Help", "quickhelp" },
                { "meet", "Meet the team", "meet" } };
        for (String[] row : rows) {
            Host.click(row[0]);
            assertEquals(row[1], ((TextView) Host.find("title")).getText().toString());
            String url = document().getLastLoadedUrl();
            // Documents come from the local server at /docs/<id>.html. The request below checks
            // that the server really serves each one with 200.
            assertEquals("http://127.0.0.1:" + Host.server().getPort() + "/docs/" + row[0] + ".html", url);
            HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());
            page.disconnect();
            // current[0] holds the tracked screen name, which returns to more after back.
            assertEquals(row[2], app.getViewTracker().current[0]);
            Host.back();
            assertEquals("more", app.getViewTracker().current[0]);
        }
    }

    @Test
    public void documentBackFollowsHistoryAndErrorLoadsFallbackOnce() {
        start(null);
        Host.click("more_action");
        Host.click("terms");
        WebView web = (WebView) Host.find("content");
        // The page followed a link: back returns to the first page before leaving the document.
        document().pushEntryToHistory("http://127.0.0.1/docs/terms.html");
        // Two history entries let the WebView go back once without leaving the document.
        document().pushEntryToHistory("http://127.0.0.1/docs/privacy.html");
        Host.back();
        // Back used the history once and the document, still Terms of Use, stays open.
        assertEquals(1, document().getGoBackInvocations());
        assertEquals("Terms of Use", ((TextView) Host.find("title")).getText().toString());
        // A host lookup error makes the client load the bundled offline page.
        document().getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", document().getLastLoadedUrl());
        assertEquals("file:///android_asset/offline.html", document().getLastLoadedUrl());
        web.loadUrl("file:///android_asset/none.html");
        // A second error, for an asset URL, loads nothing more: the last URL stays none.html.
        document().getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", "file:///android_asset/none.html");
        assertEquals("file:///android_asset/none.html", document().getLastLoadedUrl());
        // With no history left, back leaves the document for the More tab, where share_fb shows.
        Host.back();
        assertTrue(Host.find("share_fb").isShown());
    }

    @Test
    public void shareFromPageAndMoreTab() {
        start(Uri.parse("pluk://pluk/a1b2c3d4e5f60002/"));
        assertTrue(Host.runUntil(() -> Host.find("share") != null && Host.find("share").isShown(), 10000));
        ResponseFragment page = FragmentUtils.find(((MainActivity) Host.top()).getSupportFragmentManager(),
                ResponseFragment.class);
        // share:7 asks the app to share the link; the dialog shown lists it.
        EventsTest.bridge(page, "share:7", "{\"link\":\"http://www.example.com/x\",\"title\":\"X\",\"body\":\"Look\"}");
        Host.run(100);
        assertTrue(Host.describe(), Host.describe().contains("http://www.example.com/x"));
        // Cancel answers false to request 7, posts an unsuccessful result and queues a
        // share-failed:fb event.
        Host.click("Cancel");
        assertTrue(Host.runUntil(() -> "javascript:pluk._n2js([[7,false]])".equals(EventsTest.jsAnswer(page)), 5000));
        assertFalse(results.get(0).success);
        // loadAll can answer null when the queue is empty, hence the null check.
        assertTrue(Host.runUntil(() -> app.getDatabase().loadAll() != null && app.getDatabase().loadAll().stream()
                .anyMatch(e -> "urn:pluk:share-failed:fb".equals(e.target)), 5000));

        Host.click("more_action");
        Host.click("share_fb");
        assertTrue(Host.describe(), Host.describe().contains("Hear it, pluk it: get the app."));
        Host.click("Share");
        assertTrue(Host.runUntil(() -> results.size() == 2, 5000));
        assertTrue(results.get(1).success);
        // A share from the More tab gives requestId 0, while the page's share used 7.
        assertEquals(0, results.get(1).requestId);
    }

    @Test
    public void tokenExpiringWithinFiveMinutesLogsInAgain() {
        start(null);
        Host.click("more_action");
        SocialClient client = app.getFacebookHelper();
        // Four minutes is under the five-minute margin. The second share finds the first token
        // expiring and logs in again, so first and second differ.
        client.setTokenLifetime(4 * 60 * 1000L);
        Host.click("share_fb");
        Host.click("Cancel");
        String first = client.getToken();
        client.setTokenLifetime(6 * 60 * 1000L);
        Host.click("share_fb");
        Host.click("Cancel");
        String second = client.getToken();
        assertNotEquals(first, second);
        Host.click("share_fb");
        // The second token has six minutes left, so the third share keeps it.
        assertEquals(second, client.getToken());
        Host.click("Share");
        assertTrue(Host.runUntil(() -> results.size() == 3 && results.get(2).success, 5000));
    }
}
