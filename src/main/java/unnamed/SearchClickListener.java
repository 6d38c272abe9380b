/*
 * Starts the fragment's search on any click of the view it is attached to.
 */
package unnamed;

import android.view.View;

import net.pridano.android.SearchFragment;

public final class SearchClickListener implements View.OnClickListener {
    private SearchFragment fragment;

    public SearchClickListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.startSearch();
    }
}
