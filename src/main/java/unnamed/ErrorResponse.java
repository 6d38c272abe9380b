/*
 * Response body with an error string and a list of details.
 */
package unnamed;

import java.util.List;

import javax.ws.rs.Encoded;

@Encoded
public class ErrorResponse {
	public String error;
	public List<String> errorDetails;
}
