/*
 * Receives a result through onResult; ResultDelivery passes in the finished task itself.
 */
package unnamed;

public interface TaskCallback<B> extends BusRegistrant {
	public void onResult(B result);
}
