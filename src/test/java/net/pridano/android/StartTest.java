/*
 * Checks which screen the app opens at launch. With no uid stored it shows RegisterActivity. With
 * a uid in the PlukApplication preferences it shows MainActivity with the pluk_action tab
 * selected.
 */
package net.pridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import stubhost.Host;
import stubhost.HostRunner;

@RunWith(HostRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensRegistration() {
        Host.start(null);
        assertEquals(RegisterActivity.class, Host.top().getClass());
    }

    @Test
    public void storedUidSelectsPlukTab() {
        // commit writes the uid at once, so it is present before Host.start launches the app.
        RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE)
                .edit().putString("uid", "0123456789abcdef").commit();
        Host.start(null);
        assertEquals(MainActivity.class, Host.top().getClass());
        assertTrue(Host.find("pluk_action").isSelected());
    }
}
