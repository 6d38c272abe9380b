/*
 * Runs at most one PlukWorker, in either listening or pluking mode, and publishes the resulting
 * ServiceState on the application's state store. ACTION_START asks for listening and
 * ACTION_START_PENDING for pluking. stopService leads through onDestroy to stopWorker, which
 * returns the state to IDLE. setState posts only real changes, and produceState hands the current
 * state to new subscribers. Whenever the state is IDLE after setState, the service calls stopSelf.
 * Static accessors expose the state, the app and the log tag, and let callers clear the worker
 * reference.
 */
package net.pridano.android.svc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.squareup.otto.Produce;

import net.pridano.android.PlukApplication;

import unnamed.MainThreadExecutor;
import unnamed.PlukWorker;
import unnamed.ServiceState;
import unnamed.SessionCallback;

public class PlukService extends Service {
    private static final String logTag = PlukApplication.qualify("core");
    
    public static ServiceState getStateOf(PlukService svc) {
        return svc.state;
    }
    
    public static PlukApplication getApp(PlukService svc) {
        return svc.app;
    }
    
    public static String getLogTag() {
        return logTag;
    }
    
    /**
     * Clears the reference without calling stop on the worker, and always returns null.
     */
    public static PlukWorker detachWorker(PlukService svc) {
        svc.worker = null;
        return null;
    }
    
    public static final String ACTION_START = "net.pridano.android.START_LISTENING";
    public static final String ACTION_START_PENDING = "net.pridano.android.START_PLUK";
    
    public static void startListening(Context c) {
        c.startService(new Intent(c, PlukService.class)
            .setAction(ACTION_START));
    }
    
    public static void startPluking(Context c) {
        c.startService(new Intent(c, PlukService.class)
            .setAction(ACTION_START_PENDING));
    }
    
    public static void stopPlukService(Context c) {
        c.stopService(new Intent(c, PlukService.class));
    }
    
    private PlukApplication app;
    private PlukWorker worker;
    /**
     * Starts IDLE, so an unsupported first intent stops the service at once.
     */
    private ServiceState state = ServiceState.IDLE;
    
    /**
     * Marked for Otto's producer mechanism, so the current state is handed to new subscribers on
     * the state store.
     */
    @Produce
    public ServiceState produceState() {
        return state;
    }
    
    @Override
    public void onCreate() {
        app = (PlukApplication) getApplication();
        
        // Registration makes produceState available on the store; onDestroy unregisters the
        // service again.
        app.getStateStore().register(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String act = intent.getAction();
        
        if (ACTION_START.equals(act)) {
            startWorker(false);
        } else if (ACTION_START_PENDING.equals(act)) {
            startWorker(true);
        } else {
            Log.w(logTag, "Unsupported intent: " + intent);
            // Re-setting the current state posts nothing, but when it is IDLE the service stops
            // itself. A fresh service given an unknown action therefore ends at once.
            setState(state);
        }
        
        return Service.START_NOT_STICKY;
    }
    
    @Override
    public void onDestroy() {
        stopWorker();
        
        app.getStateStore().unregister(this);
    }
    
    public final void startWorker(boolean protect) {
        // Only one worker exists. A later protected start switches the existing worker to pluking
        // instead of creating another; an unprotected one leaves a pluking worker pluking.
        if (worker == null) {
            worker = new PlukWorker(app, protect);
            // The worker is handed to the main-thread executor together with a SessionCallback
            // that holds this service.
            MainThreadExecutor.executeWithCallback(worker, new SessionCallback(this));
        } else if (protect) {
            worker.startPluking();
        }
        // For example, PLUKING followed by ACTION_START stays PLUKING, and LISTENING followed by
        // ACTION_START_PENDING becomes PLUKING.
        setState(protect || state == ServiceState.PLUKING ? ServiceState.PLUKING : ServiceState.LISTENING);
    }
    
    public final void stopWorker() {
        if (worker != null) {
            worker.stop();
            // Clearing the reference lets a later startWorker create a fresh worker.
            worker = null;
        }
        setState(ServiceState.IDLE);
    }
    
    private void setState(ServiceState state) {
        // Posting only on change keeps subscribers from seeing duplicate states; the IDLE check
        // below still runs either way.
        if (this.state != state) {
            Log.d(logTag, "PlukService is now " + state);
            this.state = state;
            app.getStateStore().post(state);
        }
        if (this.state == ServiceState.IDLE)
            stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @SuppressWarnings("serial")
    public static final class PlukException extends Exception {
        public PlukException(String detail) {
            super(detail);
        }
        public PlukException(String detail, Throwable root) {
            super(detail, root);
        }
    }
}
