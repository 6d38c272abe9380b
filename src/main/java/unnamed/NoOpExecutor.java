/*
 * Executor that discards every command; Attachable hands it out while detached.
 */
package unnamed;

import java.util.concurrent.Executor;

final class NoOpExecutor implements Executor {
	@Override
	public final void execute(Runnable command) {
		// nop
	}

}
