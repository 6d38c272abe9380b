/*
 * Turns a list of CacheEntry objects into rows showing a title, a description and an icon loaded
 * through the host fragment's bitmapLoader. Entries that are not fresh are drawn disabled, with a
 * tinted icon. A null list shows as empty.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pridano.android.R;

public final class PlukListAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int tintColor;
    private List<? extends CacheEntry> items;
    private BaseListFragment host;

    private PlukListAdapter(BaseListFragment host, Context context) {
        this.host = host;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.tintColor = context.getResources().getColor(R.color.tint_listitem_icon_disabled);
    }

    public PlukListAdapter(BaseListFragment host, Context context, List<? extends CacheEntry> results) {
        this(host, context);
        setItems(results);
    }

    public final void setItems(List<? extends CacheEntry> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public final int getCount() {
        return items != null ? items.size() : 0;
    }

    public final Object getItem(int position) {
        return items.get(position);
    }

    public final long getItemId(int position) {
        // The id is the position, which BaseListFragment and MyPluksFragment use as the index into
        // their item list.
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View listItem = convertView;
        // Recycled rows are reused as they are; every field below is set again, so nothing from
        // the old entry remains.
        if (listItem == null) {
            listItem = inflater.inflate(R.layout.pluk_listitem, parent, false);
        }

        final CacheEntry entry = items.get(position);
        final ContentItem item = entry.getMeta();
        final boolean enabled = entry.isFresh();

        listItem.setEnabled(enabled);

        TextView title = ((TextView) listItem.findViewById(R.id.title));
        title.setText(item.title);
        title.setEnabled(enabled);

        TextView description = ((TextView) listItem.findViewById(R.id.description));
        description.setText(item.description);
        description.setEnabled(enabled);

        ImageView icon = (ImageView) listItem.findViewById(R.id.icon);

        if (enabled) {
            icon.clearColorFilter();
        } else {
            // SRC_ATOP paints the tint only over the icon's opaque pixels.
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
        }
        // The old bitmap is cleared first, so a recycled row does not show the previous icon while
        // the new one loads. Loading needs host.bitmapLoader, which the host sets in onResume and
        // clears in onPause.
        icon.setImageBitmap(null);
        host.bitmapLoader.load(icon, entry.getUrl());

        return listItem;
    }

}
