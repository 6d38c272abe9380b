/*
 * Queues analytics events (screen start and end, resource view and end, and interactions) by
 * packing them into ACTION_SUBMIT intents. The static helpers run on the caller's thread and stamp
 * the time and the current location at call time, so delay in the queue does not shift them. The
 * IntentService handles the intents one at a time on its worker thread, rebuilds each as a
 * PushEvent and stores it in the application database. Storing an "evr" event also starts a full
 * push through EventPushService.
 */
package net.pridano.android.svc;

import android.app.IntentService;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

import net.pridano.android.PlukApplication;

import unnamed.EventStore;
import unnamed.GeoLocation;
import unnamed.PushEvent;
import unnamed.WebUtils;

/**
 * Service for queuing up events for submission.
 */
public class EventQueueService extends IntentService {
    private static final String logTag = PlukApplication.qualify("event");
    
    public static final String ACTION_SUBMIT = "net.pridano.android.SUBMIT_EVENT";
    
    public static void submitScreenStart(PlukApplication app, String screenName) {
        // Type "svs" is paired with "evs" in submitScreenEnd; both carry only the screen name, so
        // rid, pid and target read back as null.
        Intent i = attachLocation(app, new Intent(app, EventQueueService.class))
                .setAction(ACTION_SUBMIT)
                .putExtra("timestamp", System.currentTimeMillis())
                .putExtra("type", "svs")
                .putExtra("screen", screenName);
        app.startService(i);
    }
    
    public static void submitScreenEnd(PlukApplication app, String screenName) {
        Intent i = attachLocation(app, new Intent(app, EventQueueService.class))
                .setAction(ACTION_SUBMIT)
                .putExtra("timestamp", System.currentTimeMillis())
                .putExtra("type", "evs")
                .putExtra("screen", screenName);
        app.startService(i);
    }
    
    /**
     * The resource events carry rid and pid under these keys, which onHandleIntent reads into the
     * cid and pid fields.
     */
    public static void submitResourceView(PlukApplication app, String rid, String pid) {
        Intent i = attachLocation(app, new Intent(app, EventQueueService.class))
                .setAction(ACTION_SUBMIT)
                .putExtra("timestamp", System.currentTimeMillis())
                .putExtra("type", "svr")
                .putExtra("rid", rid)
                .putExtra("pid", pid);
        app.startService(i);
    }
    
    /**
     * "evr" is the one type that onHandleIntent follows with a full push.
     */
    public static void submitResourceEnd(PlukApplication app, String rid, String pid) {
        Intent i = attachLocation(app, new Intent(app, EventQueueService.class))
                .setAction(ACTION_SUBMIT)
                .putExtra("timestamp", System.currentTimeMillis())
                .putExtra("type", "evr")
                .putExtra("rid", rid)
                .putExtra("pid", pid);
        app.startService(i);
    }
    
    /**
     * Submits an interaction event stamped with the current time.
     */
    public static final void submitEvent(PlukApplication app,
            String cid, String pid, String target, Map<String, String> data) {
        // A null occurrence makes submitInteraction stamp the current time.
        submitInteraction(app, null, cid, pid, target, data);
    }
    
    public static final void submitInteraction(PlukApplication app, Long occurrence,
            String cid, String pid, String target, Map<String, String> data) {
        // For example, occurrence 1000L gives timestamp 1000, while null gives
        // System.currentTimeMillis(). Type "iri" matches the single-event push in
        // EventPushService.
        Intent i = attachLocation(app, new Intent(app, EventQueueService.class))
                .setAction(ACTION_SUBMIT)
                .putExtra("timestamp", occurrence != null ? occurrence.longValue() : System.currentTimeMillis())
                .putExtra("type", "iri")
                .putExtra("rid", cid)
                .putExtra("pid", pid)
                .putExtra("target", target)
                .putExtra("data", WebUtils.mapToArray(data));
        app.startService(i);
    }
    
    /**
     * Location is optional: coordinates are added only when the tracker has a fix, and accuracy
     * only when the fix reports one.
     */
    private static Intent attachLocation(PlukApplication app, Intent i) {
        Location loc = app.getLocationTracker().getLocation();
        if (loc != null) {
            i.putExtra("loc.latitude", loc.getLatitude());
            i.putExtra("loc.longitude", loc.getLongitude());
            if (loc.hasAccuracy())
                i.putExtra("loc.accuracy", (double) loc.getAccuracy());
        }
        return i;
    }
    
    private PlukApplication app;
    /**
     * Set in onCreate from app.getDatabase(), and used only on the worker thread.
     */
    private EventStore submitter;
    
    public EventQueueService() {
        // The name labels the IntentService worker thread.
        super("event-queue-service");
    }
    
    @Override
    public void onCreate() {
        // IntentService.onCreate sets up the worker thread, so it must run before onHandleIntent
        // can be reached.
        super.onCreate();
        app = (PlukApplication) getApplication();
        submitter = app.getDatabase();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        final String act = intent.getAction();
        final Bundle extras = intent.getExtras();
        
        if (ACTION_SUBMIT.equals(act)) {
            PushEvent e = new PushEvent();
            e.type = extras.getString("type");
            e.timestamp = extras.getLong("timestamp");
            // A location object is built only when both coordinates are present. Without
            // "loc.accuracy", loc.accuracy keeps its default.
            if (extras.containsKey("loc.latitude") && extras.containsKey("loc.longitude")) {
                GeoLocation loc = e.location = new GeoLocation();
                loc.latitude = extras.getDouble("loc.latitude");
                loc.longitude = extras.getDouble("loc.longitude");
                if (extras.containsKey("loc.accuracy"))
                    loc.accuracy = extras.getDouble("loc.accuracy");
            }
            // Keys a given type never sets come back null; a screen event, for example, is stored
            // with null cid, pid and target.
            e.screen = extras.getString("screen");
            e.cid = extras.getString("rid");
            e.pid = extras.getString("pid");
            e.target = extras.getString("target");
            e.data = WebUtils.arrayToMap(extras.getStringArray("data"));
            submitter.store(e);
            
            // The push is launched after store, so the ending event is already in the store when
            // the push begins.
            if ("evr".equals(e.type))
                EventPushService.launchPushEvents(app);
        } else {
            Log.w(logTag, "Unsupported intent: " + intent);
        }
        
    }
}
