/*
 * Registration body: phone, name, email, push token, client and location.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class RegisterRequest {
	public String phone;
	public String name;
	public String email;
	public String pushToken;
	public String client;
	public GeoLocation location;
}
