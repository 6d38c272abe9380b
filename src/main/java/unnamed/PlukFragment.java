/*
 * Drives one cycle from recording to shown content. A tap, or a start flag from an intent Uri,
 * tells PlukService to record. A MatchedData event then starts a content download,
 * DownloadProgress events raise the target step, and reaching step 5 asks the activity host to
 * start the match. progress is the step the work has reached and shownStatus is the step on
 * screen; SonarAnimationTask raises shownStatus one step per tick until it catches up. Events
 * arrive through the @Subscribe methods while the fragment is registered between onStart and
 * onStop, and both numbers and the match ids survive recreation through the saved instance state.
 */
package unnamed;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import net.pridano.android.PlukApplication;
import net.pridano.android.R;
import net.pridano.android.svc.ContentService;
import net.pridano.android.svc.PlukService;
import net.pridano.android.svc.PlukService.PlukException;
import net.pridano.arn.rest.ApplicationException;

public final class PlukFragment extends Fragment implements View.OnClickListener, BackPressListener, MotionListener, BusRegistrant {

    private static final String TAG = PlukApplication.qualify("ui");

    private ImageView button;
    private ImageView sonar;
    private TextView countdown;
    TextView status;
    private String[] countdownLabels;
    private int[] countdownPadding;

    private MotionDetector motionDetector;
    private AnimationTask sonarAnimation;

    private PlukApplication app;
    private MediaPlayer player;

    /**
     * A Uri with a non-empty pluk query parameter sets a start flag. onResume then begins
     * recording once and removes the flag.
     */
    public static PlukFragment newInstanceFromUri(Uri data) {
        PlukFragment f = new PlukFragment();

        Bundle b = new Bundle(1);
        if (data != null) {
            final String pluk = data.getQueryParameter("pluk");
            if (pluk != null && pluk.length() > 0) {
                b.putBoolean("start", true);
            }
        }
        f.setArguments(b);

        return f;
    }

