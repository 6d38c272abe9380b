/*
 * Thread whose interrupt also runs cleanup handlers registered by code running on that thread. A
 * static map keys each thread to a stack of handlers. push and pop, called on the running thread,
 * must be paired, and a thread's entry is removed once its stack empties. The handlers run on the
 * thread that calls interrupt, not on the interrupted one.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ThreadFactory;

public final class InterruptibleThread extends Thread {
	private static ConcurrentMap<Thread, LinkedList<Runnable>> pendingRunnables = new ConcurrentHashMap<Thread, LinkedList<Runnable>>();
	public static ThreadFactory threadFactory = new InterruptibleThreadFactory();

	public static void push(Runnable runnable) {
		if (runnable == null) {
			throw new IllegalArgumentException();
		}
		Thread thread = Thread.currentThread();
		LinkedList<Runnable> pending = pendingRunnables.get(thread);
		if (pending == null) {
			pending = new LinkedList<Runnable>();
			pendingRunnables.put(thread, pending);
		}
		pending.addFirst(runnable);
	}

	public static void pop() {
		Thread thread = Thread.currentThread();
		LinkedList<Runnable> pending = pendingRunnables.get(thread);
		if (pending == null) {
			throw new IllegalStateException();
		}
		pending.removeFirst();
		if (pending.isEmpty()) {
			pendingRunnables.remove(thread);
		}
	}

	public InterruptibleThread() {
		super();
	}

	public InterruptibleThread(Runnable runnable, String threadName) {
		super(runnable, threadName);
	}

	public InterruptibleThread(Runnable runnable) {
		super(runnable);
	}

	/**
	 * Interrupts the thread and then runs the handlers that were pushed on
	 * this thread, most recent first.
	 */
	@Override
	public final void interrupt() {
		super.interrupt();
		// Only handlers pushed while this thread was current are found, since the map is keyed by
		// thread.
		List<Runnable> pending = pendingRunnables.get(this);
		if (pending != null) {
			for (Runnable runnable : pending) {
				runnable.run();
			}
		}
	}

}
