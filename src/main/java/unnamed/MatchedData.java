/*
 * Adds a match string to the instance and data fields of InstanceData.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class MatchedData extends InstanceData {
	public String match;
}
