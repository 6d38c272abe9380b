/*
 * Single executor that posts commands to the main looper's Handler, so they run later on the UI
 * thread in posting order. executeWithCallback uses it so that a future's success or failure
 * callback also runs on that thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
	private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MainThreadExecutor() {
		// nop
	}

	@Override
	public final void execute(Runnable command) {
		handler.post(command);
	}

	public static MainThreadExecutor getInstance() {
		return INSTANCE;
	}

	public static <V> void executeWithCallback(ListenableFuture<V> task, FutureCallback<? super V> callback) {
		Futures.addCallback(task, callback, INSTANCE);
	}

}
