/*
 * Runs a BackgroundThreadTask's compute and stores either its value or the thrown exception as the
 * result pair. It then queues a ResultDelivery on the task, so delivery follows the stored result.
 */
package unnamed;

import android.util.Pair;

import net.pridano.android.util.BackgroundThreadTask;

public final class BackgroundTaskRunner implements Runnable {
	final BackgroundThreadTask task;

	public BackgroundTaskRunner(BackgroundThreadTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		try {
			BackgroundThreadTask.setResult(this.task, Pair.create(this.task.compute(), null));
		} catch (Exception e) {
			BackgroundThreadTask.setResult(this.task, Pair.create(null, e));
		}
		this.task.queueCallback(new ResultDelivery(this));
	}

}
