package unnamed;

public final class ResultDelivery {
	private BackgroundTaskRunner runner;

	ResultDelivery(BackgroundTaskRunner runner) {
		this.runner = runner;
	}

	/**
	 * The callback must be a TaskCallback, or the cast throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public final void deliver(Object callback) {
		((TaskCallback<Attachable<?, ?>>) callback).onResult(this.runner.task.self());
	}

}
