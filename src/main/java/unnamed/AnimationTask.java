package unnamed;

import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * Steps an AnimationDrawable's frames while running, scheduling each step through the drawable's
 * callback for the shown frame's duration, and calls onTick on every step.
 */
public abstract class AnimationTask implements Runnable {
    private final Drawable.Callback callback;
    private final AnimationDrawable drawable;
    private boolean running;
    private int frame;

    public AnimationTask(Drawable.Callback callback, AnimationDrawable drawable) {
        this.callback = callback;
        this.drawable = drawable;
    }

    public final void start() {
        if (!running) {
            running = true;
            schedule();
        }
    }

    public final void stop() {
        if (running) {
            running = false;
            callback.unscheduleDrawable(drawable, this);
        }
    }

    @Override
    public final void run() {
        if (!running) {
            return;
        }
        frame = (frame + 1) % drawable.getNumberOfFrames();
        drawable.selectDrawable(frame);
        onTick();
        // onTick may have stopped the animation
        if (running) {
            schedule();
        }
    }

    private void schedule() {
        callback.scheduleDrawable(drawable, this, SystemClock.uptimeMillis() + drawable.getDuration(frame));
    }

    protected abstract void onTick();
}
