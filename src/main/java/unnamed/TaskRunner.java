/*
 * Worker body for ThreadedTask that completes the future with compute's value or exception. It
 * logs a warning if neither is accepted and the task was not cancelled.
 */
package unnamed;

import android.util.Log;

final class TaskRunner implements Runnable {
	private ThreadedTask task;

	TaskRunner(ThreadedTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			if (task.set(task.compute())) {
				return;
			}
		} catch (Exception e) {
			if (task.setException(e)) {
				return;
			}
		}
		if (!task.isCancelled()) {
			Log.w(ThreadedTask.TAG, task + " stopped in unknown state");
		}
	}

}
