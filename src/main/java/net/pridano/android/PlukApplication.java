/*
 * Holds the process-wide services and settings that the app's screens share, creating most of them
 * on first use and keeping them in fields. Shared preferences back several counters: audio-mode
 * quirk votes, pluk and fail stats that gate a review prompt, and a timestamp offset. The first
 * preference read in a process drops the stored quirk when the firmware has changed. Device
 * details are gathered once into a "key=value; " string; it becomes the HTTP user agent and yields
 * the density suffix used in content zip and image paths. A deep link saved by setPendingUri is
 * later consumed by handleNavigation, which routes it to a tab or content screen of MainActivity.
 */
package net.pridano.android;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.pridano.android.svc.ContentManager;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import unnamed.BitmapCache;
import unnamed.FinishOnClickListener;
import unnamed.ReviewPromptListener;
import unnamed.AudioMode;
import unnamed.CachedContent;
import unnamed.EventStore;
import unnamed.LocationTracker;
import unnamed.SharingInfo;
import unnamed.PlukApi;
import unnamed.ClientRequest;
import unnamed.SessionInfo;
import unnamed.PushEventsApi;
import unnamed.PushEventBatch;
import unnamed.TimeSync;
import unnamed.RegisterApi;
import unnamed.RegisterRequest;
import unnamed.UserId;
import unnamed.SearchApi;
import unnamed.SearchRequest;
import unnamed.SearchResponse;
import unnamed.TrackApi;
import unnamed.TrackRequest;
import unnamed.PlainData;
import unnamed.WebUtils;

import unnamed.SocialClient;
import unnamed.BitmapCacheBuilder;
import unnamed.ApiContext;
import unnamed.ApiChannel;
import unnamed.ClientContext;
import unnamed.ViewTracker;
import unnamed.LegacyHttpClient;
import unnamed.StateStore;
import unnamed.JsonMapper;

/**
 * Acts as both ApiContext and ClientContext, so the channels built below with `this` get their
 * hosts, HTTP client, JSON mapper and device details from this object's getters. Only
 * getHttpClient and getObjectMapper are synchronized.
 */
