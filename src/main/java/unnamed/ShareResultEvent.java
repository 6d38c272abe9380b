/*
 * Bus event reporting whether the share with requestId succeeded.
 */
package unnamed;

public final class ShareResultEvent {
	public final boolean success;
	public final int requestId;

	public ShareResultEvent(int requestId, boolean success) {
		this.requestId = requestId;
		this.success = success;
	}
}
