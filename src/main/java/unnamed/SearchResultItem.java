/*
 * Presents a ContentItem found by a search as a CacheEntry, taking the id and metadata from the
 * item.
 */
package unnamed;

import net.pridano.android.SearchFragment.SearchTask;

public final class SearchResultItem extends CacheEntry {
    private SearchTask task;
    private final ContentItem item;

    public SearchResultItem(SearchTask searchTask, ContentItem item) {
        this.task = searchTask;
        this.item = item;
    }

    @Override
    public final String getId() {
        return this.item.id;
    }

    @Override
    public final ContentItem getMeta() {
        return this.item;
    }

    /**
     * The image URL comes from the task's application, looked up by the item's id.
     */
    @Override
    public final String getUrl() {
        return SearchTask.applicationOf(this.task).getImageUrl(this.item.id);
    }
}
