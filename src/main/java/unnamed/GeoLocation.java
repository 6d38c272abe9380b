/*
 * Latitude, longitude and accuracy as doubles, embedded in several request bodies.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class GeoLocation {
	public double latitude;
	public double longitude;
	public double accuracy;
}
