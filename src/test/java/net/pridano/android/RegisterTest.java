/*
 * Covers the registration screen shown when no uid is stored. The tests check field filtering and
 * validation before anything is sent, errors the server returns, a forced upgrade, failed and
 * cancelled connections, survival across recreation, and the document links in the blurb. fillIn
 * types into the three fields, and check compares a field's text and its error, where null means
 * no error. The uid preference shows success: it is set once the server accepts the user and stays
 * null after a failed try.
 */
package net.pridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Map;

import org.apache.http.HttpHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubhost.Host;
import stubhost.HostRunner;
import unnamed.TextFilters;

@RunWith(HostRunner.class)
public class RegisterTest {
    private static final String EMAIL = "jane@example.com";
    /**
     * Error texts compared word for word with what the fields show.
     */
    private static final String REQUIRED = "This field is required.";
    private static final String NO_COUNTRY = "Please start the number with + and the country code.";

    private static String uid() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE)
                .getString("uid", null);
    }

    private static void fillIn(String name, String mobile, String email) {
        Host.type("name", name);
        Host.type("mobile", mobile);
        Host.type("email", email);
    }

    private static void check(String id, String text, String error) {
        assertEquals(text, field(id).getText().toString());
        // getError() is null when a field has no error, so it is mapped to null before toString
        // could be called on it.
        assertEquals(error, field(id).getError() == null ? null : field(id).getError().toString());
    }

    private static TextView field(String id) {
        return (TextView) Host.find(id);
    }

    private static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    @Test
    public void newUserRegisters() {
        MainActivity main = Host.start(null);
        fillIn("Jane Doe", "+44 20 7946 0000", EMAIL);
        Host.click("submit");
        // Success returns to the main activity started here. It stays open with the Pluk tab
        // selected.
        assertTrue(Host.runUntil(() -> Host.top() == main, 5000));
        // The server stores the number with its spaces removed, keyed by the new uid.
        assertEquals(Map.of("name", "Jane Doe", "phone", "+442079460000", "email", EMAIL),
                Host.server().getUsers().get(uid()));
        assertFalse(main.isFinishing());
        assertTrue(Host.find("pluk_action").isSelected());
    }

    /**
     * The mcc234 qualifier makes the focused empty mobile field start with +44, and leaving it
     * untouched clears it and gives the required error.
     */
    @Test
    @Config(qualifiers = "mcc234")
    public void fieldsValidateBeforeAnythingIsSent() {
        Host.start(null);
        TextView mobile = field("mobile");
        mobile.requestFocus();
        assertEquals("+44 ", mobile.getText().toString());
        mobile.clearFocus();
        check("mobile", "", REQUIRED);

        // The name is trimmed with inner whitespace collapsed, the number keeps only digits and
        // the plus sign, and the email is trimmed with its case kept.
        fillIn(" Jane \t Doe ", "44 20 7946 0000", " Jane@Example.COM ");
        check("name", "Jane Doe", null);
        check("mobile", "442079460000", NO_COUNTRY);
        check("email", "Jane@Example.COM", null);
        // A chain of the collapsing chain and a missing filter collapses the same
        assertEquals("a b", TextFilters.chain(null, TextFilters.collapseWhitespace()).correct(" a \t b ").toString());
        // +0 counts as no country code, so the number gets the same error as one without +.
        Host.type("mobile", "+0 20 7946 0000");
        check("mobile", "+02079460000", NO_COUNTRY);
        // Punctuation is stripped, so +44 (0)20-79 becomes +4402079 without an error, while
        // +441234 is rejected as invalid.
        Host.type("mobile", "+44 (0)20-79");
        check("mobile", "+4402079", null);
        Host.type("mobile", "+44 12 34");
        check("mobile", "+441234", "Please enter a valid mobile number.");
        Host.type("email", "jane@example");
        check("email", "jane@example", "Please enter a valid email address.");

        // A blank name blocks the submit. No progress dialog appears, focus moves to the name, and
        // the error text shows in name_error with no icon on the field, while mobile keeps its
        // error icon.
        Host.type("name", " ");
        Host.click("submit");
        assertFalse(dialogShown());
        assertTrue(field("name").hasFocus());
        check("name", "", REQUIRED);
        assertEquals(View.VISIBLE, Host.find("name_error").getVisibility());
        assertEquals(REQUIRED, field("name_error").getText().toString());
        assertNull(field("name").getCompoundDrawables()[2]);
        assertNotNull(mobile.getCompoundDrawables()[2]);
        assertEquals(View.INVISIBLE, Host.find("mobile_error").getVisibility());
    }

    @Test
    public void registrationOutlivesRecreation() {
        MainActivity main = Host.start(null);
        fillIn("Jane Doe", "+44 20 7946 0000", "jane@");
        Activity first = Host.top();
        // After recreation the typed text and the email error are restored on the new activity.
        first.recreate();
        Host.run(100);
        assertTrue(Host.top() != first);
        check("email", "jane@", "Please enter a valid email address.");
        check("name", "Jane Doe", null);

        Host.type("email", EMAIL);
        // The recreation is queued before the tap, so it comes before any answer
        Host.top().recreate();
        Host.find("submit").performClick();
        assertTrue(Host.runUntil(() -> Host.top() == main, 5000));
        assertNotNull(uid());
    }

    @Test
    public void serverAnswersReachTheScreen() throws Exception {
        Host.start(null);
        // Details the screen lets through but the server refuses: a name over 64 characters and
        // a number of more than 15 digits
        fillIn("J".repeat(65), "+44 1234 5678 9012 345", EMAIL);
        // IME_ACTION_GO on the last field submits the form as the button does.
        field("email").onEditorAction(EditorInfo.IME_ACTION_GO);
        assertTrue(Host.runUntil(() -> field("name").getError() != null, 5000));
        // The server's refusals land on the fields, focus goes to the name, and no dialog is left
        // showing.
        check("name", "J".repeat(65), "Please enter a valid name.");
        check("mobile", "+44123456789012345", "Please enter a valid mobile number.");
        check("email", EMAIL, null);
        assertTrue(field("name").hasFocus());
        assertFalse(dialogShown());

        Host.type("name", "Jane Doe");
        Host.type("mobile", "+44 20 7946 0000");
        // Raising the minimum version to 1.1 brings up the Update required dialog. OK opens the
        // store page for the app's package, and the app closes without a uid.
        Host.server().setMinVersion("1.1");
        try {
            Host.click("submit");
            assertTrue(Host.runUntil(() -> Host.describe().contains("Update required"), 5000));
            Host.click("OK");
        } finally {
            Host.server().setMinVersion("1.0");
        }
        assertEquals(Uri.parse("market://details?id=net.pridano.android"), Host.external().get(0).getData());
        assertTrue(Host.runUntil(() -> Host.top() == null, 2000));
        assertNull(uid());

        // The next start shows the details of the failed try
        Host.start(null);
        check("name", "Jane Doe", null);
        check("mobile", "+442079460000", null);
        check("email", EMAIL, null);

        // A port that is bound and then closed refuses connections, so the submit fails quickly
        // with the connection toast.
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        HttpHost server = Host.apiHost(new HttpHost("127.0.0.1", closed));
        // This socket is bound but never accepts, so the request gets no answer and the progress
        // dialog stays up.
        try (ServerSocket silent = new ServerSocket(0)) {
            Host.click("submit");
            assertTrue(Host.runUntil(() -> ShadowToast.getLatestToast() != null, 5000));
            assertEquals("Registration failed. Please check your connection.", ShadowToast.getTextOfLatestToast());

            // A server that never answers: a pause keeps the one progress, and cancelling it ends the registration
            Host.apiHost(new HttpHost("127.0.0.1", silent.getLocalPort()));
            Host.click("submit");
            assertTrue(dialogShown());
            // callActivityOnPause and callActivityOnResume run the lifecycle without recreating.
            // Back then cancels the single dialog and finishes the screen.
            new Instrumentation().callActivityOnPause(Host.top());
            new Instrumentation().callActivityOnResume(Host.top());
            Host.back();
            assertTrue(Host.runUntil(() -> Host.top() == null, 2000));
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
        } finally {
            Host.apiHost(server);
        }
        // The extra run gives a late answer time to set the uid, and it must stay null.
        Host.run(200);
        assertNull(uid());
    }

    @Test
    public void blurbLinksOpenDocuments() {
        Host.start(null);
        // A blurb link opens DocumentActivity, which loads the document from the test server's
        // /docs/ path.
        Host.click("Privacy Policy");
        assertEquals(DocumentActivity.class, Host.top().getClass());
        assertEquals("Privacy Policy", field("title").getText().toString());
        WebView page = (WebView) Host.find("content");
        ShadowWebView shadow = shadowOf(page);
        String docs = "http://127.0.0.1:" + Host.server().getPort() + "/docs/";
        assertEquals(docs + "privacy.html", shadow.getLastLoadedUrl());

        // A host-lookup error on the first page swaps in the bundled offline.html.
        shadow.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", docs + "privacy.html");
        assertEquals("file:///android_asset/offline.html", shadow.getLastLoadedUrl());
        // The user follows a link in the page, which fails too: no second fallback
        page.loadUrl(docs + "terms.html");
        shadow.pushEntryToHistory(docs + "privacy.html");
        shadow.pushEntryToHistory(docs + "terms.html");
        shadow.getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "unreachable", docs + "terms.html");
        // With history present, the error leaves the failed URL as the last one loaded rather than
        // the offline page.
        assertEquals(docs + "terms.html", shadow.getLastLoadedUrl());

        // The first back goes back inside the WebView, and the second closes the document and
        // returns to registration.
        Host.back();
        assertEquals(DocumentActivity.class, Host.top().getClass());
        assertEquals(1, shadow.getGoBackInvocations());
        Host.back();
        assertEquals(RegisterActivity.class, Host.top().getClass());
    }
}
