package net.pridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.pridano.android.svc.ContentService;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubhost.HostRunner;
import unnamed.CachedContent;
import unnamed.ContentRecord;
import unnamed.DownloadProgress;
import unnamed.InstanceData;
import unnamed.PushEvent;

/** Content bundles: download and cache, the response page and its JS bridge, the video player. */
@RunWith(HostRunner.class)
public class ContentTest {
    /**
     * Written to preferences in setUp and checked back in the page data and in the pluks the
     * server records.
     */
    private static final String UID = "0123456789abcdef";
    private static final String ID = "a1b2c3d4e5f60001";
    /**
     * Filled by onProgress on the main thread; fetch clears it before each download.
     */
    private final List<DownloadProgress> progress = new ArrayList<>();
    private PlukApplication app;
    private WebView web;
    /**
     * token and url are set by shown from the last loaded page, and every bridge call uses both.
     */
    private String token;
    private String url;

    @Before
    public void setUp() {
        app = (PlukApplication) RuntimeEnvironment.getApplication();
        // commit writes the uid synchronously, so it is stored before any test step reads it.
        app.getSharedPreferences("PlukApplication", Context.MODE_PRIVATE).edit().putString("uid", UID).commit();
        app.getStateStore().register(this);
    }

    @Subscribe
    public void onProgress(DownloadProgress event) {
        progress.add(event);
    }

    @Test
    public void linkDownloadsBundleAndShowsPageWithData() throws Exception {
        Host.start(Uri.parse("pluk://pluk/" + ID + "/?x=1"));
        // A configuration change while the bundle downloads keeps the link for the page
        assertTrue(Host.recreate());
        shown();
        assertEquals("Morning Show", ((TextView) Host.find("title")).getText().toString());
        assertEquals(View.VISIBLE, Host.find("share").getVisibility());
        // The first progress event is 0 percent and the last is 101, the ready value.
        assertEquals(0, progress.get(0).percent);
        assertEquals(101, progress.get(progress.size() - 1).percent);
        // The link's query x=1 is carried over to the page URL inside the bundle's c.01 folder.
        assertTrue(url, url.endsWith("/" + ID + "/c.01/index.html?x=1"));
        String html = loaded().data;
        assertTrue(html.contains("<html class=\"android sd fonts"));
        assertTrue(html.contains("lib: \"file:///android_asset/lib/\"") && html.contains("dpi: \"sd\""));
        Map<?, ?> data = pageData();
        String host = "http://127.0.0.1:" + Host.server().getPort() + "/";
        assertEquals(host, data.get("cdn"));
        assertEquals(UID, ((Map<?, ?>) data.get("user")).get("uid"));
        assertEquals("link:x=1", data.get("data"));
        assertEquals(1, data.get("count"));
        // The server lists each pluk as uid, bundle id and the page's opid, separated by spaces.
        assertTrue(Host.server().getPluks().contains(UID + " " + ID + " " + data.get("opid")));
        // The key is present with a null value because storage is written raw and the page has
        // stored nothing yet.
        assertTrue(data.containsKey("storage") && data.get("storage") == null);
        ContentRecord record = record(ID);
        // The record keeps a max age of 3600000 ms and a fetch time from the last minute.
        assertEquals(3600000, record.cache.maxAge);
        assertTrue(record.cache.mtime > 0 && System.currentTimeMillis() - record.cache.fetched < 60000);
        // Back from a screen put over it, the page shows again
        ((MainActivity) Host.top()).showError();
        Host.run(100);
        Host.back();
        shown();
        assertEquals("Morning Show", ((TextView) Host.find("title")).getText().toString());
        assertTrue(url, url.endsWith("/index.html?x=1"));
    }

