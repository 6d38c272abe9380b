/*
 * Starts server pushes of events, either of everything queued or of one interaction event, from
 * intents built by its two static launch helpers. A full push is started only when no master task
 * is recorded in pusher. A single-event push becomes the master when none is recorded, and
 * otherwise runs as a non-master beside it. Every started task raises pendingCount and gets a
 * StopServiceTask listener, run on the main-thread executor, that is told whether the task is the
 * master.
 */
package net.pridano.android.svc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.util.Map;

import net.pridano.android.PlukApplication;

import unnamed.EventPushTask;
import unnamed.MainThreadExecutor;
import unnamed.PushEvent;
import unnamed.StopServiceTask;
import unnamed.WebUtils;

public class EventPushService extends Service {
    private static final String logTag = PlukApplication.qualify("event");
    
    public static final String ACTION_PUSH_ALL = "net.pridano.android.PUSH_EVENTS";
    public static final String ACTION_PUSH_ITEM = "net.pridano.android.PUSH_SYNC";
    
    public static final void launchPushEvents(Context context) {
        context.startService(new Intent(context, EventPushService.class)
                .setAction(ACTION_PUSH_ALL));
    }
    
    /**
     * Pushes a single interaction event right away instead of queueing it for a full push.
     * @param ref Reference id handed on to the push task
     * @param cid Resource id of the event
     * @param pid Param id of the event
     * @param target Target of the event
     * @param data Additional information specific to this event
     */
    public static final void launchPushSync(Context context,
            int ref, String cid, String pid, String target, Map<String, String> data) {
        // The map travels as a string array from WebUtils.mapToArray and is rebuilt with
        // arrayToMap in onStartCommand. The timestamp is taken here at launch, not when the
        // service handles the intent. The cid argument goes under the "rid" key.
        context.startService(new Intent(context, EventPushService.class)
                .setAction(ACTION_PUSH_ITEM)
                .putExtra("refId", ref)
                .putExtra("timestamp", System.currentTimeMillis())
                .putExtra("rid", cid)
                .putExtra("pid", pid)
                .putExtra("target", target)
                .putExtra("data", WebUtils.mapToArray(data)));
    }
    
    private PlukApplication app;
    
    public EventPushTask pusher;
    public int pendingCount;
    
    @Override
    public void onCreate() {
        app = (PlukApplication) getApplication();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String act = intent.getAction();
        
        if (ACTION_PUSH_ALL.equals(act)) {
            // While a master task is recorded, repeated ACTION_PUSH_ALL intents are dropped rather
            // than starting parallel full pushes.
            if (pusher == null) {
                startPush(new EventPushTask(app), true);
            }
        } else if (ACTION_PUSH_ITEM.equals(act)) {
            Bundle extras = intent.getExtras();
            PushEvent evt = new PushEvent();
            evt.type = "iri";
            evt.timestamp = extras.getLong("timestamp");
            evt.cid = extras.getString("rid");
            evt.pid = extras.getString("pid");
            evt.target = extras.getString("target");
            evt.data = WebUtils.arrayToMap(extras.getStringArray("data"));
            // For example, an item intent arriving with pusher null becomes the master, and
            // ACTION_PUSH_ALL intents are then skipped until pusher is cleared again.
            boolean master = pusher == null;
            startPush(new EventPushTask(app, master, evt, extras.getInt("refId")), master);
        } else {
            Log.w(logTag, "Unsupported intent: " + intent);
        }
        
        // START_NOT_STICKY keeps the system from restarting the service with no intent after it is
        // killed.
        return Service.START_NOT_STICKY;
    }
    
    private void startPush(EventPushTask task, boolean master) {
        // Only the master is kept in pusher; non-master tasks are tracked only through the
        // pendingCount counter.
        if (master)     this.pusher = task;
        this.pendingCount++;
        task.addListener(new StopServiceTask(this, master), MainThreadExecutor.getInstance());
    }
    
    @Override
    public void onDestroy() {
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
