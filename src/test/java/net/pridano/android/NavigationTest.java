package net.pridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubhost.HostRunner;
import unnamed.DocumentFragment;
import unnamed.MoreFragment;
import unnamed.MyPluksFragment;
import unnamed.PlukFragment;
import unnamed.ResponseFragment;

@RunWith(HostRunner.class)
public class NavigationTest {
    private static final String UID = "0123456789abcdef";
    private static final String ITEM = "a1b2c3d4e5f60001";

    @Before
    public void registered() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE)
                .edit().putString("uid", UID).commit();
    }

    private static FragmentManager fragments() {
        return ((MainActivity) Host.top()).getSupportFragmentManager();
    }

    private static Fragment shown() {
        return fragments().findFragmentById(R.id.container);
    }

    private static boolean selected(String tab) {
        return Host.find(tab).isSelected();
    }

    private static String status() {
        return ((TextView) Host.find("status")).getText().toString();
    }

    private static ShadowWebView page() {
        // The content view is looked up on each call, so a new document gets a fresh shadow.
        return shadowOf((WebView) Host.find("content"));
    }

    @Test
    public void tabsAndBack() {
        MainActivity main = Host.start(null);
        assertTrue(shown() instanceof PlukFragment);

        Host.click("mypluks_action");
        assertTrue(shown() instanceof MyPluksFragment);
        assertTrue(selected("mypluks_action"));
        assertFalse(selected("pluk_action"));
        Host.click("search_action");
        assertTrue(shown() instanceof SearchFragment);
        assertTrue(selected("search_action"));
        Host.click("more_action");
        assertTrue(shown() instanceof MoreFragment);

        // A document opened from More goes onto the back stack as its only entry, and More stays
        // selected. Tapping More again returns to its list.
        Host.click("terms");
        assertTrue(shown() instanceof DocumentFragment);
        assertEquals(1, fragments().getBackStackEntryCount());
        assertTrue(selected("more_action"));
        Host.click("more_action");
        assertTrue(shown() instanceof MoreFragment);

        Host.click("about");
        ShadowWebView page = page();
        // Two history entries let the WebView go back, so the first back is spent on goBack and
        // the document stays.
        page.pushEntryToHistory("about");
        page.pushEntryToHistory("link");
        Host.back();
        assertTrue(shown() instanceof DocumentFragment);
        assertEquals(1, page.getGoBackInvocations());
        // After one goBack the page has no earlier entry, so this back pops the document.
        Host.back();
        assertTrue(shown() instanceof MoreFragment);

        // A tab switch clears the back stack left by help, so the count reads 0.
        Host.click("help");
        Host.click("search_action");
        assertTrue(shown() instanceof SearchFragment);
        assertEquals(0, fragments().getBackStackEntryCount());

        // The 300 ms run lets the new activity come up. It keeps the Search tab and fragment.
        main.recreate();
        Host.run(300);
        assertNotSame(main, Host.top());
        assertTrue(selected("search_action"));
        assertTrue(shown() instanceof SearchFragment);
        // Back on a root tab finishes the activity, leaving no top activity.
        Host.back();
        assertEquals(null, Host.top());

        // A launch from the home screen while the app's task exists
        ActivityController<MainActivity> again = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // A launcher intent for an activity that is not its task's root finishes at once, so no
        // second copy sits over the existing task.
        shadowOf(again.get()).setIsTaskRoot(false);
        assertTrue(again.create().get().isFinishing());
    }

    @Test
    public void deepLinks() {
        // The search link opens Search, fills the field with q and runs the query.
        Host.start(Uri.parse("pluk://search?q=news"));
        assertTrue(Host.runUntil(() -> Host.describe().contains("Evening News"), 5000));
        assertTrue(selected("search_action"));
        assertEquals("news", ((TextView) Host.find("search")).getText().toString());
        Host.type("search", "jingle");
        // An unknown link leaves the screen as it is, including text typed since.
        Host.open(Uri.parse("pluk://nowhere"));
        assertEquals("jingle", ((TextView) Host.find("search")).getText().toString());

        Host.open(Uri.parse("pluk://list"));
        assertTrue(shown() instanceof MyPluksFragment);
        assertTrue(selected("mypluks_action"));
        Host.open(Uri.parse("pluk://home"));
        assertTrue(shown() instanceof PlukFragment);
        assertEquals("Tap the button to pluk", status());
        Host.click("more_action");
        // The home link with pluk=1 goes back from More to the main tab and starts recording.
        Host.open(Uri.parse("pluk://home?pluk=1"));
        // recording: the button gives way to the sonar
        assertEquals(View.INVISIBLE, Host.find("button").getVisibility());
        Host.back();

        // A pluk link with the item id and a trailing slash sends a pluk for that item, opens its
        // response with the Pluk tab selected, and passes the query into the page as
        // link:from=web.
        Host.open(Uri.parse("pluk://pluk/" + ITEM + "/?from=web"));
        assertTrue(Host.runUntil(() -> shown() instanceof ResponseFragment, 10000));
        assertTrue(selected("pluk_action"));
        assertTrue(Host.server().getPluks().stream().anyMatch(p -> p.startsWith(UID + " " + ITEM + " ")));
        assertTrue(page().getLastLoadDataWithBaseURL().data.contains("link:from=web"));
        Fragment response = shown();
        // A return link for the same item reuses the shown response fragment and reloads it with
        // the new query at the end of the base URL.
        Host.open(Uri.parse("pluk://return/" + ITEM + "/?again=1"));
        assertSame(response, shown());
        assertTrue(page().getLastLoadDataWithBaseURL().baseUrl.endsWith("?again=1"));
        page().pushEntryToHistory("page");
        page().pushEntryToHistory("link");
        // Back with page history goes back inside the WebView and keeps the fragment.
        Host.back();
        assertSame(response, shown());
        assertEquals(1, page().getGoBackInvocations());

        Host.click("more_action");
        // From another tab, a return link brings the response back with one back stack entry.
        Host.open(Uri.parse("pluk://return/" + ITEM + "/?b=2"));
        assertTrue(shown() instanceof ResponseFragment);
        assertTrue(selected("pluk_action"));
        assertTrue(page().getLastLoadDataWithBaseURL().baseUrl.endsWith("?b=2"));
        assertEquals(1, fragments().getBackStackEntryCount());

        // Links that are logged and ignored
        Host.click("more_action");
        // Each link is refused: an unknown host, no trailing slash, upper-case hex, a 17-character
        // id, and a return for an id other than the one that was plucked.
        for (String link : new String[] { "pluk://nowhere", "pluk://pluk/" + ITEM, "pluk://pluk/A1B2C3D4E5F60001/",
                "pluk://pluk/" + ITEM + "0/", "pluk://return/a1b2c3d4e5f60009/" }) {
            Host.open(Uri.parse(link));
            assertTrue(link, shown() instanceof MoreFragment);
        }
    }

    @Test
    public void unhandledLinkAtLaunchOpensPlukTab() {
        // A link nobody handles at launch falls back to the Pluk tab, which is shown selected.
        Host.start(Uri.parse("pluk://nowhere"));
        assertTrue(shown() instanceof PlukFragment);
        assertTrue(selected("pluk_action"));
    }
}
