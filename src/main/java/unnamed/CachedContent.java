/*
 * Wraps one ContentRecord together with its root directory and exposes its metadata, freshness,
 * versioned content directory, icon URL and index page. Content files sit in a subdirectory named
 * after the record version. contentDir caches that path until rotateVersion changes the version.
 * Instances sort fresh before stale, then newest first.
 */
package unnamed;

import java.io.File;
import java.util.Collections;
import java.util.List;

import net.pridano.android.svc.ContentManager;

public final class CachedContent extends CacheEntry implements Comparable {

    private final File rootDir;
    private final ContentRecord record;
    /**
     * This flag is set for newly created entries and cleared through clearPendingCleanup; volatile
     * makes writes visible across threads.
     */
    private volatile boolean pendingCleanup;

    private File contentDir;

    public static ContentRecord getRecord(CachedContent content) {
        return content.record;
    }

    public static boolean isPendingCleanup(CachedContent content) {
        return content.pendingCleanup;
    }

    public static boolean clearPendingCleanup(CachedContent content) {
        content.pendingCleanup = false;
        // The result is always false.
        return false;
    }

    @Override
    public final ContentItem getMeta() {
        return this.record.meta;
    }

    /** Fresh entries first, then newest first. */
    @Override
    public final int compareTo(Object other) {
        CachedContent that = (CachedContent) other;
        // For example, this fresh and that stale gives 0 - 1 = -1, so this sorts first. When both
        // have the same freshness, the added times decide, with the larger one first.
        int freshDiff = (!that.isFresh() ? 0 : 1) - (!this.isFresh() ? 0 : 1);
        if (freshDiff != 0) {
            return freshDiff;
        } else {
            long diff = that.record.added - this.record.added;
            return diff > 0L ? 1 : (diff < 0L ? -1 : 0);
        }
    }

    private CachedContent(File rootDir, ContentRecord record, boolean pendingCleanup) {
        this.rootDir = rootDir;
        this.record = record;
        this.pendingCleanup = pendingCleanup;
    }

    /**
     * A new record gets the current time as its added stamp and is marked pending cleanup; a
     * record passed in keeps its own values and is not marked.
     */
    public CachedContent(File rootDir) {
        this(rootDir, new ContentRecord(), true);
        this.record.added = System.currentTimeMillis();
    }

    public CachedContent(ContentRecord record, File rootDir) {
        this(rootDir, record, false);
    }

    @Override
    public final String getId() {
        return this.record.meta != null ? this.record.meta.id : null;
    }

    public final ItemMeta getItemMeta() {
        return this.record.meta;
    }

    public final SharingInfo getSharing() {
        return this.isFresh() ? this.record.meta.sharing : null;
    }

    public final File getRootDir() {
        return this.rootDir;
    }

    public final File getContentDir() {
        if (this.contentDir == null) {
            // Version 0 maps to "c", and any other version to "c." plus two hex digits, so version
            // 10 gives "c.0a".
            this.contentDir = new File(this.rootDir, this.record.version == 0 ? "c" : "c" + String.format(".%02x", this.record.version));
        }

        return this.contentDir;
    }

    public final File rotateVersion() {
        // The version counts 1 to 255 and then wraps to 1, never back to 0, so a rotated directory
        // is never the plain "c". Clearing contentDir makes the next call rebuild the path.
        this.record.version = this.record.version < 255 ? this.record.version + 1 : 1;
        this.contentDir = null;
        return this.getContentDir();
    }

    @Override
    public final String getUrl() {
        // Returns the first icon name, in list order, that exists in the current content
        // directory, or null if none exists.
        for (String name : ContentManager.getIconFileNames()) {
            File file = new File(this.getContentDir(), name);
            if (file.exists()) {
                return file.toURI().toString();
            }
        }

        return null;
    }

    public final File getIndexFile() {
        return new File(this.getContentDir(), "index.html");
    }

    public final String getIndexUriString() {
        return this.getIndexFile().toURI().toString();
    }

    public final List<String> getPluks() {
        return this.record.pluks != null ? Collections.unmodifiableList(this.record.pluks) : Collections.emptyList();
    }

    public final boolean isExpired() {
        // An entry expires 1209600000 ms, which is 14 days, after validUntil, which is in seconds.
        // An entry without metadata never expires.
        return this.record.meta != null && System.currentTimeMillis() >= this.record.meta.validUntil * 1000L + 1209600000L;
    }

    public final String getStorage() {
        return this.record.storage;
    }

    public final String getData() {
        return this.record.data;
    }

}
