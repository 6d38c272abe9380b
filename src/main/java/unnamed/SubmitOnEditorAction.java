/*
 * Editor listener that calls register on the activity when Enter is pressed or the keyboard's Go
 * action fires, and reports the event as handled.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import net.pridano.android.RegisterActivity;

public final class SubmitOnEditorAction implements TextView.OnEditorActionListener {

    private RegisterActivity activity;

    public SubmitOnEditorAction(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // event is null for keyboard actions, so it is checked before its key code is read.
        if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) || actionId == EditorInfo.IME_ACTION_GO) {
            activity.register();
            handled = true;
        }

        return handled;
    }

}
