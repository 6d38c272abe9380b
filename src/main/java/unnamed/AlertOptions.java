/*
 * Holds the alert dialog settings that handleBridgeCall reads from a script's JSON arguments.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
final class AlertOptions {
	public String confirm;
	public String cancel;
	public String type;
	public String title;
	public String message;
	public boolean cancelable;

	private AlertOptions() {
		super();
	}
}
