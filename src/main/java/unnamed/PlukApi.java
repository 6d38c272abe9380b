/*
 * REST interface for the rest/pluk/v1 path, declaring no methods itself.
 */
package unnamed;

import javax.ws.rs.Path;

@Path("rest/pluk/v1")
public interface PlukApi extends BusRegistrant {

}
