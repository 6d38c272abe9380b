/*
 * Response wrapping the list of ContentItem search results.
 */
package unnamed;

import java.util.List;

import javax.ws.rs.Encoded;

@Encoded
public class SearchResponse {
	public List<ContentItem> results;
}
