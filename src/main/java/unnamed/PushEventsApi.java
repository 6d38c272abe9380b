/*
 * REST interface for the rest/pushEvents/v1 path, declaring no methods.
 */
package unnamed;

import javax.ws.rs.Path;

@Path("rest/pushEvents/v1")
public interface PushEventsApi {
}
