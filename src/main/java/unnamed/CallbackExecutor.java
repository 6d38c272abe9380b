package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Ties an Attachable to one callback. Work and deliveries run on the main thread, and only while
 * this is still the Attachable's controller, so nothing reaches a callback after it detached.
 */
final class CallbackExecutor implements Executor {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Attachable<?, ?> owner;
    private final Object callback;

    CallbackExecutor(Attachable<?, ?> owner, Object callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public void execute(final Runnable command) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (isAttached()) {
                    command.run();
                }
            }
        });
    }

    /** Hands everything queued on the owner to the callback, on the main thread. */
    void deliverPending() {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                ResultDelivery delivery;
                while ((delivery = next()) != null) {
                    delivery.deliver(callback);
                }
            }
        });
    }

    private boolean isAttached() {
        synchronized (owner) {
            return owner.controller == this;
        }
    }

    private ResultDelivery next() {
        synchronized (owner) {
            return owner.controller == this ? owner.pendingCallbacks.poll() : null;
        }
    }
}
