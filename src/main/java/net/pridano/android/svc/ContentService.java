/*
 * Runs content operations off the main thread as an IntentService. The static start methods pack
 * an action string and extras into an Intent, and onHandleIntent unpacks them and calls the
 * matching ContentManager method. Requests are handled one at a time in arrival order on the
 * service's worker thread. Loading local bundles posts a ContentList on the application's
 * StateStore instead of returning anything.
 */
package net.pridano.android.svc;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.List;

import net.pridano.android.PlukApplication;

import unnamed.CachedContent;
import unnamed.ViewReporter;
import unnamed.ContentList;
import unnamed.StateStore;
import unnamed.InstanceData;

public final class ContentService extends IntentService {
    private static final String logTag = PlukApplication.qualify("cs");

    private StateStore eventBus;
    private ContentManager contentManager;

    public ContentService() {
        super("content-service");
    }

    public static void startLoadLocal(Context context) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.LOAD_LOCAL"));
    }

    /**
     * Type 1 sends data as a search query and type 2 as a link; data must be non-null exactly when
     * type is positive, as fetchBundle checks.
     */
    public static void startDownloadWithTracking(Context context, String id, int type, String data) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.DOWNLOAD_RESPONSE")
                .putExtra("response", id)
                .putExtra("tracking.type", type)
                .putExtra("tracking.data", data));
    }

    /**
     * Leaves out both tracking extras, so onHandleIntent reads type 0 and a null value, which
     * passes fetchBundle's checks.
     */
    public static void startDownload(Context context, String id) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.DOWNLOAD_RESPONSE")
                .putExtra("response", id));
    }

    /**
     * Sends the pluk as two string extras; onHandleIntent rebuilds it only when "pluk.id" is
     * non-null.
     */
    public static void startDownloadWithPluk(Context context, String id, InstanceData pluk) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.DOWNLOAD_RESPONSE")
                .putExtra("response", id)
                .putExtra("pluk.id", pluk.instance)
                .putExtra("pluk.data", pluk.data));
    }

    public static void startStoreData(Context context, String id, String data) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.STORE_DATA")
                .putExtra("response", id)
                .putExtra("data", data));
    }

    public static void startDeleteBundle(Context context, String id) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.DELETE_RESPONSE")
                .putExtra("response", id));
    }

    public static void startDeleteGarbage(Context context) {
        context.startService(
            new Intent(context, ContentService.class)
                .setAction("net.pridano.android.DELETE_GARBAGE"));
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        PlukApplication app = (PlukApplication) getApplication();
        // Both come from the application object, so every instance of the service shares the same
        // manager and its bundle map.
        this.eventBus = app.getStateStore();
        this.contentManager = app.getContentManager();
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // This method is run in a single thread

        final String action = intent.getAction();
        // getExtras returns null for an intent without extras; only the branches for actions that
        // carry extras read it.
        final Bundle extras = intent.getExtras();

        if ("net.pridano.android.LOAD_LOCAL".equals(action)) {
            List<? extends CachedContent> content =
                    contentManager.getBundles();
            eventBus.post(
                    new ContentList(content));
        } else if ("net.pridano.android.DOWNLOAD_RESPONSE".equals(action)) {
            final String id = extras.getString("response");
            final String trackingValue = extras.getString("tracking.data");
            final int trackingType = extras.getInt("tracking.type");
            InstanceData pluk = null;
            if (extras.getString("pluk.id") != null) {
                pluk = new InstanceData();
                pluk.instance = extras.getString("pluk.id");
                pluk.data = extras.getString("pluk.data");
            }

            // A new ViewReporter per request sends progress and outcome for this id.
            contentManager.fetchBundle(id, pluk, trackingType, trackingValue, new ViewReporter(this, id));
        } else if ("net.pridano.android.STORE_DATA".equals(action)) {
            contentManager.storeResponseData(
                    extras.getString("response"), extras.getString("data"));
        } else if ("net.pridano.android.DELETE_RESPONSE".equals(action)) {
            contentManager.deleteBundle(
                    extras.getString("response"));
        } else if ("net.pridano.android.DELETE_GARBAGE".equals(action)) {
            contentManager.deleteGarbage();
        } else {
            Log.w(logTag, "Unsupported intent: " + intent);
        }
    }

    /**
     * Static accessor for the StateStore taken in onCreate; it is null before onCreate has run.
     */
    public static StateStore getEventBus(
            ContentService service) {
        return service.eventBus;
    }
}
