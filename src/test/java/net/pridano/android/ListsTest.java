/*
 * Drives the main activity's two lists, Search and My Pluks, under Robolectric as a registered
 * user. The tests check row titles and order, descriptions, icons, greying of stale rows, context
 * menus and deletion, and they test the icon loader directly. Each test stores a uid, starts the
 * activity, acts through Host by view name or row text, and polls with Host.runUntil, because
 * searches, downloads and icon loads finish later. The helpers read the children of the laid-out
 * ListView rather than its adapter, so they see only rows on screen. keep() fills the content
 * store through the download service.
 */
package net.pridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.pridano.android.svc.ContentService;
import net.pridano.android.util.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubhost.Host;
import stubhost.HostRunner;
import unnamed.BusRegistrant;
import unnamed.CachedContent;

/** The My Pluks and Search lists and the icons in their rows. */
@RunWith(HostRunner.class)
public class ListsTest {
    private static final String UID = "0123456789abcdef";
    /**
     * Ids of three bundles the test server offers. keep() and the icon URLs are built from them,
     * and the titles checked below are the ones these bundles carry.
     */
    private static final String MORNING = "a1b2c3d4e5f60001";
    private static final String EVENING = "a1b2c3d4e5f60002";
    private static final String CINEMA = "a1b2c3d4e5f60003";
    private PlukApplication app;

    @Before
    public void setUp() {
        app = (PlukApplication) RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the uid is stored before Host.start creates the
        // activity.
        app.getSharedPreferences("PlukApplication", Context.MODE_PRIVATE).edit().putString("uid", UID).commit();
        // A null Uri starts the main activity without a deep link.
        Host.start(null);
    }

    @Test
    public void queryAnsweredAcrossRecreationAndHitOpened() {
        Host.click("search_action");
        Host.type("search", "news");
        // performClick submits at once, so the recreation that follows falls while the search is
        // still running.
        Host.find("submit").performClick();
        // A configuration change while the search runs (or just after) keeps the search and the list
        assertTrue(Host.recreate());
        // titles() returns an empty list until the ListView exists, so this poll can begin before
        // the list is built.
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Evening News")), 5000));
        // A TransitionDrawable marks an icon that was downloaded after the row was bound. A cached
        // icon comes as a plain BitmapDrawable, as the icon test below shows.
        assertTrue(Host.runUntil(() -> icon("Evening News").getDrawable() instanceof TransitionDrawable, 5000));
        assertTrue(Host.recreate());
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Evening News")), 2000));
        // After the second recreation the icon need only be present, since it may now come from
        // the bitmap cache without a transition.
        assertNotNull(icon("Evening News").getDrawable());
        Host.click("Evening News");
        assertTrue(Host.runUntil(() -> Host.find("content") != null, 10000));
        assertEquals("Evening News", ((TextView) Host.find("title")).getText().toString());
        // Opening a hit shows a ProgressDialog, and it must already be dismissed once the content
        // view is up.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The bundle opened from a search is stored with a record whose data names the query that
        // found it, here query:news.
        assertEquals("query:news", CachedContent.getRecord(app.getContentManager().getBundle(EVENING)).data);
    }

    @Test
    public void keptBundleListedAndOpened() {
        // keep() returns only once the bundle and its m.json exist, so the tab opened next can
        // list it.
        keep(MORNING);
        Host.click("mypluks_action");
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Morning Show")), 5000));
        assertEquals("Radio jingle of the morning show",
                ((TextView) row("Morning Show").findViewById(R.id.description)).getText().toString());
        assertTrue(Host.runUntil(() -> icon("Morning Show").getDrawable() instanceof TransitionDrawable, 5000));
        Host.click("Morning Show");
        assertTrue(Host.runUntil(() -> Host.find("content") != null, 10000));
        assertEquals("Morning Show", ((TextView) Host.find("title")).getText().toString());
    }