    @Test
    public void bridgeAnswersPageCallsAndRefusesOthers() throws Exception {
        open("?x=1");
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/")), browser);
        // Answers come as a JSON array of [id, value] pairs; echo gives back its argument as
        // parsed JSON.
        assertEquals("[[1,{\"a\":[1,2]}]]", call("echo:1", "{\"a\":[1,2]}"));
        assertEquals("[[2,true]]", call("checkUrlSupported:2", "http://www.example.com/"));
        assertEquals("[[3,false]]", call("checkUrlSupported:3", "nosuch://x"));
        assertEquals("[[4,true]]", call("openUrl:4", "http://www.example.com/"));
        assertTrue(Host.runUntil(() -> Host.external().size() == 1, 3000));
        assertEquals("http://www.example.com/", Host.external().get(0).getDataString());
        assertEquals("[[5,true]]", call("openUrl:5", "http://127.0.0.1:" + Host.server().getPort() + "/rest/x"));
        // Call id 0 asks for no answer, so the result string is null and call returns "null".
        assertEquals("null", call("consoleLog:0", "hello"));
        assertEquals("[[6,true]]", call("consoleLogNotWorking:6", ""));
        // An unknown method is not refused; it answers null under its id.
        assertEquals("[[7,null]]", call("nosuch:7", ""));
        assertEquals("[[8,true]]", call("store:8", "{\"clicks\":3}"));
        // The stored JSON reaches the content record later, so the test polls for up to 5 s.
        assertTrue(Host.runUntil(() -> "{\"clicks\":3}".equals(record(ID).storage), 5000));
        // An opened link is queued as an interaction of the page, unless it is an API URL
        assertTrue(Host.runUntil(() -> queued().contains("http://www.example.com/"), 5000));
        assertFalse(queued().contains("http://127.0.0.1:" + Host.server().getPort() + "/rest/x"));
        // Refused: another token, another origin; a plain prompt is left to the WebView
        assertEquals("refused", prompt(url, ":js2n:0000:echo:1", "1"));
        assertEquals("refused", prompt("http://www.example.com/", token + "echo:1", "1"));
        assertEquals("default", prompt(url, "Your name?", ""));
        // Links off the bundle open outside, geolocation only for files, no custom views
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/more"));
        assertTrue(Host.runUntil(() -> Host.external().size() == 3, 3000));
        assertEquals("http://www.example.com/more", Host.external().get(2).getDataString());
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        List<String> allowed = new ArrayList<>();
        chrome.onGeolocationPermissionsShowPrompt("file://", (origin, allow, retain) -> allowed.add(origin + allow));
        chrome.onGeolocationPermissionsShowPrompt("http://www.example.com/", (o, allow, retain) -> allowed.add(o + allow));
        assertEquals("[file://true, http://www.example.com/false]", allowed.toString());
        // A custom view is turned down at once by calling its hide callback.
        chrome.onShowCustomView(new View(app), () -> allowed.add("hidden"));
        assertEquals("hidden", allowed.get(2));
        // The stored value comes back with the next load, a return to the same page
        Host.open(Uri.parse("pluk://return/" + ID + "/?answer=yes"));
        assertTrue(url, loaded().baseUrl.endsWith("/index.html?answer=yes"));
        // storage comes back as an object because it is inserted raw, holding the clicks value 3
        // stored above.
        assertEquals(3, ((Map<?, ?>) pageData().get("storage")).get("clicks"));
        assertEquals("return", pageData().get("src"));
    }

