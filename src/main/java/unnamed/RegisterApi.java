/*
 * REST interface for rest/register/v1, extending BusRegistrant and declaring no methods.
 */
package unnamed;

import javax.ws.rs.Path;

@Path("rest/register/v1")
public interface RegisterApi extends BusRegistrant {
}
