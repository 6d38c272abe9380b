/*
 * One event with type, timestamp, target ids, location, a string map and a nullable boxed
 * sequence.
 */
package unnamed;

import java.util.Map;

import javax.ws.rs.Encoded;

@Encoded
public class PushEvent {
	public String type;
	public long timestamp;
	public String target;
	public String screen;
	public String pid;
	public String cid;
	public GeoLocation location;
	public Map<String, String> data;
	public Long sequence;
}
