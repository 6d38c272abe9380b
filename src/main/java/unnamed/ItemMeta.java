/*
 * Extends content item metadata with a screen title and sharing details.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class ItemMeta extends ContentItem {

    public String screenTitle;
    public SharingInfo sharing;

}
