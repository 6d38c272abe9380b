/*
 * ThreadFactory that creates InterruptibleThreads, so interrupt runs the handlers pushed on them.
 */
package unnamed;

import java.util.concurrent.ThreadFactory;

final class InterruptibleThreadFactory implements ThreadFactory {
	@Override
	public final Thread newThread(Runnable runnable) {
		return new InterruptibleThread(runnable);
	}

}
