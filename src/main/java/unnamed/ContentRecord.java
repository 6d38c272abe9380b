/*
 * Persisted state of one cached item: version, added time, cache times, metadata, pluks, storage
 * and data.
 */
package unnamed;

import java.util.List;

import javax.ws.rs.Encoded;

@Encoded
public final class ContentRecord {

    public int version;
    public long added;
    public CacheTimes cache;
    public ItemMeta meta;
    public List<String> pluks;
    public String storage;
    public String data;

    ContentRecord() {
    }

}
