/*
 * Tests how the app records events on the phone, pushes them to the server and tracks screens. The
 * start helper stores a uid, launches the app and waits for the content page. bridge feeds a page
 * call to the WebView's chrome client the way the page's prompt would. stored and received render
 * events as type:key strings, so the queue and the server can be compared as lists. Further tests
 * cover a server that refuses pushes, screen changes made without window focus, and the upgrade
 * and review dialogs.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.pridano.android.MainActivity;
import net.pridano.android.PlukApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubhost.Host;
import stubhost.HostRunner;

/** Event queue, push to rest/pushEvents/v1 and screen tracking. */
@RunWith(HostRunner.class)
public class EventsTest {
    /**
     * The content these tests open; events about it carry a1b2c3d4e5f60002 as their screen or cid.
     */
    private static final Uri PLUK_NEWS = Uri.parse("pluk://pluk/a1b2c3d4e5f60002/");

    private PlukApplication app;
    private MainActivity main;

    /**
     * Stores the uid with commit so the launch sees it, then starts the app. A null uri opens the
     * home screen and returns null without waiting for a page.
     */
    private ResponseFragment start(String uid, Uri uri) {
        app = (PlukApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("PlukApplication", Context.MODE_PRIVATE).edit().putString("uid", uid).commit();
        main = Host.start(uri);
        if (uri == null) {
            return null;
        }
        // Host.start runs the app for only 300 ms, so this polls up to 10 s until the fragment is
        // found and resumed, and fails the test otherwise.
        assertTrue(Host.runUntil(() -> response() != null && response().isResumed(), 10000));
        return response();
    }

    private ResponseFragment response() {
        // Null until the main activity's fragment manager holds a ResponseFragment, which is why
        // callers check for null first.
        return FragmentUtils.find(main.getSupportFragmentManager(), ResponseFragment.class);
    }

    /** What the page's bridge hands the app: prompt(glue + name + ':' + id, args). */
    static void bridge(ResponseFragment page, String call, String args) {
        WebView web = (WebView) page.getView().findViewById(net.pridano.android.R.id.content);
        // The page's own file URL, the content dir's index.html, passed to onJsPrompt as the
        // origin of the call.
        String origin = WebUtils.toFileUrl(page.page.getContentDir()) + "index.html";
        // The prompt message is bridgeToken plus the call, e.g. "submit:0", and args is the JSON
        // text. The assertion needs the client to answer true, meaning it handled the prompt.
        assertTrue(shadowOf(web).getWebChromeClient().onJsPrompt(web, origin, page.bridgeToken + call, args,
                new JsPromptResult(r -> { })));
    }

    static String jsAnswer(ResponseFragment page) {
        // The app answers the page by loading a javascript: URL, so the last loaded URL holds the
        // latest answer, e.g. javascript:pluk._n2js([[5,false]]).
        return shadowOf((WebView) page.getView().findViewById(net.pridano.android.R.id.content)).getLastLoadedUrl();
    }

    /** type:screen, type:target or type:cid of each event stored on the phone. */
    private List<String> stored() {
        List<String> out = new ArrayList<>();
        // loadAll answers null once the queue is empty (the tests wait for null after a push), so
        // null is read as no events.
        List<PushEvent> events = app.getDatabase().loadAll();
        for (PushEvent e : events != null ? events : Collections.<PushEvent>emptyList()) {
            // The key is the screen if set, else the target, else the cid. A tap becomes
            // iri:urn:test:tap.
            out.add(e.type + ":" + (e.screen != null ? e.screen : e.target != null ? e.target : e.cid));
        }
        return out;
    }

    /** The same for the events the server received. */
    private static List<String> received(String uid) {
        List<String> out = new ArrayList<>();
        for (Map<String, Object> e : Host.server().getEvents(uid)) {
            // containsKey is used here, so a key sent with a null value still wins and prints as
            // null.
            out.add(e.get("type") + ":" + (e.containsKey("screen") ? e.get("screen")
                    : e.containsKey("target") ? e.get("target") : e.get("cid")));
        }
        return out;
    }

    @Test
    public void screenViewAndInteractionReachServer() throws Exception {
        // A new process reads the offset from the preferences; this one was stored by an earlier run.
        Field offset = EventPushTask.class.getDeclaredField("timestampOffset");
        offset.setAccessible(true);
        // Setting the field to null makes the next push read events.timeStampOffset, one hour here
        // (3600000 ms), instead of a value cached by an earlier test.
        offset.set(null, null);
        RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE).edit()
                .putLong("events.timeStampOffset", 3600000L).commit();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(51.5);
        fix.setLongitude(-0.1);
        fix.setAccuracy(25f);
        ResponseFragment page = start("events0000000001", PLUK_NEWS);
        // The fix is simulated after launch, and the wait below makes sure the tracker holds it
        // before the tap, so the tap event carries it.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        assertTrue(Host.runUntil(() -> app.getLocationTracker().getLocation() != null, 5000));

        // submit:0 sends a target and data; the app stores it as an iri event with the page's cid.
        bridge(page, "submit:0", "{\"target\":\"urn:test:tap\",\"data\":{\"k\":\"v\"}}");
        assertTrue(Host.runUntil(() -> stored().contains("iri:urn:test:tap"), 5000));
        // Leaving the page is expected to yield evr:a1b2c3d4e5f60002, which the wait below takes
        // as the sign that the push arrived.
        Host.back();

        assertTrue(Host.runUntil(() -> received("events0000000001").contains("evr:a1b2c3d4e5f60002"), 10000));
        List<String> types = received("events0000000001");
        // Only the first five are compared, because more events may follow after back. The tap
        // sits between the page's svr and evr events.
        assertEquals("[svs:pluk, evs:pluk, svr:a1b2c3d4e5f60002, iri:urn:test:tap, evr:a1b2c3d4e5f60002]",
                types.subList(0, 5).toString());
        // Index 3 is the tap. It holds the page's cid, its data map and the fix with the accuracy
        // as a float.
        Map<String, Object> tap = Host.server().getEvents("events0000000001").get(3);
        assertEquals("a1b2c3d4e5f60002", tap.get("cid"));
        assertEquals("{k=v}", String.valueOf(tap.get("data")));
        assertEquals("{latitude=51.5, longitude=-0.1, accuracy=25.0}", String.valueOf(tap.get("location")));
        // A pushed queue empties. The saved offset must have moved from 3600000 to under a minute,
        // so the push replaced the stored value.
        assertTrue(Host.runUntil(() -> app.getDatabase().loadAll() == null, 5000));
        long saved = app.getTimeStampOffset();
        assertTrue("offset " + saved, saved >= 0 && saved < 60000);
    }

