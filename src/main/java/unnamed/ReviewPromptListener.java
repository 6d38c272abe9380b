/*
 * Listener for the review prompt dialog. Any button records the review.prompted preference, so the
 * prompt counts as shown whatever the answer. Only the positive button starts the given intent.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import net.pridano.android.PlukApplication;

public final class ReviewPromptListener extends CancelAsNegativeListener {

    private PlukApplication application;
    private Activity activity;
    private Intent intent;

    public ReviewPromptListener(PlukApplication application, Activity activity, Intent intent) {
        this.application = application;
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // commit writes the preference synchronously, before any intent is started.
        application.getPreferences().edit().putBoolean("review.prompted", true).commit();

        if (which == DialogInterface.BUTTON_POSITIVE) {
            activity.startActivity(intent);
        }
    }

}
