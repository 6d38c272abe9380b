/*
 * Runs the listening flow end to end. A tap records the tone set in Host.toneHz and sends the
 * sample to the test server. A match opens a ResponseFragment and a miss opens Search, while
 * connection errors and back return to the ready state. start() stores a uid, launches the
 * activity, sets the tone and runs 500 ms before any tap. Vibration is compared with the app's own
 * int-array resources, and one test steps the application's audio-mode score through its limits.
 */
package net.pridano.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import net.pridano.android.svc.PlukService;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubhost.HostRunner;
import unnamed.AudioMode;
import unnamed.ResponseFragment;

@RunWith(HostRunner.class)
public class PlukTest {
    private static final String UID = "0123456789abcdef";

    private static PlukApplication start(int toneHz) {
        PlukApplication app = (PlukApplication) RuntimeEnvironment.getApplication();
        app.getPreferences().edit().putString("uid", UID).commit();
        Host.start(null);
        // Set after launch so that the 500 ms which follow hear only this tone. 0 gives silence
        // and no match.
        Host.toneHz = toneHz;
        // the pre-listening window is then all of this tone
        Host.run(500);
        return app;
    }

    private static Fragment shown() {
        return ((MainActivity) Host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Taps the button and waits for the matched item's content; answers its arguments. */
    private static Bundle plukMatch() {
        Host.click("button");
        return matched();
    }

    private static Bundle matched() {
        // Waits for the fragment's view as well as the fragment, so callers can read the title
        // from its layout at once.
        assertTrue(Host.runUntil(() -> shown() instanceof ResponseFragment && shown().getView() != null, 15000));
        return shown().getArguments();
    }

    private static long[] pattern(int id) {
        // The resources hold int[] while Vibrator patterns are long[], so each element is widened
        // for assertArrayEquals.
        int[] ints = RuntimeEnvironment.getApplication().getResources().getIntArray(id);
        long[] longs = new long[ints.length];
        for (int i = 0; i < ints.length; i++) {
            longs[i] = ints[i];
        }
        return longs;
    }

    private static long[] vibrated() {
        return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE))
                .getPattern();
    }

    private static void assertReady() {
        assertEquals(View.VISIBLE, Host.find("button").getVisibility());
        assertEquals("Tap the button to pluk", ((TextView) Host.find("status")).getText().toString());
    }

    @Test
    public void toneOpensMatchedContent() {
        start(880);
        Host.find("button").performClick();
        // A start to listen that reaches the service after the tap's leaves the pluk going
        PlukService.startListening(Host.top());
        Bundle args = matched();
        // The arguments carry the source, the matched rid and the pluk id. The server logs them as
        // uid, rid and pid, separated by spaces.
        assertEquals("pluk", args.getString("source"));
        assertEquals("a1b2c3d4e5f60002", args.getString("rid"));
        List<String> pluks = Host.server().getPluks();
        assertEquals(UID + " a1b2c3d4e5f60002 " + args.getString("pid"), pluks.get(pluks.size() - 1));
        assertEquals("Evening News", ((TextView) Host.find("title")).getText().toString());
        assertArrayEquals(pattern(R.array.vibrate_pluk_success), vibrated());
    }

    @Test
    public void silenceShowsNoPluksAndCountsFail() {
        PlukApplication app = start(0);
        Host.click("button");
        // Silence gives no match, so Search comes up titled Nothing heard, with the failure
        // vibration and one fail counted in stats.fails.
        assertTrue(Host.runUntil(() -> shown() instanceof SearchFragment, 15000));
        assertEquals("Nothing heard", ((TextView) Host.find("title")).getText().toString());
        assertArrayEquals(pattern(R.array.vibrate_pluk_failed), vibrated());
        assertEquals(1, app.getPreferences().getInt("stats.fails", 0));
        // the no-match screen marks Search, and tapping Search there pops nothing
        assertTrue(Host.find("search_action").isSelected());
        Host.click("search_action");
        assertTrue(shown() instanceof SearchFragment);
        // Back from the no-match screen returns to the ready Pluk tab.
        Host.back();
        assertReady();
        assertTrue(Host.find("pluk_action").isSelected());
    }