    @Test
    public void iconGoesToTheLastViewAskingForIt() {
        Host.click("search_action");
        // The loader is bound to the fragment in the container, passed as a BusRegistrant.
        // createExecutor() is chained before any load(), and shutdown() ends the test.
        BitmapLoader loader = new BitmapLoader((BusRegistrant) ((MainActivity) Host.top()).getSupportFragmentManager()
                .findFragmentById(R.id.container), app).createExecutor();
        String icons = "http://127.0.0.1:" + Host.server().getPort() + "/content/";
        Bitmap cached = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The bitmap is seeded under the CINEMA URL so that this load needs no request and yields
        // a BitmapDrawable wrapping exactly this bitmap.
        app.getBitmapCache().put(icons + CINEMA + "-sd.img", cached);
        ImageView first = new ImageView(app);
        ImageView second = new ImageView(app);
        // Two views ask for the same URL, and the second must still receive the bitmap, so one
        // request serves each view waiting for it.
        loader.load(first, icons + MORNING + "-sd.img");
        loader.load(second, icons + MORNING + "-sd.img");
        // The first row moves on to another icon, then to one in the cache
        loader.load(first, icons + EVENING + "-sd.img");
        // The last request on first is the cached icon, so neither the MORNING nor the EVENING
        // download may overwrite it when they land.
        loader.load(first, icons + CINEMA + "-sd.img");
        assertTrue(Host.runUntil(() -> second.getDrawable() instanceof TransitionDrawable, 5000));
        // The extra 500 ms lets any late download arrive, so the assertion below shows they were
        // dropped for first.
        Host.run(500);
        assertEquals(cached, ((BitmapDrawable) first.getDrawable()).getBitmap());
        loader.shutdown();
    }

    @Test
    public void myPluksEmptyStaleExpiredAndDelete() {
        Host.click("mypluks_action");
        // With nothing kept, the list shows its list_empty view.
        assertTrue(Host.runUntil(() -> Host.find("list_empty").isShown(), 5000));
        keep(MORNING);
        keep(EVENING);
        keep(CINEMA);
        // validUntil is compared in seconds since the epoch. EVENING ended one day ago, inside the
        // fourteen-day grace, so it stays listed but stale.
        long now = System.currentTimeMillis() / 1000;
        app.getContentManager().getBundle(EVENING).getItemMeta().validUntil = now - 24 * 3600;
        // Leaving the tab and coming back rebuilds the list, so the changed validUntil is read.
        Host.click("search_action");
        Host.click("mypluks_action");
        // Fresh ones first, newest first; the stale one greyed
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Cinema Trailer", "Morning Show", "Evening News")), 5000));
        assertFalse(Host.find("list_empty").isShown());
        // The stale row's title is disabled and its icon carries a colour filter, while a fresh
        // row's icon has none.
        assertFalse(row("Evening News").findViewById(R.id.title).isEnabled());
        assertNotNull(icon("Evening News").getColorFilter());
        assertNull(icon("Morning Show").getColorFilter());
        Host.click("Evening News");
        // Tapping a stale row shows the expired toast instead of opening it.
        assertEquals(app.getString(R.string.pluk_expired_text), ShadowToast.getTextOfLatestToast());
        Host.longClick("Evening News");
        // A stale row offers only Delete, while a fresh one also offers Share.
        assertEquals("[Delete]", menu());
        // Back dismisses the menu before the next long click.
        Host.back();
        Host.longClick("Morning Show");
        assertEquals("[Share, Delete]", menu());
        Host.click("Delete");
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Cinema Trailer", "Evening News")), 2000));
        // The bundle's directory under the app's content dir is removed, and this can lag behind
        // the list update, so it has its own poll.
        assertTrue(Host.runUntil(() -> !new File(app.getDir("content", Context.MODE_PRIVATE), MORNING).exists(), 5000));
        assertNull(app.getContentManager().getBundle(MORNING));
        // Fourteen days past its end a bundle is no longer listed and is deleted
        app.getContentManager().getBundle(CINEMA).getItemMeta().validUntil = now - 15 * 24 * 3600;
        Host.click("search_action");
        Host.click("mypluks_action");
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Evening News")), 5000));
        assertTrue(Host.runUntil(() -> !new File(app.getDir("content", Context.MODE_PRIVATE), CINEMA).exists(), 5000));
    }

