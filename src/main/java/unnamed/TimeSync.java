/*
 * Carries a single timestampOffset value as a long.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class TimeSync {
	public long timestampOffset;
}
