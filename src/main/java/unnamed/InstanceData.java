/*
 * Pairs an instance string with a data string; MatchedData and PlainData extend it.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class InstanceData {
	public String instance;
	public String data;
}
