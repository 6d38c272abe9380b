/*
 * Search body carrying a user id, query text, client and location.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class SearchRequest {
	public String uid;
	public String query;
	public String client;
	public GeoLocation location;
}
