/*
 * Starts the fragment's search when the editor reports Enter or the Go action, and leaves other
 * actions to default handling.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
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
        // Enter or the Go action starts the search and consumes the event.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO) {
            this.fragment.startSearch();
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }
}
