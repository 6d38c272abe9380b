/*
 * Configures a Guava CacheBuilder in chained steps and wraps the cache it builds in a String-keyed
 * BitmapCache. configureKeys and configureValues only change the shared builder, so they must be
 * called before build for the cache to take their settings.
 */
package unnamed;

import android.graphics.Bitmap;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

/** Builds the memory cache of bitmaps by URL. */
public final class BitmapCacheBuilder {
    private final CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder();

    public static BitmapCacheBuilder newBuilder() {
        return new BitmapCacheBuilder();
    }

    /** Keeps at most 64 URLs. */
    public BitmapCacheBuilder configureKeys() {
        builder.maximumSize(64);
        return this;
    }

    /** Lets memory pressure reclaim the bitmaps. */
    public BitmapCacheBuilder configureValues() {
        builder.softValues();
        return this;
    }

    public BitmapCache<String, Bitmap> build() {
        final Cache<String, Bitmap> cache = builder.build();
        return new BitmapCache<String, Bitmap>() {
            @Override
            public Bitmap get(String key) {
                // A null key answers null without reaching Guava, whose lookups reject null keys.
                return key != null ? cache.getIfPresent(key) : null;
            }

            @Override
            public void put(String key, Bitmap value) {
                cache.put(key, value);
            }
        };
    }
}
