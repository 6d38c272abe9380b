/*
 * REST interface for rest/search/v1, extending BusRegistrant with no methods of its own.
 */
package unnamed;

import javax.ws.rs.Path;

@Path("rest/search/v1")
public interface SearchApi extends BusRegistrant {
}