    @Test
    public void searchErrorAnswers() {
        ((MainActivity) Host.top()).showError();
        Host.run(100);
        assertEquals(app.getString(R.string.nopluks_heading), ((TextView) Host.find("title")).getText().toString());
        Host.click("search_action");
        // A blank query is not sent, and the field is cleared to empty.
        Host.type("search", "   ");
        Host.click("submit");
        assertEquals("", ((TextView) Host.find("search")).getText().toString());
        Host.type("search", "zebra");
        Host.click("submit");
        // A query with no hits puts the search_no_results text into the empty view.
        assertTrue(Host.runUntil(() -> ((TextView) Host.find("empty")).getText().toString()
                .equals(app.getString(R.string.search_no_results)), 5000));
        Host.type("search", "news");
        // While the server is unavailable, submit must show the connection toast. The finally
        // block restores the server for the steps and tests that follow.
        Host.server().setUnavailable(true);
        try {
            Host.click("submit");
            assertTrue(Host.runUntil(() -> app.getString(R.string.search_error_connection)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            Host.server().setUnavailable(false);
        }
        // The same query again, with the keyboard's Go
        ((EditText) Host.find("search")).onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(Host.runUntil(() -> titles().equals(List.of("Evening News")), 5000));
        // A minimum version of 2.0 makes opening the hit fail with the generic connection toast
        // and no content view, and the next search brings up the forced upgrade dialog.
        Host.server().setMinVersion("2.0");
        try {
            Host.click("Evening News");
            assertTrue(Host.runUntil(() -> app.getString(R.string.generic_error_connection)
                    .equals(ShadowToast.getTextOfLatestToast()), 5000));
            assertNull(Host.find("content"));
            Host.type("search", "morning");
            Host.click("submit");
            assertTrue(Host.runUntil(() -> Host.describe().contains(app.getString(R.string.force_upgrade_title)), 5000));
        } finally {
            // Restored to 1.0, the value the other tests run against.
            Host.server().setMinVersion("1.0");
        }
    }

    /** Keeps a bundle on the phone as a download does. */
    private void keep(String id) {
        // The download runs in the background. The poll needs both the manager's entry and the
        // m.json file, for up to 10 s.
        ContentService.startDownload(app, id);
        assertTrue(Host.runUntil(() -> app.getContentManager().getBundle(id) != null
                && new File(app.getDir("content", Context.MODE_PRIVATE), id + "/m.json").isFile(), 10000));
    }

    /** The titles of the list's rows, top to bottom. */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        View list = Host.find("list");
        // The instanceof check in the loop condition gives an empty list while the list is missing
        // or is not a ListView, so polls may call this early.
        for (int i = 0; list instanceof ListView && i < ((ListView) list).getChildCount(); i++) {
            // Children without a title view are skipped.
            TextView title = ((ListView) list).getChildAt(i).findViewById(R.id.title);
            if (title != null) {
                titles.add(title.getText().toString());
            }
        }
        return titles;
    }

    /**
     * Returns the first laid-out row whose title matches, or null. icon() dereferences the result,
     * so naming a row that is not on screen throws a NullPointerException there.
     */
    private static View row(String title) {
        ListView list = (ListView) Host.find("list");
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.title);
            // contentEquals compares with the CharSequence directly, without building a String.
            if (text != null && title.contentEquals(text.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static ImageView icon(String title) {
        return row(title).findViewById(R.id.icon);
    }

    /** The items of the context menu shown. */
    private static List<String> menuItems(ViewGroup group, List<String> items) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                menuItems((ViewGroup) child, items);
            } else if (child instanceof TextView && child.getId() == android.R.id.title) {
                items.add(((TextView) child).getText().toString());
            }
        }
        return items;
    }

    private static String menu() {
        // The latest dialog's decor view holds the context menu. The result is List.toString, for
        // example [Share, Delete].
        View decor = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        return menuItems((ViewGroup) decor, new ArrayList<>()).toString();
    }
}
