/*
 * Request body carrying a user id, client string and location.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class ClientRequest {
	public String uid;
	public String client;
	public GeoLocation location;
}