    @Test
    public void unreachableServerToastsAndReturnsToReady() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        int port;
        // Port 0 picks a free port, and closing the socket leaves it refusing connections. apiHost
        // returns the previous host, which the finally block restores.
        try (ServerSocket closed = new ServerSocket(0, 1, loopback)) {
            port = closed.getLocalPort();
        }
        HttpHost host = Host.apiHost(new HttpHost(loopback.getHostAddress(), port));
        try {
            start(880);
            Host.click("button");
            String toast = RuntimeEnvironment.getApplication().getString(R.string.pluk_error_connection);
            assertTrue(Host.runUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()), 10000));
            // The extra 100 ms lets the screen settle back to ready after the toast.
            Host.run(100);
            assertReady();
        } finally {
            Host.apiHost(host);
        }
    }

    @Test
    public void backWhileRecordingCancelsIt() {
        // a longer sample, so the recording is still under way when back is pressed
        Host.server().setPlukTimes(1000, 3000, 20000);
        try {
            start(880);
            // Pluks sent so far, so the count can be compared after the cancel.
            int pluks = Host.server().getPluks().size();
            Host.click("button");
            Host.back();
            assertReady();
            // Two more seconds give any upload that survived the cancel time to reach the server,
            // and none may arrive.
            Host.run(2000);
            assertEquals(pluks, Host.server().getPluks().size());
            assertTrue(shown() instanceof unnamed.PlukFragment);
            assertReady();
        } finally {
            // Restores the times the other tests use.
            Host.server().setPlukTimes(1000, 1500, 20000);
        }
    }

    @Test
    public void audioModeScoreEnablesQuirkAndRecordsAtHalfRate() {
        PlukApplication app = (PlukApplication) RuntimeEnvironment.getApplication();
        // A fresh application starts in DEFAULT.
        assertEquals(AudioMode.DEFAULT, app.getAudioMode());
        // a mode counts from the third report in a row; another mode starts again at 1
        report(app, AudioMode.MIC, 2, AudioMode.DEFAULT);
        report(app, AudioMode.MIC, 1, AudioMode.MIC);
        // The mode reads DEFAULT whenever the score is below 3, even just after MIC was reached.
        // So two HALFRATE reports read DEFAULT, and the third, reaching 3, switches.
        report(app, AudioMode.HALFRATE, 2, AudioMode.DEFAULT);
        report(app, AudioMode.HALFRATE, 1, AudioMode.HALFRATE);
        // DEFAULT lowers the score and keeps the mode
        report(app, AudioMode.DEFAULT, 1, AudioMode.DEFAULT);
        report(app, AudioMode.HALFRATE, 1, AudioMode.HALFRATE);
        // the score stays within 0..6
        report(app, AudioMode.HALFRATE, 5, AudioMode.HALFRATE);
        // From the cap of 6, three DEFAULT reports leave 3, so the mode is still HALFRATE. A
        // fourth leaves 2, which reads DEFAULT.
        report(app, AudioMode.DEFAULT, 3, AudioMode.HALFRATE);
        report(app, AudioMode.DEFAULT, 1, AudioMode.DEFAULT);
        // Five reports from 2 stop at 0, so exactly three HALFRATE reports bring the score back to
        // 3.
        report(app, AudioMode.DEFAULT, 5, AudioMode.DEFAULT);
        report(app, AudioMode.HALFRATE, 3, AudioMode.HALFRATE);

        // the quirk's mode records at 22050 Hz, is matched, and is reported again
        start(1320);
        assertEquals("a1b2c3d4e5f60003", plukMatch().getString("rid"));
        // The match reported HALFRATE once more, taking the score from 3 to 4, so one DEFAULT
        // leaves 3 and the mode holds. Without that report the score would fall to 2 and read
        // DEFAULT.
        report(app, AudioMode.DEFAULT, 1, AudioMode.HALFRATE);
    }

    /**
     * Reports a mode the given number of times, then checks the mode the application reads back.
     */
    private static void report(PlukApplication app, AudioMode mode, int times, AudioMode expected) {
        for (int i = 0; i < times; i++) {
            app.setAudioMode(mode);
        }
        assertEquals(expected, app.getAudioMode());
    }
}
