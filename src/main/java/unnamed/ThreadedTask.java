/*
 * Guava future whose work runs on its own InterruptibleThread through a TaskRunner. Subclasses
 * implement compute and call start once.
 */
package unnamed;

import android.util.Log;

import com.google.common.util.concurrent.AbstractFuture;

import net.pridano.android.PlukApplication;
import net.pridano.android.svc.PlukService.PlukException;

public abstract class ThreadedTask<T> extends AbstractFuture<T> {
	static final String TAG = PlukApplication.qualify("bg");
	protected final Thread thread;

	public ThreadedTask(String name) {
		thread = new InterruptibleThread(new TaskRunner(this), name);
	}

	protected abstract T compute() throws InterruptedException, PlukException;

	protected final void start() {
		thread.start();
	}

	public final boolean cancelTask() {
		return cancel(true);
	}

	/**
	 * Cancelling with interruption leads here. The thread is interrupted, which runs its pushed
	 * handlers, and the canceller then blocks in join until the worker ends. An interrupt during
	 * that wait gives up waiting.
	 */
	@Override
	protected final void interruptTask() {
		try {
			thread.interrupt();
			thread.join();
		} catch (InterruptedException e) {
			Log.w(TAG, "Interrupted while waiting for " + this + ", abandoning process");
		}
	}

	// Reachable from TaskRunner, which completes the future with compute's outcome.
	@Override
	protected boolean set(T value) {
		return super.set(value);
	}

	@Override
	protected boolean setException(Throwable throwable) {
		return super.setException(throwable);
	}

	@Override
	public String toString() {
		return thread.getName();
	}
}