    @Test
    public void failedPushKeepsEventsAndSingleEventsAreAcked() throws Exception {
        ResponseFragment page = start("events0000000002", PLUK_NEWS);
        // Waiting for a stored event first gives the refused push something that must stay on the
        // phone.
        assertTrue(Host.runUntil(() -> stored().contains("svr:a1b2c3d4e5f60002"), 5000));
        // The finally block puts the version back so later pushes in this test and others are
        // taken again.
        Host.server().setMinVersion("9.9");
        try {
            // The server refuses the push: the page hears false and the stored events stay.
            bridge(page, "submit:5", "{\"target\":\"urn:test:one\"}");
            // 5 is the request id from submit:5, and the answer pairs it with false.
            assertTrue(Host.runUntil(() -> "javascript:pluk._n2js([[5,false]])".equals(jsAnswer(page)), 5000));
            // Gives any late push 300 ms to run before checking that nothing left the phone.
            Host.run(300);
            assertTrue(stored().toString(), stored().contains("svr:a1b2c3d4e5f60002"));
            assertTrue(Host.server().getEvents("events0000000002").isEmpty());
            // So does a push of the stored ones alone
            assertNull(new EventPushTask(app).get(5, TimeUnit.SECONDS));
            assertTrue(stored().contains("svr:a1b2c3d4e5f60002"));

            // The refresh message pushes them once the server takes them again.
            Host.server().setMinVersion("1.0");
            // Moves the main looper's clock 121 s ahead so the delayed refresh message runs
            // without waiting in real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
            assertTrue(Host.runUntil(() -> received("events0000000002").contains("svr:a1b2c3d4e5f60002"), 5000));
            assertTrue(Host.runUntil(() -> app.getDatabase().loadAll() == null, 5000));

            bridge(page, "submit:6", "{\"target\":\"urn:test:two\"}");
            assertTrue(Host.runUntil(() -> "javascript:pluk._n2js([[6,true]])".equals(jsAnswer(page)), 5000));
            assertTrue(received("events0000000002").contains("iri:urn:test:two"));
            // The refused single event was not queued, so it never reaches the server, unlike the
            // stored svr event.
            assertFalse(received("events0000000002").contains("iri:urn:test:one"));
        } finally {
            Host.server().setMinVersion("1.0");
        }
    }

