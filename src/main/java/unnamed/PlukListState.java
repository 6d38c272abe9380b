/*
 * Fixed snapshot of list items, together with the position and id passed on to tracked downloads;
 * the application stashes it across recreation.
 */
package unnamed;

import java.util.List;

public final class PlukListState {

    public final List<? extends CacheEntry> items;
    public final int position;
    public final String id;

    public PlukListState(List<? extends CacheEntry> items, int position, String id) {
        this.items = items;
        this.position = position;
        this.id = id;
    }

}
