/*
 * Groups PushEvents with a timestamp, a timestamp offset, a user id and a client.
 */
package unnamed;

import java.util.List;

import javax.ws.rs.Encoded;

@Encoded
public final class PushEventBatch {
	public long timestamp;
	public long timestampOffset;
	public String uid;
	public String client;
	public List<PushEvent> events;
}