public final class PlukApplication
    extends Application
    implements ApiContext, ClientContext
{
    /**
     * A shared zero-length array for callers that need an empty String[] without allocating one.
     */
    public static final String[] EMPTY_STRINGS = new String[0];

    /**
     * Used with matches(), so the whole path must be a slash, exactly 16 digits or lowercase
     * letters, and a closing slash. "/0123456789abcdef/" matches, but a path without the trailing
     * slash or with uppercase letters does not.
     */
    private static Pattern PLUK_PATH_PATTERN = Pattern.compile("/([0-9a-z]{16})/");

    private final StateStore stateStore = new StateStore();
    private final SocialClient facebookHelper = new SocialClient("YOUR_FACEBOOK_APP_ID");
    private final ViewTracker viewTracker = new ViewTracker(this);

    private LocationTracker locationTracker;
    private ContentManager contentManager;
    private EventStore database;
    private SharedPreferences preferences;
    private String userAgent, deviceInfo, densitySuffix;
    private JsonMapper objectMapper;
    private HttpClient httpClient;
    private BitmapCache<String, Bitmap> bitmapCache;
    private SharingInfo shareInfo;
    /**
     * Holds one value per Class key; stash fills it and unstash empties it entry by entry.
     */
    private Map<Class<?>, Object> stashes = new HashMap<Class<?>, Object>();
    private PackageInfo packageInfo;
    /**
     * Holds at most one deep link until handleNavigation takes it; a newer setPendingUri replaces
     * an older link that was not yet handled.
     */
    private Uri pendingUri;

    /**
     * Each channel is created while the application object is constructed, before onCreate runs,
     * and pairs an API class with the type its response is read as.
     */
    private final ApiChannel<RegisterRequest, UserId> registerChannel =
        ApiChannel.create(this, RegisterApi.class, UserId.class);

    private final ApiChannel<SearchRequest, SearchResponse> searchChannel =
        ApiChannel.create(this, SearchApi.class, SearchResponse.class);

    private final ApiChannel<TrackRequest, PlainData> trackChannel =
        ApiChannel.create(this, TrackApi.class, PlainData.class);

    private final ApiChannel<ClientRequest, SessionInfo> plukChannel =
        ApiChannel.create(this, PlukApi.class, SessionInfo.class);

    private final ApiChannel<PushEventBatch, TimeSync> pushEventsChannel =
        ApiChannel.create(this, PushEventsApi.class, TimeSync.class);

    public static String qualify(String name) {
        // For example, qualify("state") gives "net.pridano.state".
        return "net.pridano." + name;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Built once per process; getLocationTracker returns null if called before onCreate has
        // run.
        locationTracker = new LocationTracker(this);
    }

    @Override
    public void onTerminate() {
        // The event store is only created on demand by getDatabase, so it may never have been
        // opened.
        if (database != null) {
            database.close();
        }
        super.onTerminate();
    }

    public void setPendingUri(Uri uri) {
        pendingUri = uri;
    }

    /**
     * Returns true when the link was routed to the activity. Returns false when nothing was
     * pending, the scheme is not "pluk", or the host or path is not recognised.
     */
    public boolean handleNavigation(MainActivity activity) {
        boolean handled = false;
        if (pendingUri != null) {
            Uri uri = pendingUri;
            // The field is cleared before dispatch, so a link is acted on once even if routing
            // fails or this method is called again.
            pendingUri = null;
            if ("pluk".equals(uri.getScheme())) {
                String host = uri.getHost();
                if ("home".equals(host)) {
                    activity.selectTab(R.id.pluk_action, uri);
                    handled = true;
                } else
                if ("list".equals(host)) {
                    activity.selectTab(R.id.mypluks_action, uri);
                    handled = true;
                } else
                if ("search".equals(host)) {
                    activity.selectTab(R.id.search_action, uri);
                    handled = true;
                } else {
                    if ("pluk".equals(host) && uri.getPath() != null) {
                        Matcher match = PLUK_PATH_PATTERN.matcher(uri.getPath());
                        if (match.matches()) {
                            activity.showPlukFragment(match.group(1), uri);
                            return true;
                        }
                    }
                    if ("return".equals(host) && uri.getPath() != null) {
                        Matcher match = PLUK_PATH_PATTERN.matcher(uri.getPath());
                        CachedContent content;
                        // A return link is handled only when the content manager already knows the
                        // bundle for that id; the activity then receives the bundle's own id.
                        if (match.matches()
                                && ((content = getContentManager().getBundle(match.group(1))) != null))
                        {
                            activity.handleReturn(content.getId(), uri);
                            return true;
                        }
                    }
                    // Any pluk-scheme link that falls through ends here and is reported as
                    // unhandled. This includes a pluk or return link with no path or an unmatched
                    // id.
                    Log.w("net.pridano", "Unhandled URL: " + uri);
                }
            }
        }
        return handled;
    }

    public StateStore getStateStore() { return stateStore; }
    public ViewTracker getViewTracker() { return viewTracker; }
    public LocationTracker getLocationTracker() { return locationTracker; }

    // --- Persistence

    @Override
    public SharedPreferences getPreferences() {
        // Loaded on the first call and then kept. The firmware check therefore runs once per
        // process, comparing Build.FINGERPRINT with the stored value. On a change only the quirk
        // mode name is removed; readAudioMode then yields DEFAULT whatever score is left behind.
        SharedPreferences prefs = preferences;
        if (prefs == null) {
            prefs = preferences = getSharedPreferences("PlukApplication", MODE_PRIVATE);
            String fingerprint = Build.FINGERPRINT;
            if (!prefs.getString("quirks.build", "").equals(fingerprint)) {
                Log.d("net.pridano", "Firmware has changed, clearing quirks");
                prefs.edit().putString("quirks.build", fingerprint).remove("quirks.audiomode")
                    .commit();
            }
        }
        return prefs;
    }

    public String getUid() {
        // Null when no id has been stored under "uid".
        return getPreferences().getString("uid", null);
    }

    private AudioMode readAudioMode() {
        AudioMode mode;
        try {
            // A missing or unrecognised stored name makes valueOf throw, and is then treated as
            // DEFAULT.
            mode =
                AudioMode.valueOf(getPreferences().getString("quirks.audiomode", ""));
        } catch (IllegalArgumentException e) {
            mode = AudioMode.DEFAULT;
        }
        return mode;
    }

    public AudioMode getAudioMode() {
        // The stored mode is trusted only once its score reaches 3 or more. Below that, DEFAULT is
        // reported even if a mode name is stored.
        return getPreferences().getInt("quirks.audiomode.score", 0) >= 3 ?
                readAudioMode() : AudioMode.DEFAULT;
    }

    /**
     * Keeps a vote count for the audio quirk. A DEFAULT report takes a vote from the stored mode,
     * a different non-default mode replaces it with score 1, and the same mode adds a vote. Scores
     * outside 0..6 are never written, so the stored score stays in that range. From MIC=6, another
     * MIC computes 7 and nothing changes; from score 0, a DEFAULT computes -1 and nothing changes.
     */
    public void setAudioMode(AudioMode mode) {
        if (mode == null) {
            throw new IllegalArgumentException();
        }
        SharedPreferences prefs = getPreferences();
        AudioMode lastMode = readAudioMode();
        int score = prefs.getInt("quirks.audiomode.score", 0);
        if (mode == AudioMode.DEFAULT) {
            score -= 1;
            mode = lastMode;
        } else if (mode != lastMode) {
            // One contrary report is enough to reset. For example, MIC=5 followed by HALFRATE
            // stores HALFRATE=1, and getAudioMode returns DEFAULT until two more HALFRATE reports
            // bring the score to 3.
            score = 1;
        } else {
            score += 1;
            mode = lastMode;
        }
        if (score >= 0 && score <= 6) {
            Log.d("net.pridano", "Updating audio mode quirk: " + mode + "=" + score);
            prefs.edit().putString("quirks.audiomode", mode.name())
                .putInt("quirks.audiomode.score", score).commit();
        }
    }

    /**
     * The offset applied to event timestamps; it is 0 until setTimeStampOffset stores a value.
     */
    public long getTimeStampOffset() {
        return getPreferences().getLong("events.timeStampOffset", 0L);
    }

    public void setTimeStampOffset(long offset) {
        getPreferences().edit().putLong("events.timeStampOffset", offset).commit();
    }

    /**
     * Counts one more pluk and keeps the largest mypluks value seen; promptReview reads both.
     */
    public void recordPluk(int mypluks) {
        SharedPreferences prefs = getPreferences();
        int pluks = prefs.getInt("stats.pluks", 0) + 1;
        int mymax = Math.max(prefs.getInt("stats.mypluks.max", 0), mypluks);
        prefs.edit().putInt("stats.pluks", pluks).putInt("stats.mypluks.max", mymax).commit();
    }

    public void recordFail() {
        SharedPreferences prefs = getPreferences();
        int fails = prefs.getInt("stats.fails", 0) + 1;
        prefs.edit().putInt("stats.fails", fails).commit();
    }

    /**
     * Shows the review dialog only when all of these hold: not yet flagged as prompted, the
     * largest mypluks count reached 3, at least 3 pluks were recorded, and pluks make up at least
     * 80% of pluks plus fails. Returns true only when the dialog was shown.
     */
    public boolean promptReview(Activity activity) {
        final int MIN_MYPLUKS = 3, MIN_COUNT = 3;
        final double MIN_RATE = 0.80;

        SharedPreferences prefs = getPreferences();
        if (!prefs.getBoolean("review.prompted", false)
                && prefs.getInt("stats.mypluks.max", 0) >= MIN_MYPLUKS)
        {
            int pluks = prefs.getInt("stats.pluks", 0);
            int fails = prefs.getInt("stats.fails", 0);

            // Because pluks is at least 3 here, the divisor is never zero. For example, 4 pluks
            // and 1 fail give 0.8, which passes; 4 pluks and 2 fails give about 0.67, and no
            // dialog is shown.
            if (pluks >= MIN_COUNT &&
                !((double) pluks / (fails + pluks) < MIN_RATE))
            {
                Intent intent = buildMarketIntent();
                PackageManager pm = activity.getPackageManager();
                ResolveInfo target = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // When no app can open the market link, no dialog is shown and false is returned.
                if (target == null) {
                    Log.w("net.pridano", "Unable to resolve market intent");
                } else {
                    boolean googlePlay;
                    // The resolved app's label picks the message. A label containing "play" uses
                    // the first of the two messages. A label containing "market", or any label on
                    // a platform older than Froyo, uses the second. Any other label uses the
                    // first.
                    String label = target.loadLabel(pm).toString().toLowerCase();
                    if (label.contains("play")) {
                        googlePlay = true;
                    } else
                    if (label.contains("market") || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        googlePlay = false;
                    } else {
                        googlePlay = true;
                    }
                    Log.i("net.pridano", "Prompting for market review"
                            + " (" + (googlePlay ? "google play" : "market") + ")");
                    // One listener, holding the market intent, serves the positive button, the
                    // negative button and cancellation.
                    ReviewPromptListener listener =
                        new ReviewPromptListener(this, activity, intent);
                    new AlertDialog.Builder(activity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(R.string.prompt_review_title)
                        .setMessage(googlePlay ?
                                R.string.prompt_review_google_play :
                                R.string.prompt_review_android_market)
                        .setPositiveButton(R.string.prompt_review_ok, listener)
                        .setNegativeButton(R.string.prompt_review_cancel, listener)
                        .setOnCancelListener(listener)
                        .show();
                    return true;
                }
            }
        }
        return false;
    }

    public void promptUpgrade(Activity activity) {
        Log.i("net.pridano", "Forcing upgrade");
        // One listener handles confirm, cancel and dismissal alike.
        FinishOnClickListener listener = new FinishOnClickListener(this, activity);
        new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.force_upgrade_title)
            .setMessage(R.string.force_upgrade_text)
            .setPositiveButton(R.string.alert_confirm, listener)
            .setNegativeButton(R.string.alert_cancel, listener)
            .setOnCancelListener(listener)
            .show();
    }

    public static void showGenericError(Activity activity, int status) {
        // Status -2 shows the download error text; every other status shows the connection error
        // text.
        Toast.makeText(activity,
                status == -2 ?
                        R.string.generic_error_download :
                        R.string.generic_error_connection,
                Toast.LENGTH_LONG).show();
    }

    // --- System bits

    public Intent buildMarketIntent() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets this intent be started from a context that is not an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(
                Uri.parse("market://details?id=" + getPackageName()));
        return intent;
    }

    public ContentManager getContentManager() {
        // Created on the first call and shared by every later caller, including handleNavigation.
        if (contentManager == null) {
            contentManager = new ContentManager(this);
        }
        return contentManager;
    }

    public EventStore getDatabase() {
        if (database == null) {
            database = new EventStore(this);
        }
        return database;
    }

    /**
     * Cached after the first lookup. The app's own package is expected to exist, so
     * NameNotFoundException is wrapped in an unchecked exception.
     */
    private PackageInfo loadPackageInfo() {
        PackageInfo info = packageInfo;
        if (info == null) {
            try {
                packageInfo = info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Unable to find application package", e);
            }
        }
        return info;
    }

    public String getAppAgent() {
        if (userAgent == null) {
            PackageInfo info = loadPackageInfo();
            // For example, version 1.2 gives "android/1.2", and a package with no version name
            // gives "android/snapshot".
            userAgent = "android/" + (info.versionName != null ? info.versionName : "snapshot");
        }
        return userAgent;
    }

    @Override
    public String getVersionName() {
        String vName = loadPackageInfo().versionName;
        // Falls back to "(snapshot)" with parentheses, unlike getAppAgent, which uses "snapshot".
        return vName != null ? vName : "(snapshot)";
    }

    @Override
    public String getRelease() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public Configuration getConfiguration() {
        return getResources().getConfiguration();
    }

    /**
     * Built once per process and reused afterwards, so later changes such as a new audio quirk are
     * not reflected until the process restarts. It also sets densitySuffix as a side effect.
     */
    private String buildDeviceInfo() {
        if (deviceInfo == null) {
            Configuration config = getResources().getConfiguration();
            int sizeClass = config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            int longClass = config.screenLayout & Configuration.SCREENLAYOUT_LONG_MASK;
            Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            boolean portrait;
            int rotation = display.getOrientation();
            // Width and height are swapped in landscape so they are always reported in portrait
            // order. For example, a display of 800x480 at ROTATION_90 is reported as 480x800.
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                portrait = true;
            } else {
                portrait = false;
            }
            int width =
                    portrait ? display.getWidth() : display.getHeight();
            int height =
                    portrait ? display.getHeight() : display.getWidth();
            // This feeds "q=", which becomes h for HALFRATE or m for MIC. It is empty for DEFAULT,
            // including when the score is below the threshold of 3.
            AudioMode quirk = getAudioMode();
            // NB: does not contain mutables i.e., device clock, signal strength, etc.
            deviceInfo = "app=" + getAppAgent()
                    + "; os=" + sanitize(Build.VERSION.RELEASE)
                    + "; sdk=" + Build.VERSION.SDK_INT
                    + "; pr=" + sanitize(Build.PRODUCT)
                    + "; kb=" + (config.keyboard == Configuration.KEYBOARD_NOKEYS ? "no"
                            : config.keyboard == Configuration.KEYBOARD_QWERTY ? "full"
                            : config.keyboard == Configuration.KEYBOARD_12KEY ? "12"
                            : "?")
                    + "; ts=" + (config.touchscreen == Configuration.TOUCHSCREEN_NOTOUCH ? "no"
                            : config.touchscreen == Configuration.TOUCHSCREEN_STYLUS ? "st"
                            : config.touchscreen == Configuration.TOUCHSCREEN_FINGER ? "mt"
                            : "?")
                    + "; scr=" + (sizeClass == Configuration.SCREENLAYOUT_SIZE_SMALL ? "s"
                            : sizeClass == Configuration.SCREENLAYOUT_SIZE_NORMAL ? "n"
                            : sizeClass == Configuration.SCREENLAYOUT_SIZE_LARGE ? "l"
                            : sizeClass == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "x"
                            : "?")
                            + (longClass == Configuration.SCREENLAYOUT_LONG_YES ? "l"
                            : longClass == Configuration.SCREENLAYOUT_LONG_NO ? "n"
                            : "?")
                            + (metrics.densityDpi == DisplayMetrics.DENSITY_LOW ? "l"
                            : metrics.densityDpi == DisplayMetrics.DENSITY_MEDIUM ? "m"
                            : metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? "h"
                            : metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ? "x"
                            : "?") +
                            "/" + width + "x" + height
                    + "; mcc=" + config.mcc
                    + "; mnc=" + config.mnc
                    + "; q=" + (
                              quirk == AudioMode.HALFRATE ? "h"
                            : quirk == AudioMode.MIC ? "m"
                            : "")
                    ;
            // Maps screen density to the suffix used in content paths; medium and any unlisted
            // density fall back to "sd".
            densitySuffix =
                      metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? "hd"
                    : metrics.densityDpi == DisplayMetrics.DENSITY_XHIGH ? "xd"
                    : metrics.densityDpi == DisplayMetrics.DENSITY_LOW ? "ld"
                    : "sd";
            Log.i("net.pridano", deviceInfo);
        }
        return deviceInfo;
    }

    private static String sanitize(String value) {
        // Keeps values from breaking the "key=value; " layout; for example, "4.0 beta;x" becomes
        // "4.0_betax".
        return value.replace(";", "").replace(" ", "_");
    }

    @Override
    public String getDensitySuffix() {
        if (densitySuffix == null) {
            // the suffix is computed as a side effect of building the device info
            buildDeviceInfo();
        }
        return densitySuffix;
    }

    @Override
    public String loadApiDocs() {
        try {
            // Reads the asset with buffered access; an IOException is rethrown as a
            // RuntimeException that names the file.
            return WebUtils.readStream(getAssets().open("pluk-api.html", AssetManager.ACCESS_BUFFER));
        } catch (IOException e) {
            throw new RuntimeException("Failed to load pluk-api.html", e);
        }
    }

    // --- URI/Http bits

    public String getZipPath(String id) {
        // For example, id "abc" on a high-density screen gives "/content/abc-hd.zip".
        String path = id + "-" + getDensitySuffix() + ".zip";
        path = "/content/" + path;
        return path;
    }

    /**
     * Builds the content path of an image for the given density suffix.
     */
    private static String imagePath(String path, String suffix) {
        return "/content/" + path + "-" + suffix + ".img";
    }

    public String getImageUrl(String path) {
        // Uses this device's density suffix, so the same path yields different URLs on different
        // screens.
        return cdnHost.toURI() + imagePath(path, getDensitySuffix());
    }

    public static String toCdnKey(String path) {
        // Always uses the "xd" variant, whatever the device; for example, toCdnKey("abc") gives
        // "cdn:/content/abc-xd.img".
        return "cdn:" + imagePath(path, "xd");
    }

    public static String resolveCdnUrl(String url) {
        if (url.startsWith("cdn:")) {
            // Drops the 4-character "cdn:" prefix and puts the CDN host's URI in its place, so
            // "cdn:/content/abc-xd.img" becomes that URI followed by "/content/abc-xd.img". Other
            // URLs are returned unchanged.
            url = cdnHost.toURI() + url.substring(4);
        }
        return url;
    }

    public static boolean isCdnUrl(String apiOrCdnUri) {
        return apiOrCdnUri.startsWith("cdn:")
                || apiOrCdnUri.startsWith(cdnHost.toURI() + "/");
    }

    public static boolean isApiUrl(String cdnOrApiUri) {
        return cdnOrApiUri.startsWith(apiHost.toURI() + "/");
    }

    public SharingInfo getShareInfo() {
        // Built once from string resources; later calls return the same object.
        SharingInfo info = shareInfo;
        if (info == null) {
            Resources res = getResources();
            shareInfo = info = new SharingInfo();
            info.title = res.getString(R.string.share_app_title);
            info.body = res.getString(R.string.share_app_body);
            info.link = res.getString(R.string.share_app_link);
            info.image = res.getString(R.string.share_app_image);
        }
        return info;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    @Override
    public synchronized HttpClient getHttpClient() {
        HttpClient client = httpClient;
        if (client == null) {
            // The device info string doubles as the user agent, so it is built before the client
            // exists and also sets the density suffix.
            String userAgent = buildDeviceInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                client = httpClient =
                        AndroidHttpClient.newInstance(userAgent, this);
            } else {
                client = httpClient =
                        LegacyHttpClient.newInstance(userAgent);
            }
            HttpParams params = client.getParams();
            // Allows 8000 ms both for connecting and for waiting on socket data.
            HttpConnectionParams.setConnectionTimeout(params, 8000);
            HttpConnectionParams.setSoTimeout(params, 8000);
        }
        return client;
    }

    @Override
    public synchronized JsonMapper getObjectMapper() {
        JsonMapper mapper = objectMapper;
        if (mapper == null) {
            objectMapper = mapper = new JsonMapper();
            // Unknown JSON properties make deserialization fail rather than being ignored, and
            // null fields are left out when writing.
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, true);
            mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
        }
        return mapper;
    }

    public BitmapCache<String, Bitmap> getBitmapCache() {
        BitmapCache<String, Bitmap> cache = bitmapCache;
        // Built on the first call using the builder's key and value setup, then kept for the life
        // of the process.
        if (bitmapCache == null) {
            bitmapCache = cache =
                BitmapCacheBuilder.newBuilder().configureKeys().configureValues().build();
        }
        return cache;
    }

    @Override public HttpHost getApiHost() { return apiHost; }
    @Override public HttpHost getCdnHost() { return cdnHost; }
    public SocialClient getFacebookHelper() { return facebookHelper; }

    // --- Test build bits

    // The hosts come from a setting, so a run can point them at a server on this machine.
    private static HttpHost apiHost = new HttpHost(System.getProperty("net.pridano.api.host", "arn.vendor.example"),
            Integer.getInteger("net.pridano.api.port", -1));
    /**
     * The port comes from an Integer system property. With the default of -1, HttpHost leaves the
     * port out of toURI, so the scheme's default port applies.
     */
    private static HttpHost cdnHost = new HttpHost(System.getProperty("net.pridano.cdn.host", "cdn.vendor.example"),
            Integer.getInteger("net.pridano.cdn.port", -1));
    static {
        new HttpHost("cdn-bucket.vendor.example");
        new HttpHost("arn.test.vendor.example");
        new HttpHost("cdn.test.vendor.example");
        new HttpHost("cdn-test-bucket.vendor.example");
    }

    public static File getCacheRoot() {
        return null;
    }

    public static File getFilesRoot() {
        return null;
    }

    public static File getTempRoot() {
        return null;
    }

    public static boolean isTestBuild() {
        return false;
    }

    /** Release builds prepare the connection for a content download here; this build needs nothing. */
    public static void prepareDownload() {
    }

    /** Release builds prepare each CDN request here; this build needs nothing. */
    public static void prepareRequest() {
    }

    // --- Activity support bits

    public <T> void stash(Class<T> id, T value) {
        // Null keys and values are rejected, so a null from unstash means nothing was stashed for
        // that class.
        if (id == null || value == null) {
            throw new IllegalArgumentException();
        }
        if (stashes.containsKey(id)) {
            // A second stash for the same class replaces the first, with only a warning.
            Log.w("net.pridano", "Overwriting existing stash for " + id.getSimpleName());
        }
        stashes.put(id, value);
    }

    public <T> T unstash(Class<T> id) {
        if (id == null) {
            throw new IllegalArgumentException();
        }
        // The entry is removed, so each stashed value is handed out once; a missing entry casts
        // null to null.
        T value = id.cast(stashes.remove(id));
        return value;
    }

    // --- Web api channels

    public ApiChannel<RegisterRequest, UserId> getRegisterChannel() { return registerChannel; }
    public ApiChannel<SearchRequest, SearchResponse> getSearchChannel() { return searchChannel; }
    public ApiChannel<TrackRequest, PlainData> getTrackChannel() { return trackChannel; }
    public ApiChannel<ClientRequest, SessionInfo> getPlukChannel() { return plukChannel; }
    public ApiChannel<PushEventBatch, TimeSync> getPushEventsChannel() { return pushEventsChannel; }
}
