/*
 * Tracking body: user id, item id, link, query, client and location.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class TrackRequest {
	public String uid;
	public String id;
	public String link;
	public String query;
	public String client;
	public GeoLocation location;
}
