/*
 * Holds three cache timestamps, each -1 until it is set.
 */
package unnamed;

import javax.ws.rs.Encoded;

@Encoded
public final class CacheTimes {

    public long mtime = -1L;
    public long fetched = -1L;
    public long maxAge = -1L;

    public CacheTimes() {
    }

}
