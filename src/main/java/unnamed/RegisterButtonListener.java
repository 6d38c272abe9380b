/*
 * Forwards any click on its view to the activity's register method.
 */
package unnamed;

import android.view.View;

import net.pridano.android.RegisterActivity;

public final class RegisterButtonListener implements View.OnClickListener {
    private RegisterActivity activity;

    public RegisterButtonListener(RegisterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        this.activity.register();
    }
}
