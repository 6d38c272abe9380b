/*
 * Holds the link, title, body and image used for sharing.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class SharingInfo {

    public String link;
    public String title;
    public String body;
    public String image;

}
