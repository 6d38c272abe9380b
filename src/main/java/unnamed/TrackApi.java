/*
 * REST interface for rest/trackPluk/v1, declaring no methods of its own.
 */
package unnamed;

import javax.ws.rs.Path;

@Path("rest/trackPluk/v1")
public interface TrackApi extends BusRegistrant {
}
