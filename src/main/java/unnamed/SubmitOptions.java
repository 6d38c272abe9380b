/*
 * Holds the target and the string data of a script submit call.
 */
package unnamed;

import java.util.Map;

import javax.ws.rs.Encoded;

@Encoded
final class SubmitOptions {
	public String target;
	public Map<String, String> data;

	private SubmitOptions() {
		super();
	}
}
