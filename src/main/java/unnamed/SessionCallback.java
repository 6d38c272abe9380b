/*
 * Handles the end of a session future for the service. Results and failures reach the state store
 * only in the PLUKING state, and the worker is stopped afterwards.
 */
package unnamed;

import android.util.Log;

import com.google.common.util.concurrent.FutureCallback;

import java.util.concurrent.CancellationException;

import net.pridano.android.svc.PlukService;

public final class SessionCallback implements FutureCallback<MatchedData> {

    private PlukService service;

    public SessionCallback(PlukService service) {
        this.service = service;
    }

    @Override
    public final void onSuccess(MatchedData data) {
        if (PlukService.getStateOf(this.service) == ServiceState.PLUKING) {
            // A null result while pluking restarts the worker instead of stopping it, so
            // stopWorker is skipped.
            if (data == null) {
                Log.w(PlukService.getLogTag(), "Pre-listening timed out after pluk start, restarting session");
                PlukService.detachWorker(this.service);
                this.service.startWorker(true);
                return;
            }

            StateStore stateStore = PlukService.getApp(this.service).getStateStore();
            stateStore.post(data);
        }

        this.service.stopWorker();
    }

    @Override
    public final void onFailure(Throwable throwable) {
        if (PlukService.getStateOf(this.service) == ServiceState.PLUKING) {
            StateStore stateStore = PlukService.getApp(this.service).getStateStore();
            stateStore.post(new FailureEvent(throwable));
        } else if (!(throwable instanceof CancellationException)) {
            // Outside PLUKING, failures are only logged, and cancellations are dropped without a
            // log entry.
            Log.w(PlukService.getLogTag(), "Ignoring PlukSession failure while " + PlukService.getStateOf(this.service), throwable);
        }

        this.service.stopWorker();
    }

}
