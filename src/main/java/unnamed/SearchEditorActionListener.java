package unnamed;

import android.view.KeyEvent;
import android.widget.TextView;

import net.pridano.android.SearchFragment;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener {
    private SearchFragment fragment;

    public SearchEditorActionListener(SearchFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled;
        // Key code 66 is KEYCODE_ENTER and action 2 is IME_ACTION_GO. Either starts the search and
        // consumes the event.
        if ((event != null && event.getKeyCode() == 66) || actionId == 2) {
            this.fragment.startSearch();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
