/*
 * Runs compute() on a dedicated InterruptibleThread that startTask starts. setResult stores the
 * outcome as a pair of value and exception, which getResult later returns or rethrows. cancel
 * works once under the object's lock: it detaches the callback, marks the task cancelled and
 * interrupts the thread. isCancelled reads that flag under the same lock.
 */
package net.pridano.android.util;

import android.util.Pair;

import unnamed.Attachable;
import unnamed.BackgroundTaskRunner;
import unnamed.InterruptibleThread;
import unnamed.TaskCallback;

/**
 * A cancellable task that runs in the background.
 */
public abstract class BackgroundThreadTask<O, B extends BackgroundThreadTask<O, B>>
extends Attachable<TaskCallback<? super B>, B> {
    public static Pair setResult(BackgroundThreadTask task, Pair result) {
        task.result = result;
        return result;
    }
    
    public abstract O compute() throws Exception;
    
    // In a dedicated thread so that it can be interrupted
    private final Thread thread;
    private Pair<O, Exception> result;
    private boolean cancelled = false;
    
    public BackgroundThreadTask(TaskCallback<? super B> callback) {
        super(callback);
        Runnable r = new BackgroundTaskRunner(this);
        this.thread = new InterruptibleThread(r);
    }
    
    @SuppressWarnings("unchecked")
    public final B startTask() {
        // A Thread can be started only once, so a second startTask throws
        // IllegalThreadStateException.
        thread.start();
        return (B) this;
    }
    
    /**
     * Throws IllegalStateException until a result has been stored. A stored exception is rethrown,
     * and the value is returned only when the exception is null.
     */
    public final O getResult() throws Exception {
        if (result == null)
            throw new IllegalStateException();
        if (result.second != null)
            throw result.second;
        return result.first;
    }
    
    public final void cancel() {
        synchronized (this) {
            // The flag turns repeated cancels into no-ops, so the thread is interrupted once at
            // most.
            if (!cancelled) {
                detachIfAttached();
                cancelled = true;
                thread.interrupt();
            }
        }
    }
    
    protected final synchronized boolean isCancelled() {
        return cancelled;
    }
}
