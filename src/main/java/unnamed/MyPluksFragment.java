/*
 * Lists the locally cached entries, relying on BaseListFragment for display, taps and download
 * tracking. Each resume asks ContentService to load the local list, and the ContentList event then
 * replaces the items. A long press opens a context menu. Its delete item removes the entry from
 * the shown list and asks ContentService to delete its bundle. Its share item hands the entry's
 * sharing data to the activity host.
 */
package unnamed;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.squareup.otto.Subscribe;

import net.pridano.android.R;
import net.pridano.android.svc.ContentService;

public final class MyPluksFragment extends BaseListFragment implements BusRegistrant {

    @Override
    protected final CacheEntry getItem(long id) {
        return getPluk(id);
    }

    public static MyPluksFragment newInstance() {
        return new MyPluksFragment();
    }

    /**
     * Narrows the base lookup to CachedContent, so every item in this list must be a CachedContent
     * for the cast to hold.
     */
    private CachedContent getPluk(long id) {
        return (CachedContent) super.getItem(id);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mypluks, container, false);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Lets long-pressed rows build their context menu through onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
    }

    @Override
    public final void onResume() {
        // super.onResume restores any stashed state and registers for events before the local load
        // is requested.
        super.onResume();

        getActivityHost().onResult(R.id.mypluks_action, false);

        ContentService.startLoadLocal(getActivity());

        app.getViewTracker().update("mypluks", null, null);
    }

    @Subscribe
    public final void onListLoaded(ContentList contentList) {
        setItems(contentList.items);

        // The empty view is attached only after a list has arrived, so the empty message does not
        // appear while loading.
        getListView().setEmptyView(getView().findViewById(R.id.list_empty));
    }

    @Subscribe
    @Override
    public final void onPlukProgress(DownloadProgress ev) {
        super.onPlukProgress(ev);
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        if (view == getListView()) {
            AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final CachedContent pluk = getPluk(acmi.id);
            menu.setHeaderTitle(pluk.getItemMeta().title);

            // Share (item id 2) is offered only when the entry has sharing data; delete (item id
            // 1) is always offered.
            if (pluk.getSharing() != null) {
                menu.add(0, 2, 0, R.string.pluk_action_share);
            }

            menu.add(0, 1, 0, R.string.pluk_action_delete);
        } else {
            super.onCreateContextMenu(menu, view, menuInfo);
        }
    }

    @Override
    public final boolean onContextItemSelected(MenuItem item) {
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final CachedContent cachedContent = getPluk(info.id);

        final boolean handled;
        switch (item.getItemId()) {
            case 1:
                if (state == null) {
                    throw new IllegalStateException();
                }
                // info.id is the entry's index. The adapter holds this same list, because setItems
                // and onViewCreated both pass state.items, so notifying it is enough to redraw.
                state.items.remove((int) info.id);
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                ContentService.startDeleteBundle(getActivity(), cachedContent.getId());
                handled = true;
                break;
            case 2:
                getActivityHost().showShare(cachedContent.getSharing(), 0);
                handled = true;
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    protected final String getScreenName() {
        return "mypluks";
    }

}