    @Test
    public void screenUpdateWaitsForWindowFocus() {
        // A null uri opens the home screen, so there is no page and start returns null.
        start("events0000000003", null);
        assertTrue(Host.runUntil(() -> stored().contains("svs:pluk"), 5000));

        // Without focus, the tab change is only marked in pendingUpdate and nothing is stored.
        main.onWindowFocusChanged(false);
        Host.click("more_action");
        Host.run(300);
        assertEquals("[svs:pluk]", stored().toString());
        assertTrue(app.getViewTracker().pendingUpdate);

        // Getting focus back turns the pending change into two events, evs:pluk then svs:more.
        main.onWindowFocusChanged(true);
        assertTrue(Host.runUntil(() -> stored().size() == 3, 5000));
        assertEquals("[svs:pluk, evs:pluk, svs:more]", stored().toString());
    }

    @Test
    public void upgradeAndReviewPrompts() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE);
        // With the server asking for version 9.9, the search answer brings up the update dialog.
        // The finally block restores 1.0 even if the wait fails.
        Host.server().setMinVersion("9.9");
        try {
            start("events0000000004", null);
            Host.click("search_action");
            Host.type("search", "news");
            Host.click("submit");
            assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000));
        } finally {
            Host.server().setMinVersion("1.0");
        }
        assertTrue(Host.describe(), Host.describe().contains("Update required"));
        // OK closes the app and starts the market intent. No app activity handles that intent, so
        // Host records it as external.
        Host.click("OK");
        assertTrue(Host.runUntil(() -> Host.top() == null, 5000));
        assertEquals(Uri.parse("market://details?id=net.pridano.android"), Host.external().get(0).getData());

        // A store that answers the market intent; 8 pluks with 2 fails is the lowest rate that asks.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        store.nonLocalizedLabel = "Play Store";
        // The package manager now resolves the market intent for promptReview.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(app.buildMarketIntent(), store);
        prefs.edit().putInt("stats.mypluks.max", 3).putInt("stats.pluks", 8).putInt("stats.fails", 2).commit();
        Host.start(null);
        assertTrue(Host.describe(), Host.describe().contains("rate it in Google Play"));
        // Declining sets review.prompted and opens nothing, after which promptReview answers
        // false.
        Host.click("No thanks");
        assertTrue(prefs.getBoolean("review.prompted", false));
        assertTrue(Host.external().isEmpty());
        assertFalse(app.promptReview(Host.top()));

        // The cases traced: 8 pluks with 2 fails asks, 7 with 2 does not. With no fails, 3 pluks
        // ask and 2 do not. mypluks.max 2 blocks a case that asks at 3.
        prefs.edit().putBoolean("review.prompted", false).putInt("stats.pluks", 7).commit();
        assertFalse(app.promptReview(Host.top()));
        prefs.edit().putInt("stats.pluks", 2).putInt("stats.fails", 0).commit();
        assertFalse(app.promptReview(Host.top()));
        prefs.edit().putInt("stats.pluks", 3).putInt("stats.mypluks.max", 2).commit();
        assertFalse(app.promptReview(Host.top()));
        prefs.edit().putInt("stats.mypluks.max", 3).commit();
        assertTrue(app.promptReview(Host.top()));
    }
}
