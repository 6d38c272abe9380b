/*
 * An entry is fresh while its metadata's validUntil, given in seconds, lies in the future; an
 * entry without metadata is never fresh.
 */
package unnamed;

public abstract class CacheEntry {

    public final boolean isFresh() {
        ContentItem meta = this.getMeta();
        return meta != null && System.currentTimeMillis() < meta.validUntil * 1000L;
    }

    public abstract ContentItem getMeta();

    public abstract String getId();

    public abstract String getUrl();

}
