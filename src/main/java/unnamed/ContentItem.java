/*
 * Item with id, title, description and a validity window as longs.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class ContentItem {
	public String id;
	public String title;
	public String description;
	public long validFrom;
	public long validUntil;
}
