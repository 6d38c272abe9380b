/*
 * Wraps a list of cached content items in one public field.
 */
package unnamed;

import java.util.List;

public final class ContentList {

    public final List<? extends CachedContent> items;

    public ContentList(List<? extends CachedContent> items) {
        this.items = items;
    }

}
