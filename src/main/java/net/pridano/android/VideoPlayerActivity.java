/*
 * Plays the video named by the "url" extra in a VideoView and reports how much of it was watched.
 * onCreate starts playback and onPrepared records the duration. Every way out goes through
 * finishPlayback: finish, completion, onPause, and the error dialog closing the activity.
 * finishPlayback submits one interaction event with the watched seconds and sets the activity
 * result. playbackState moves from init to playing or error and then to done, and the done state
 * stops a second report when, for example, completion is followed by onPause.
 */
package net.pridano.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.VideoView;

import java.util.Collections;

import net.pridano.android.svc.EventQueueService;

import unnamed.FinishOnDismissListener;
import unnamed.VideoControls;

public class VideoPlayerActivity extends Activity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener {
    private static final String logTag = PlukApplication.qualify("vp");

    private static final int RESULT_FAIL = -1;

    private final long startTime = System.currentTimeMillis();

    private PlukApplication app;
    private View progressView;
    private VideoView videoView;
    /**
     * Decides which position finishPlayback reports; only onPrepared sets STATE_PLAYING and only
     * onError sets STATE_ERROR.
     */
    private int playbackState = STATE_INIT;
    /**
     * Milliseconds, set by onPrepared and used as the watched position when playback completes, so
     * a finished video counts in full.
     */
    private int duration;

    private static final int STATE_INIT = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_ERROR = 2;
    private static final int STATE_DONE = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.videoplayer);

        app = (PlukApplication) getApplication();

        String url = getIntent().getStringExtra("url");
        Log.i(logTag, "Opening video player for '" + url + "'");

        progressView = findViewById(R.id.progress);
        videoView = (VideoView) findViewById(R.id.video);
        videoView.setOnPreparedListener(this);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setMediaController(new VideoControls(this, this));
        videoView.setVideoURI(Uri.parse(url));
        // start is called before preparation finishes, so the progress view stays visible until
        // onPrepared hides it.
        videoView.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        progressView.setVisibility(View.INVISIBLE);
        duration = mp.getDuration();
        playbackState = STATE_PLAYING;
    }

    @Override
    public void finish() {
        finishPlayback(false, true);
    }

    /**
     * finished selects the full duration instead of the current position; finalFinish false marks
     * the onPause path. The position is rounded to the nearest second: 1499 ms gives "1", 1500 ms
     * gives "2", and the error value -1 gives "fail".
     */
    private void finishPlayback(boolean finished, boolean finalFinish) {
        if (playbackState != STATE_DONE) {
            int position;

            if (playbackState == STATE_INIT) {
                // Playback never started
                position = 0;
            } else if (playbackState == STATE_PLAYING) {
                position = finished ? duration : videoView.getCurrentPosition();
                videoView.stopPlayback();
            } else {
                position = RESULT_FAIL;
            }

            Intent intent = getIntent();
            EventQueueService.submitInteraction(app, startTime,
                    intent.getStringExtra("rid"), intent.getStringExtra("pid"),
                    intent.getStringExtra("url"),
                    Collections.singletonMap("viewed",
                            position >= 0 ? Integer.toString((position + 500) / 1000) : "fail"));

            // The result code carries the position in milliseconds, or -1 after an error.
            setResult(position);
            playbackState = STATE_DONE;

            // Only the onPause path (finalFinish false) triggers the view tracker.
            if (!finalFinish)
                app.getViewTracker().update(null, null, null);
        }

        // Runs even when the state is already done, so the activity closes on every call,
        // including the one from onPause.
        super.finish();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Completion after an error, or after results were already reported, is ignored.
        if (playbackState == STATE_PLAYING)
            finishPlayback(true, true);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playbackState = STATE_ERROR;
        FinishOnDismissListener finisher = new FinishOnDismissListener(this);
        new AlertDialog.Builder(this)
                .setTitle(R.string.video_error_title)
                .setMessage(R.string.video_error_text)
                .setPositiveButton(R.string.alert_confirm, finisher)
                .setOnCancelListener(finisher)
                .setCancelable(true)
                .show();

        // Returning true tells MediaPlayer the error was handled, so it does not also call
        // onCompletion; the activity closes when the dialog is confirmed or cancelled.
        return true;
    }

    @Override
    protected void onPause() {
        finishPlayback(false, false);
        super.onPause();
    }

    public static Intent createIntent(Activity source, String url, String responseId, String contentId) {
        // NO_HISTORY keeps the player out of the back stack once the user leaves it.
        return new Intent(source, VideoPlayerActivity.class)
                .putExtra("url", url)
                .putExtra("rid", responseId)
                .putExtra("pid", contentId)
                .setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    public static String getLogTag() {
        return logTag;
    }
}