    /**
     * Opens directly at the download step for a known response id and link. onResume consumes both
     * arguments.
     */
    public static PlukFragment newInstance(String responseId, String link) {
        PlukFragment f = new PlukFragment();

        Bundle b = new Bundle(2);
        b.putString("responseId", responseId);
        b.putString("link", link);
        f.setArguments(b);

        return f;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Resources res = getResources();
        final View v = inflater.inflate(R.layout.pluk, container, false);

        button = (ImageView) v.findViewById(R.id.button);
        button.setOnClickListener(this);

        countdown = (TextView) v.findViewById(R.id.countdown);
        countdownLabels = new String[] {
            res.getString(R.string.pluk_countdown_3),
            res.getString(R.string.pluk_countdown_2),
            res.getString(R.string.pluk_countdown_1),
        };
        // Entries 0 to 2 belong to shown steps 2 to 4; applyStatus picks the entry by shownStatus
        // minus 2.
        countdownPadding = new int[] {
            res.getDimensionPixelOffset(R.dimen.pluk_countdown_3_pad),
            res.getDimensionPixelOffset(R.dimen.pluk_countdown_2_pad),
            res.getDimensionPixelOffset(R.dimen.pluk_countdown_1_pad),
        };

        sonar = (ImageView) v.findViewById(R.id.sonar);
        // SonarAnimationTask also reads progress and shownStatus and moves the status forward on
        // its ticks.
        sonarAnimation = new SonarAnimationTask(this, sonar, (AnimationDrawable) sonar.getDrawable(), res);

        status = (TextView) v.findViewById(R.id.status);
        v.findViewById(R.id.debug_listening);

        // May be null if the sound cannot be loaded; every use of the player checks for null.
        player = createPlayer();

        motionDetector = new MotionDetector(getActivity(), this);

        app = (PlukApplication) getActivity().getApplication();

        return v;
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mp = null;

        try {
            mp = new MediaPlayer();

            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

            final AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.pluk_sound);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once the data source is set. An IOException in any step is
            // logged and leaves no player.
            afd.close();

            mp.prepare();
        } catch (IOException e) {
            Log.e(TAG, "Failed to create MediaPlayer", e);
            mp = null;
        }
        return mp;
    }

    @Override
    public final void onSaveInstanceState(Bundle b) {
        super.onSaveInstanceState(b);

        // progress and shownStatus are saved separately. A restored screen shows the saved status
        // while progress can still be ahead of it.
        b.putInt("progress", progress);
        b.putInt("status", shownStatus);
        b.putString("match", match);
        b.putString("matchInstance", matchInstance);
        b.putString("link", link);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            match = savedInstanceState.getString("match");
            matchInstance = savedInstanceState.getString("matchInstance");
            link = savedInstanceState.getString("link");
            progress = savedInstanceState.getInt("progress", progress);
            // Restored with force set, so the step is redrawn without vibration, sound, a
            // startMatch call, an error screen or a sonar change.
            applyStatus(savedInstanceState.getInt("status", shownStatus), true);
        }
    }

    @Override
    public final void onStart() {
        super.onStart();

        app.getStateStore().register(this);
    }

    /**
     * Last ServiceState seen on the bus. onResume compares it with progress to bring the screen
     * and the service back in step.
     */
    private ServiceState state = ServiceState.IDLE;

    @Subscribe
    public final void onServiceState(ServiceState state) {
        this.state = state;
    }

    @Override
    public final void onResume() {
        super.onResume();

        ((PlukHost) getActivity()).onResult(R.id.pluk_action, false);

        // Recording must run only while progress is 1, so a service still recording at any other
        // step is stopped.
        if (progress != 1 && state == ServiceState.PLUKING) {
            Log.w(TAG, "PlukService is running but shouldn't be, cancelling it");

            PlukService.stopPlukService(getActivity());
        }

        // If the service stopped recording while the screen was away, it resets to ready. An
        // unfinished download (steps 2 to 4) is requested again. A screen that had reached step 5
        // or 6 starts over at ready.
        if (progress == 1 && state != ServiceState.PLUKING) {
            Log.d(TAG, "PlukService is not running, resetting to READY");

            progress = 0;
            applyStatus(0, false);
            matchInstance = null;
            match = null;
        } else if (2 <= progress && progress < 5) {
            ContentService.startDownload(getActivity(), match);
        } else if (shownStatus >= 5) {
            progress = 0;
            applyStatus(0, false);
            matchInstance = null;
            match = null;
        }

        // Volume keys control the notification stream, or the ring stream
        // where notifications follow the ring volume.
        final int useRing = Settings.System.getInt(getActivity().getContentResolver(), "notifications_use_ring_volume", 0);
        getActivity().setVolumeControlStream(useRing != 0 ? AudioManager.STREAM_RING : AudioManager.STREAM_NOTIFICATION);

        // Motion and focus can start listening, so the detector runs from here until focus is
        // lost.
        motionDetector.start();
        updatePlukService();

        Bundle b = getArguments();

        // At most one argument path runs per resume. Consumed arguments are removed so a later
        // resume does not repeat them. A link skips recording and matching and goes straight to
        // the tracked download at step 2.
        if (b.getBoolean("start", false)) {
            b.remove("start");

            startPluk();
        } else if (b.getString("responseId") != null && b.getString("link") != null) {
            match = b.getString("responseId");
            link = b.getString("link");
            matchInstance = null;

            b.remove("responseId");
            b.remove("link");

            progress = 2;
            applyStatus(2, false);
            ContentService.startDownloadWithTracking(getActivity(), match, 2, link);
        } else if (shownStatus == 0) {
            // The review prompt appears only on a plain resume at ready.
            app.promptReview(getActivity());
        }

        app.getViewTracker().update("pluk", null, null);
    }

    private void updatePlukService() {
        // Listening starts only from ready and only while the window has focus.
        if (shownStatus == 0 && ((PlukHost) getActivity()).isWindowFocused()) {
            PlukService.startListening(getActivity());
        }
    }

    @Subscribe
    public final void onWindowFocus(WindowFocusEvent ev) {
        // Losing focus stops motion detection and the service. A recording in progress is
        // abandoned and the screen returns to ready.
        if (ev.hasFocus) {
            updateSonar();
            updatePlukService();
        } else {
            motionDetector.stop();
            PlukService.stopPlukService(getActivity());

            if (progress == 1 && isResumed()) {
                Log.d(TAG, "Cancelling pluk process on window focus loss");

                progress = 0;
                applyStatus(0, false);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        if (button == v) {
            startPluk();
        }
    }

    private void startPluk() {
        // Starts only from ready. Both numbers move to 1 at once, so the listening view shows
        // without waiting for a tick.
        if (shownStatus == 0) {
            PlukService.startPluking(getActivity());

            progress = 1;
            applyStatus(1, false);
        }
    }

    @Subscribe
    public final void onMatched(MatchedData data) {
        // status is not set here. The sonar tick moves shownStatus up one step per tick until it
        // reaches progress.
        match = data.match;
        matchInstance = data.instance;
        // Clearing link makes step 5 start the match as "pluk" with this instance.
        link = null;
        progress = 2;

        ContentService.startDownloadWithPluk(getActivity(), match, data);
    }

    @Subscribe
    public final void onFailure(FailureEvent ev) {
        // Every error except NO_MATCH ends by returning to ready, including a cancellation, which
        // is simply not reported.
        if (ev.error instanceof CancellationException) {
            // a cancelled pluk is not reported
        } else if (ev.error instanceof ApplicationException) {
            final ApplicationException e = (ApplicationException) ev.error;
            if ("FORCE_UPGRADE".equals(e.getError())) {
                app.promptUpgrade(getActivity());
            } else if ("NO_MATCH".equals(e.getError())) {
                app.recordFail();
                progress = 6;
                matchInstance = null;
                match = null;
                return;
            } else {
                Log.e(TAG, "Unknown application error: " + e);
            }
        } else if (ev.error instanceof IOException) {
            final IOException e = (IOException) ev.error;
            Log.e(TAG, "Pluk failed: " + e.getClass().getSimpleName() + " " + e.getMessage());
            Toast.makeText(getActivity(), R.string.pluk_error_connection, Toast.LENGTH_LONG).show();
        } else if (ev.error instanceof PlukException) {
            final PlukException e = (PlukException) ev.error;
            Log.e(TAG, "Pluk failed: " + e.getMessage());
            Toast.makeText(getActivity(), R.string.pluk_error_internal, Toast.LENGTH_LONG).show();
        } else {
            Log.e(TAG, "Pluk failed", ev.error);
        }

        progress = 0;
        applyStatus(0, false);
    }

    @Subscribe
    public final void onPlukProgress(DownloadProgress ev) {
        // Only events for the current match count, and only while downloading. Percent maps to
        // steps: for example, 40 gives 3, 70 gives 4 and 101 gives 5, while 0 to 32 leave the step
        // as it is. A negative percent is an error code.
        if (match != null && match.equals(ev.id) && 2 <= progress && progress < 5) {
            if (ev.percent == 101) {
                progress = 5;
            } else if (ev.percent >= 66) {
                progress = 4;
            } else if (ev.percent >= 33) {
                progress = 3;
            } else if (ev.percent < 0) {
                progress = 0;
                applyStatus(0, false);
                PlukApplication.showGenericError(getActivity(), ev.percent);
            }
        }
    }

    @Override
    public final void onMotion() {
        // Motion can start listening only while the fragment is resumed; updatePlukService also
        // requires ready and window focus.
        if (isResumed()) {
            updatePlukService();
        }
    }

    @Override
    public final boolean onBackPressed() {
        boolean handled;
        // Back is consumed only to cancel a recording; at any other step it is passed on.
        if (progress == 1) {
            Log.d(TAG, "Cancelling pluk process on back button press");

            PlukService.stopPlukService(getActivity());

            progress = 0;
            applyStatus(0, false);

            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }

    @Override
    public final void onPause() {
        // The service is stopped only when the fragment or activity is going away; a plain pause
        // leaves it running.
        if (isRemoving() || getActivity().isFinishing()) {
            Log.d(TAG, "Cancelling pluk process on internal navigation");

            PlukService.stopPlukService(getActivity());
        }

        sonarAnimation.stop();

        // Returns the volume keys to their default stream.
        getActivity().setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);

        super.onPause();
    }

    @Override
    public final void onStop() {
        super.onStop();

        app.getStateStore().unregister(this);
    }

    @Override
    public final void onDestroyView() {
        button = null;
        sonar = null;
        countdown = null;
        status = null;
        countdownLabels = null;
        countdownPadding = null;
        sonarAnimation = null;

        // The player made in onCreateView is released along with its view.
        if (player != null) {
            player.release();
            player = null;
        }

        super.onDestroyView();
    }

    // Represents the overall status of the fragment
    // 0         - default, normal pluking state
    // 1         - recording audio
    // 2 - 4     - at various stages of downloading data
    // 5         - download complete, browsing
    // 6         - failed to match anything
    int progress = 0;

    // Represents the status currently shown by the fragment
    // 0         - default, normal pluking state
    // 1         - listening
    // 2 - 4     - at various stages of downloading data
    // 5         - download complete, browsing
    // 6         - failed to match anything
    int shownStatus = 0;
    /**
     * Response id of the current match, used both for the download and for startMatch.
     */
    private String match;
    /**
     * Non-null only when the match came from a recording. It decides whether step 5 starts the
     * match as "pluk" or as "link".
     */
    private String matchInstance;
    /**
     * Link that opened the match directly; onMatched clears it.
     */
    private String link;

    protected final void setStatus(int newStatus) {
        applyStatus(newStatus, false);
    }

    private void applyStatus(int newStatus, boolean force) {
        // Nothing happens if the step is unchanged, so each step's effects run once per entry into
        // that step.
        if (shownStatus != newStatus) {
            shownStatus = newStatus;

            if (shownStatus == 0) {
                button.setVisibility(View.VISIBLE);
                sonar.setVisibility(View.INVISIBLE);
                status.setText(R.string.pluk_status_ready);
            } else {
                button.setVisibility(View.INVISIBLE);
                sonar.setVisibility(View.VISIBLE);
            }

            if (2 <= shownStatus && shownStatus < 5) {
                // The success vibration and sound play only on entering step 2 without force.
                if (shownStatus == 2 && !force) {
                    vibrate(R.array.vibrate_pluk_success);

                    if (player != null) {
                        player.start();
                    }
                }

                status.setText(R.string.pluk_status_downloading);

                // For example, step 3 gives index 1, which selects the second label and the second
                // padding.
                final int idx = shownStatus - 2;
                countdown.setText(countdownLabels[idx]);
                final int pad = countdownPadding[idx];
                // A positive padding pads the left side, and a negative one pads the right side by
                // its size. For example, -6 gives left 0 and right 6.
                countdown.setPadding(pad > 0 ? pad : 0, countdown.getPaddingTop(), pad < 0 ? -pad : 0, countdown.getPaddingBottom());

                countdown.setVisibility(View.VISIBLE);
            } else {
                countdown.setVisibility(View.INVISIBLE);

                if (shownStatus == 1) {
                    status.setText(R.string.pluk_status_listening);
                } else if (shownStatus == 5) {
                    // Reaching step 5 hands the match to the host. The "pluk" source passes the
                    // instance, and the "link" source passes the link instead.
                    if (!force) {
                        if (matchInstance != null) {
                            ((PlukHost) getActivity()).startMatch("pluk", match, matchInstance, null);
                        } else {
                            ((PlukHost) getActivity()).startMatch("link", match, null, link);
                        }
                    }
                } else if (shownStatus == 6) {
                    if (!force) {
                        vibrate(R.array.vibrate_pluk_failed);
                        ((PlukHost) getActivity()).showError();
                    }
                }
            }

            // The sonar follows the step only when not forced and while the window has focus;
            // onWindowFocus brings it up to date when focus returns.
            if (!force && ((PlukHost) getActivity()).isWindowFocused()) {
                updateSonar();
            }
        }
    }

    private void updateSonar() {
        // The sonar runs for steps 1 to 4 and stops at ready, at 5 and at 6.
        if (shownStatus > 0 && shownStatus < 5) {
            sonarAnimation.start();
        } else {
            sonarAnimation.stop();
        }
    }

    private void vibrate(int resId) {
        final Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            final int[] pattern = getResources().getIntArray(resId);
            // The resource holds ints while Vibrator takes a long pattern, so each value is
            // widened. A repeat index of -1 plays the pattern once.
            final long[] l = new long[pattern.length];
            for (int i = 0; i < pattern.length; i++) {
                l[i] = pattern[i];
            }
            vibrator.vibrate(l, -1);
        }
    }

}
