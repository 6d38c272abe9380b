// Stand-in for the Android device and system that host the app: Robolectric plus the parts of the
// system it only records (started activities and services, window focus, microphone, media info).
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.AudioRecord;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.pridano.android.MainActivity;
import net.pridano.android.PlukApplication;

import org.apache.http.HttpHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/**
 * Carries out what the app asks of the system the way Android would: started activities are
 * launched (results go back to the caller), started services are created and handed their intents,
 * stopped ones destroyed. The microphone plays a tone and the main looper's clock runs along.
 */
public final class Host {
    /** The tone the microphone hears, in Hz; 0 is silence. */
    public static volatile int toneHz = 440;
    private static final Map<AudioRecord, long[]> phases = Collections.synchronizedMap(new WeakHashMap<>());

    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private static final Map<ActivityController<?>, Intent> requests = new HashMap<>();
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private static final List<Intent> external = new ArrayList<>();
    private static Application owner;
    private static int startId;

    private Host() {
    }

    public static StubServer server() {
        return HostRunner.server();
    }

    /** Forgets what an earlier test's app left and installs the host's answers. */
    public static void reset() {
        stack.clear();
        requests.clear();
        // Services still running stop as Android would stop them, so nothing of theirs outlives the app
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        external.clear();
        owner = RuntimeEnvironment.getApplication();
        toneHz = 440;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        // Robolectric asks for a source on every read: each record's phase is kept here, the pitch follows its rate
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int length, boolean blocking) {
                long[] sample = phases.computeIfAbsent(record, r -> new long[1]);
                for (int i = 0; i < length; i++, sample[0]++) {
                    data[offset + i] = (short) (toneHz == 0 ? 0
                            : 8000 * Math.sin(2 * Math.PI * toneHz * sample[0] / (double) record.getSampleRate()));
                }
                pause(20);
                return length;
            }
        });
    }

    private static void ensureReset() {
        if (owner != RuntimeEnvironment.getApplication()) {
            reset();
        }
    }

    /**
     * Points the app's api host at another port of this machine (the app reads its host once, when it
     * loads); answers the host it had, to be put back with apiHost(old).
     */
    public static HttpHost apiHost(HttpHost host) throws ReflectiveOperationException {
        Field field = PlukApplication.class.getDeclaredField("apiHost");
        field.setAccessible(true);
        HttpHost old = (HttpHost) field.get(null);
        field.set(null, host);
        return old;
    }

    /** Launches the app from the home screen, or through a VIEW intent when uri is given. */
    public static MainActivity start(Uri uri) {
        reset();
        Intent intent = uri == null
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, uri);
        intent.setClass(owner, MainActivity.class);
        MainActivity activity = (MainActivity) launch(intent, null);
        run(300);
        return activity;
    }

    /** Opens a link while the app runs: the VIEW intent goes to the MainActivity on top (singleTop), else starts one. */
    public static void open(Uri uri) {
        ensureReset();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(owner, MainActivity.class);
        if (top() instanceof MainActivity) {
            stack.get(stack.size() - 1).pause().newIntent(intent).resume();
        } else {
            launch(intent, null);
        }
        run(300);
    }

    /** The activity the user sees. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** A configuration change: the top activity and its fragments are made anew; answers whether they were. */
    public static boolean recreate() {
        Activity before = top();
        before.recreate();
        return runUntil(() -> top() != before, 2000);
    }

    /** External intents the app started (market, links), oldest first. */
    public static List<Intent> external() {
        return external;
    }

    /** Runs the app for a while: the host's work, the main looper and background threads. */
    public static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the app until the condition holds or the time is up; answers the condition. */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    private static void step() {
        ensureReset();
        carryOut();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        pause(5);
    }

    private static void carryOut() {
        ShadowApplication app = shadowOf(owner);
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<?> controller = services.remove(classOf(intent));
            if (controller != null) {
                controller.destroy();
            }
        }
        while ((intent = app.getNextStartedService()) != null) {
            startService(intent);
        }
        for (Class<?> cls : new ArrayList<>(services.keySet())) {
            ServiceController<?> controller = services.get(cls);
            if (!(controller.get() instanceof IntentService) && shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
        ShadowActivity.IntentForResult started;
        while ((started = app.getNextStartedActivityForResult()) != null) {
            app.getNextStartedActivity();
            if (owner.getPackageName().equals(started.intent.getComponent() != null
                    ? started.intent.getComponent().getPackageName() : null)) {
                launch(started.intent, started.requestCode >= 0 ? started.intent : null);
            } else {
                external.add(started.intent);
                System.out.println("[host] external intent: " + started.intent);
            }
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            finishTop();
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) {
        Class<? extends Service> cls = (Class<? extends Service>) classOf(intent);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static Class<?> classOf(Intent intent) {
        try {
            ComponentName component = intent.getComponent();
            return Class.forName(component.getClassName(), false, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent, Intent request) {
        if (!stack.isEmpty()) {
            ActivityController<?> below = stack.get(stack.size() - 1);
            below.pause().windowFocusChanged(false).stop();
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity((Class<? extends Activity>) classOf(intent), intent).setup();
        stack.add(controller);
        if (request != null) {
            requests.put(controller, request);
        }
        if (controller.get().isFinishing()) {
            finishTop();
        } else if (shadowOf(owner).peekNextStartedActivityForResult() == null) {
            // An activity that starts another at once never gets the window focus
            controller.windowFocusChanged(true);
        }
        return controller.get();
    }

    private static void finishTop() {
        ActivityController<?> controller = stack.remove(stack.size() - 1);
        Activity finished = controller.get();
        controller.pause().windowFocusChanged(false).stop().destroy();
        Intent request = requests.remove(controller);
        if (!stack.isEmpty()) {
            ActivityController<?> below = stack.get(stack.size() - 1);
            if (request != null) {
                ShadowActivity shadow = shadowOf(finished);
                shadowOf(below.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (below.get().isFinishing()) {
                // Android does not bring back an activity that finished on the result: it is destroyed
                stack.remove(stack.size() - 1);
                below.destroy();
                return;
            }
            below.restart().resume();
            if (shadowOf(owner).peekNextStartedActivityForResult() == null) {
                below.windowFocusChanged(true);
            }
        }
    }

    /** The back key on what the user sees: a shown dialog, else the top activity. */
    public static void back() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.onBackPressed();
        } else if (top() != null) {
            top().onBackPressed();
        }
        run(100);
    }

    /** Finds a view by id name on the dialog shown, else on the top activity. */
    public static View find(String idName) {
        int id = owner.getResources().getIdentifier(idName, "id", owner.getPackageName());
        if (id == 0) {
            id = owner.getResources().getIdentifier(idName, "id", "android");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null ? view : top().findViewById(id);
    }

    /** Clicks a view by id name, or a shown view or link by its text; in a list, the text's row. */
    public static void click(String idOrText) {
        View view = target(idOrText);
        if (view == null && clickLink(root(), idOrText)) {
            run(100);
            return;
        }
        if (view == null) {
            throw new IllegalArgumentException("Nothing to click: " + idOrText);
        }
        View row = rowOf(view);
        if (row != null) {
            AdapterView<?> list = (AdapterView<?>) row.getParent();
            int position = list.getPositionForView(row);
            list.performItemClick(row, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
        run(100);
    }

    /** Long-presses a view by id name or text as click finds it (a list row opens its context menu). */
    public static void longClick(String idOrText) {
        View view = target(idOrText);
        if (view == null) {
            throw new IllegalArgumentException("Nothing to click: " + idOrText);
        }
        View row = rowOf(view);
        (row != null ? row : view).performLongClick();
        run(100);
    }

    /** A view by id name, or a shown view by its text; null when there is none. */
    private static View target(String idOrText) {
        View view = idOrText.matches("[a-z_]+") ? find(idOrText) : null;
        return view != null ? view : findText(root(), idOrText);
    }

    /** The list row a view that takes no clicks of its own sits in, or null. */
    private static View rowOf(View view) {
        View row = view;
        while (!row.isClickable() && row.getParent() instanceof View && !(row.getParent() instanceof AdapterView)) {
            row = (View) row.getParent();
        }
        return !row.isClickable() && row.getParent() instanceof AdapterView ? row : null;
    }

    /** Clicks the link (a ClickableSpan) with that text in a shown TextView. */
    private static boolean clickLink(View view, String text) {
        if (view == null || !view.isShown()) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned) {
            Spanned spanned = (Spanned) ((TextView) view).getText();
            for (ClickableSpan span : spanned.getSpans(0, spanned.length(), ClickableSpan.class)) {
                if (text.contentEquals(spanned.subSequence(spanned.getSpanStart(span), spanned.getSpanEnd(span)))) {
                    span.onClick(view);
                    return true;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickLink(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View findText(View view, String text) {
        if (view == null || !view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into a field: it takes focus, gets the text and loses focus again as a user leaves it. */
    public static void type(String idName, String text) {
        TextView field = (TextView) find(idName);
        field.requestFocus();
        field.setText(text);
        field.clearFocus();
        run(50);
    }

    private static View root() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            return dialog.getWindow().getDecorView();
        }
        return top().getWindow().getDecorView();
    }

    /** What the screen shows: the activity, its shown texts and buttons, a dialog and the last toast. */
    public static String describe() {
        StringBuilder out = new StringBuilder();
        Activity activity = top();
        out.append("screen: ").append(activity == null ? "(none)" : activity.getClass().getSimpleName()).append('\n');
        if (activity != null) {
            describe(activity.getWindow().getDecorView(), out);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog:\n");
            describe(dialog.getWindow().getDecorView(), out);
        }
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null) {
            out.append("last toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        String id = view.getId() > 0 ? idName(view.getId()) : null;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            out.append("  ").append(view.getClass().getSimpleName());
            if (id != null) {
                out.append(" #").append(id);
            }
            if (view.isSelected()) {
                out.append(" [selected]");
            }
            if (text.getError() != null) {
                out.append(" [error: ").append(text.getError()).append(']');
            }
            out.append(": ").append(text.getText()).append('\n');
        } else if (view instanceof ImageView && id != null) {
            out.append("  ImageView #").append(id).append('\n');
        } else if (view.getClass().getSimpleName().equals("WebView")) {
            ShadowWebView web = shadowOf((android.webkit.WebView) view);
            out.append("  WebView #").append(id).append(": ").append(web.getLastLoadedUrl() != null ? web.getLastLoadedUrl()
                    : web.getLastLoadDataWithBaseURL() != null ? web.getLastLoadDataWithBaseURL().baseUrl : null).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                describe(group.getChildAt(i), out);
            }
        }
    }

    private static String idName(int id) {
        try {
            return owner.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Draws what the screen shows, the dialog over the activity, into a PNG file. */
    public static void screenshot(File file) throws IOException {
        if (top() == null) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Nothing draws frames here, so views still leaving with an animation would stay: they are gone
        clearLeaving(decor);
        canvas.drawColor(Color.BLACK);
        decor.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            canvas.drawColor(0x80000000);
            canvas.save();
            canvas.translate((decor.getWidth() - window.getWidth()) / 2f, (decor.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void clearLeaving(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            group.clearDisappearingChildren();
            for (int i = 0; i < group.getChildCount(); i++) {
                clearLeaving(group.getChildAt(i));
            }
        }
    }

    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
