/*
 * Share settings parsed from script JSON, carrying SharingInfo's fields.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
final class ShareOptions extends SharingInfo {
	private ShareOptions() {
		super();
	}
}
