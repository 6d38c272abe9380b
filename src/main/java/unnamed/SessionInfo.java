/*
 * Holds a session string and a parameters string.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class SessionInfo {
	public String session;
	public String parameters;
}
