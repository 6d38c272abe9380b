package unnamed;

import android.content.DialogInterface;

import net.pridano.android.VideoPlayerActivity;

/** Finishes the video activity when the dialog button is clicked. */
public final class FinishOnDismissListener extends CancelAsNegativeListener {

    private VideoPlayerActivity activity;

    public FinishOnDismissListener(VideoPlayerActivity activity) {
        // Every button finishes the activity, whatever its which value.
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }

}
