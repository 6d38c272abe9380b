/*
 * Dialog button listener that opens the application's market intent only on the positive button.
 * It finishes the activity on every button, so any answer closes the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import net.pridano.android.PlukApplication;

public final class FinishOnClickListener extends CancelAsNegativeListener {

    private PlukApplication application;
    private Activity activity;

    public FinishOnClickListener(PlukApplication application, Activity activity) {
        this.application = application;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(application.buildMarketIntent());
        }
        activity.finish();
    }

}
