/*
 * InstanceData with no added fields, distinct only by its type.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public class PlainData extends InstanceData {
}
