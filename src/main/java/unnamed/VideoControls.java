package unnamed;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;

import net.pridano.android.R;
import net.pridano.android.VideoPlayerActivity;

/** MediaController that stays visible while paused and uses a compact layout. */
public final class VideoControls extends MediaController {

    private VideoPlayerActivity activity;
    private MediaPlayerControl playerControl;
    private int timeout;

    /**
     * false leaves out the rewind and fast-forward buttons; the timeout is read once from
     * resources and used by show().
     */
    public VideoControls(VideoPlayerActivity activity, Context context) {
        super(context, false);
        this.activity = activity;
        timeout = context
                .getResources()
                .getInteger(R.integer.video_control_timeout);
    }

    /**
     * Listeners are never handed to the base class, so it never receives prev or next handlers.
     */
    @Override
    public final void setPrevNextListeners(OnClickListener next,
            OnClickListener prev) {
        // Ignored.
    }

    /**
     * The player is kept for isPaused, which treats a missing player as not paused.
     */
    @Override
    public final void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
        this.playerControl = player;
    }

    /** Ignore hide calls when the video is paused. */
    @Override
    public final void hide() {
        // With no player set yet, hide still works, since isPaused is then false.
        if (!this.isPaused()) {
            super.hide();
        }
    }

    /** Show the controls with the configured timeout. */
    @Override
    public final void show() {
        // The base show() uses its own default timeout; this routes to the resource value.
        this.show(this.timeout);
    }

    private boolean isPaused() {
        return this.playerControl != null && !this.playerControl.isPlaying();
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        // Back while paused is consumed here; the hide goes to super because this class's hide()
        // ignores it while paused.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && this.isPaused()) {
            // While paused, back hides the controls and goes to the activity.
            super.hide();
            this.activity.onBackPressed();
            handled = true;

        } else {
            handled = super.dispatchKeyEvent(event);
        }

        return handled;
    }

    /**
     * Reshapes the inflated controller layout into one horizontal row; any other shape is logged
     * and returned unchanged.
     */
    private View adjustLayout(View view) {
        try {
            // A view that is not a LinearLayout throws ClassCastException, caught below.
            LinearLayout mediaController = (LinearLayout) view;

            // Optional logo image in front of the control rows.
            View logoView = mediaController.getChildAt(0);
            if (!(logoView instanceof ImageView)) {
                logoView = null;
            }

            // Only rearrange the expected layout: two rows after the optional
            // logo.
            int boxIndex = logoView != null ? 1 : 0;
            // With a logo exactly 3 children are expected; without one, exactly 2.
            if (mediaController.getChildCount() == boxIndex + 2) {
                LinearLayout box1 = (LinearLayout) mediaController
                        .getChildAt(boxIndex + 0);
                LinearLayout box2 = (LinearLayout) mediaController
                        .getChildAt(boxIndex + 1);

                // Drop the logo and lay the rows out side by side.
                if (logoView != null) {
                    mediaController.removeView(logoView);
                }
                // Horizontal, so the 1.0 weight on box2 takes the width that box1 leaves.
                mediaController.setOrientation(LinearLayout.HORIZONTAL);
                int padding = this.getResources().getDimensionPixelSize(
                        R.dimen.micro_gap);
                mediaController.setPadding(padding, padding, padding, padding);

                // Remove padding on the first row.
                box1.setPadding(0, 0, 0, 0);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                box1.setLayoutParams(params);

                // Weigh the second row to fill the remaining space.
                box2.setPadding(padding, 0, 0, 0);
                params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                        1.0f);
                params.gravity = Gravity.CENTER_VERTICAL;
                box2.setLayoutParams(params);

                // Collapse the text views.
                int end = box2.getChildCount() - 1;
                // Only TextViews are hidden; GONE means they take no space, and other children
                // keep their place.
                for (int i = end; i >= 0; --i) {
                    View child = box2.getChildAt(i);
                    if (child instanceof TextView) {
                        child.setVisibility(View.GONE);
                    }
                }

                return view;
            }
        } catch (Exception e) {
            // Unexpected layout; leave it unchanged.
        }

        // Reached when the child count differs or a cast fails.
        Log.w(VideoPlayerActivity.getLogTag(),
                "Unable to adjust MediaController layout");
        return view;
    }

    // Every addView overload passes the child through adjustLayout.

    @Override
    public final void addView(View child, int width, int height) {
        super.addView(this.adjustLayout(child), width, height);
    }

    @Override
    public final void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(this.adjustLayout(child), index, params);
    }

    @Override
    public final void addView(View child, int index) {
        super.addView(this.adjustLayout(child), index);
    }

    @Override
    public final void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(this.adjustLayout(child), params);
    }

    @Override
    public final void addView(View child) {
        super.addView(this.adjustLayout(child));
    }

}
