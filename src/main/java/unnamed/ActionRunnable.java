/*
 * Adapts an ActionTarget to Runnable by calling its runAction on whichever thread runs it.
 */
package unnamed;

final class ActionRunnable implements Runnable {
	private ActionTarget target;

	ActionRunnable(ActionTarget target) {
		this.target = target;
	}

	@Override
	public final void run() {
		this.target.runAction();
	}

}
