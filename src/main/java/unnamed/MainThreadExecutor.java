package unnamed;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
	private static final MainThreadExecutor INSTANCE = new MainThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());

	private MainThreadExecutor() {
		// nop
	}

	@Override
	public final void execute(Runnable command) {
		// Always posts, so the command runs later, even when called from the main thread.
		handler.post(command);
	}

	public static MainThreadExecutor getInstance() {
		return INSTANCE;
	}

	public static <V> void executeWithCallback(gd<V> task, ga<? super V> callback) {
		gb.a(task, callback, INSTANCE);
	}

}
