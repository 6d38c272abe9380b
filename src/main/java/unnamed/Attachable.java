/*
 * Base for background work that holds at most one callback and buffers result deliveries while
 * none is attached. The constructor installs the first callback. detach drops it, and attach
 * installs a new one and replays every queued delivery to it at once, in queue order, on the
 * calling thread. Controller and queue changes all happen under the instance monitor.
 */
package unnamed;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Executor;

import net.pridano.android.PlukApplication;

public abstract class Attachable<C extends BusRegistrant, B extends Attachable<C, B>> {
	protected static final String TAG = PlukApplication.qualify("bg");
	private static final Executor NO_OP_EXECUTOR = new NoOpExecutor();
	CallbackExecutor controller;
	Queue<ResultDelivery> pendingCallbacks = new LinkedList<>();

	public Attachable(C callback) {
		if (callback == null) {
			throw new IllegalArgumentException();
		}
		this.controller = new CallbackExecutor(this, callback);
	}

	public final synchronized void attach(C callback) {
		if (callback == null) {
			throw new IllegalArgumentException();
		}
		if (this.controller != null) {
			throw new IllegalStateException();
		}
		this.controller = new CallbackExecutor(this, callback);
		// Hand over everything that was queued while detached
		while (true) {
			final ResultDelivery operation = this.pendingCallbacks.poll();
			if (operation == null) {
				return;
			}
			operation.deliver(callback);
		}
	}

	public synchronized void detach() {
		if (this.controller == null) {
			throw new IllegalStateException();
		}
		this.controller = null;
	}

	protected final synchronized void detachIfAttached() {
		if (this.controller != null) {
			detach();
		}
	}

	/**
	 * A delivery is always queued first. When a callback is attached, the controller's
	 * deliverPending is called; otherwise the delivery waits here for the next attach.
	 */
	protected final synchronized void queueCallback(ResultDelivery operation) {
		if (operation == null) {
			throw new IllegalArgumentException();
		}
		pendingCallbacks.add(operation);
		if (this.controller != null) {
			this.controller.deliverPending();
		}
	}

	/**
	 * The unchecked cast holds only when a subclass passes itself as B.
	 */
	protected final B self() {
		@SuppressWarnings("unchecked")
		B self = (B) this;
		return self;
	}

	/**
	 * While detached, commands given to the returned executor are dropped by the no-op executor.
	 */
	protected final synchronized Executor getExecutor() {
		return this.controller != null ? this.controller : NO_OP_EXECUTOR;
	}

	@Override
	public String toString() {
		return String.format("%s#%08x", this.getClass().getSimpleName(), System.identityHashCode(this));
	}

}