    @Test
    public void alertVideoAndShareOneAtATime() throws Exception {
        open("");
        // An alert with an id has no answer yet, so call returns "null"; the answer comes later
        // through pluk._n2js.
        assertEquals("null", call("alert:1", "{\"title\":\"Quiz\",\"message\":\"Sure?\",\"cancelable\":true}"));
        // A second alert while the first is open answers null at once, so only one dialog shows.
        assertEquals("[[2,null]]", call("alert:2", "{\"title\":\"Again\"}"));
        Host.click("Cancel");
        assertEquals("javascript:pluk._n2js([[1,false]])", shadowOf(web).getLastLoadedUrl());
        assertEquals("[[3,true]]", call("playVideo:3", "http://127.0.0.1:1/none.mp4"));
        assertTrue(Host.runUntil(() -> Host.top() instanceof VideoPlayerActivity, 3000));
        Host.back();
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 3000));
        assertEquals("null", call("alert:4", "{\"title\":\"After video\",\"confirm\":\"Yes\"}"));
        Host.click("Yes");
        assertEquals("javascript:pluk._n2js([[4,true]])", shadowOf(web).getLastLoadedUrl());
        // The id-5 answer is not checked; only the error path of the player matters here.
        call("playVideo:5", "http://127.0.0.1:1/broken.mp4");
        assertTrue(Host.runUntil(() -> Host.top() instanceof VideoPlayerActivity, 3000));
        VideoView video = (VideoView) Host.top().findViewById(R.id.video);
        // The error listener is called directly with MEDIA_ERROR_UNKNOWN to bring up the player's
        // error message.
        shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals("This video cannot be played.", ((TextView) Host.find("message")).getText().toString());
        Host.click("OK");
        assertTrue(Host.runUntil(() -> Host.top() instanceof MainActivity, 3000));
        // The failed video is reported to the server with viewed=fail, the one left with back with
        // viewed=0.
        assertTrue(Host.runUntil(() -> event("http://127.0.0.1:1/broken.mp4", "{viewed=fail}"), 5000));
        assertTrue(event("http://127.0.0.1:1/none.mp4", "{viewed=0}"));
        assertEquals("null", call("share:6", "{\"link\":\"http://www.example.com/s\",\"title\":\"T\",\"body\":\"B\"}"));
        // While the share dialog is open, playVideo answers null, the same one-at-a-time rule as
        // for alerts.
        assertEquals("[[7,null]]", call("playVideo:7", "http://127.0.0.1:1/none.mp4"));
        Host.click("Share");
        assertEquals("javascript:pluk._n2js([[6,true]])", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void keptBundleRevalidatesFallsBackAndFailuresAreRemoved() {
        assertEquals(101, fetch(ID, () -> ContentService.startDownload(app, ID)));
        ContentRecord record = record(ID);
        long mtime = record.cache.mtime;
        // An outdated copy asks with If-Modified-Since; the 304 keeps the content and renews the times
        record.cache.fetched = 0;
        assertEquals(101, fetch(ID, () -> ContentService.startDownload(app, ID)));
        assertTrue(record.cache.fetched > 0);
        assertEquals(mtime, record.cache.mtime);
        // version stays 1 because the 304 brought no new content.
        assertEquals(1, record.version);
        record.cache.fetched = 0;
        // With the server down, the kept bundle still ends at 101 and fetched stays 0, while a
        // bundle never fetched fails with -2 and leaves no record and no folder.
        Host.server().setUnavailable(true);
        try {
            assertEquals(101, fetch(ID, () -> ContentService.startDownload(app, ID)));
            assertEquals(0, record.cache.fetched);
            assertTrue(app.getContentManager().getBundle(ID).getIndexFile().isFile());
            String other = "a1b2c3d4e5f60002";
            assertEquals(-2, fetch(other, () -> ContentService.startDownload(app, other)));
            assertNull(app.getContentManager().getBundle(other));
            assertFalse(new File(app.getDir("content", Context.MODE_PRIVATE), other).exists());
        } finally {
            Host.server().setUnavailable(false);
        }
        String unknown = "zzzzzzzzzzzzzzzz";
        // An id the server does not know ends at -1 and no bundle is kept.
        assertEquals(-1, fetch(unknown, () -> ContentService.startDownloadWithTracking(app, unknown, 1, "news")));
        assertNull(app.getContentManager().getBundle(unknown));
        InstanceData pluk = new InstanceData();
        pluk.instance = "0000000000pluked";
        pluk.data = "tone:440";
        // A download with a pluk adds the instance and its data to the record and raises
        // stats.pluks to 1.
        assertEquals(101, fetch(ID, () -> ContentService.startDownloadWithPluk(app, ID, pluk)));
        assertEquals("[0000000000pluked]", record.pluks.toString());
        assertEquals("tone:440", record.data);
        assertEquals(1, app.getPreferences().getInt("stats.pluks", 0));
    }

    private void open(String query) {
        Host.start(Uri.parse("pluk://pluk/" + ID + "/" + query));
        shown();
    }

    /** Waits for the response page and takes its WebView, bridge token and URL. */
    private void shown() {
        // Ready means the content WebView exists and has been loaded with data; the download may
        // take up to 15 s.
        assertTrue(Host.runUntil(() -> Host.find("content") != null
                && shadowOf((WebView) Host.find("content")).getLastLoadDataWithBaseURL() != null, 15000));
        web = (WebView) Host.find("content");
        String html = loaded().data;
        // 9 is the length of "_glue":" with both quotes, so the token runs from there to the next
        // quote.
        int glue = html.indexOf("\"_glue\":\"") + 9;
        token = html.substring(glue, html.indexOf('"', glue));
        // The WebView reports the page's file URL in its canonical form
        url = loaded().baseUrl.replaceFirst("^file:/+", "file:///");
    }

    private ShadowWebView.LoadDataWithBaseURL loaded() {
        return shadowOf(web).getLastLoadDataWithBaseURL();
    }

    private Map<?, ?> pageData() throws Exception {
        String html = loaded().data;
        // The page data is parsed from the first {"_glue" to the end of the HTML.
        return new ObjectMapper().readValue(html.substring(html.indexOf("{\"_glue\"")), Map.class);
    }

    /** A bridge call as pluk.call makes it: the answer, "null" when none is given now. */
    private String call(String nameAndId, String args) {
        // A bridge message is the token followed by method:id, with the arguments passed as the
        // prompt's default value.
        return prompt(url, token + nameAndId, args);
    }

    private String prompt(String pageUrl, String message, String args) {
        JsPromptResult result = new JsPromptResult(r -> { });
        boolean handled = shadowOf(web).getWebChromeClient().onJsPrompt(web, pageUrl, message, args, result);
        // Running the looper for 200 ms lets answers posted to the main thread arrive before the
        // result is read.
        Host.run(200);
        // An unhandled prompt maps to "default", a cancelled one to "refused", otherwise to the
        // answer string, "null" when there is none.
        return !handled ? "default" : !result.getResult() ? "refused" : String.valueOf(result.getStringResult());
    }

    /** The targets of the page's events waiting on the phone. */
    private List<String> queued() {
        List<String> targets = new ArrayList<>();
        List<PushEvent> events = app.getDatabase().loadAll();
        // loadAll may answer null, which counts as no queued events.
        for (PushEvent event : events != null ? events : new ArrayList<PushEvent>()) {
            if (ID.equals(event.cid)) {
                targets.add(event.target);
            }
        }
        return targets;
    }

    /** Whether the server got the page's interaction event with that target and data. */
    private boolean event(String target, String data) {
        for (Map<String, Object> event : Host.server().getEvents(UID)) {
            if (target.equals(event.get("target")) && ID.equals(event.get("cid"))
                    && data.equals(String.valueOf(event.get("data")))) {
                return true;
            }
        }
        return false;
    }

    private ContentRecord record(String id) {
        return CachedContent.getRecord(app.getContentManager().getBundle(id));
    }

    /** Starts a download and answers how it ended: 101 ready, -1 or -2 failed. */
    private int fetch(String id, Runnable start) {
        progress.clear();
        start.run();
        // The wait ends when the last event shows ready (above 100) or failed (below 0); after a
        // timeout, fetch returns whatever the last event shows.
        Host.runUntil(() -> !progress.isEmpty() && (last(id) > 100 || last(id) < 0), 15000);
        return last(id);
    }

    private int last(String id) {
        DownloadProgress event = progress.isEmpty() ? null : progress.get(progress.size() - 1);
        // An event for another id counts as 0, still running, so fetch keeps waiting for the id it
        // asked for.
        return event != null && event.id.equals(id) ? event.percent : 0;
    }
}
