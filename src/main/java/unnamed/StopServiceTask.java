/*
 * Counts down the service's pending work: it optionally clears the pusher, decrements
 * pendingCount, and stops the service once the count reaches zero or below.
 */
package unnamed;

import net.pridano.android.svc.EventPushService;

public final class StopServiceTask implements Runnable {

    private EventPushService service;
    private boolean clearPusher;

    public StopServiceTask(EventPushService service, boolean clearPusher) {
        this.service = service;
        this.clearPusher = clearPusher;
    }

    @Override
    public final void run() {
        if (this.clearPusher) {
            this.service.pusher = null;
        }

        --this.service.pendingCount;
        if (this.service.pendingCount <= 0) {
            this.service.stopSelf();
        }
    }

}
