/*
 * Body holding only a user id string in uid.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class UserId {
	public String uid;
}
