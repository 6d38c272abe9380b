// Stand-in for starting the app on a device: the README's start command runs this in Robolectric.
package stubhost;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would, does what the steps say as a user would, then prints what the
 * screen shows and writes a screenshot.
 *
 * Properties: launch.uid (a stored uid, as after a registration), launch.uri (a VIEW intent's data),
 * launch.steps (';'-separated: type:id=text, click:id-or-text, longclick:id-or-text, open:uri,
 * recreate (a configuration change), back, wait:ms, tone:Hz, print, shot:file),
 * launch.shot (default target/screen.png).
 */
@RunWith(HostRunner.class)
public final class Launch {

    @Test
    public void launch() throws Exception {
        String uid = System.getProperty("launch.uid", "");
        if (!uid.isEmpty()) {
            RuntimeEnvironment.getApplication().getSharedPreferences("PlukApplication", Context.MODE_PRIVATE)
                    .edit().putString("uid", uid).commit();
        }
        String uri = System.getProperty("launch.uri", "");
        System.out.println("[host] stub server on http://127.0.0.1:" + Host.server().getPort());
        Host.start(uri.isEmpty() ? null : Uri.parse(uri));
        for (String step : System.getProperty("launch.steps", "").split(";")) {
            step(step.trim());
        }
        Host.run(500);
        System.out.print(Host.describe());
        File shot = new File(System.getProperty("launch.shot", "target/screen.png"));
        Host.screenshot(shot);
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    private static void step(String step) throws Exception {
        if (step.isEmpty()) {
            return;
        }
        System.out.println("[host] step " + step);
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        switch (verb) {
            case "type":
                Host.type(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
                break;
            case "click":
                Host.click(arg);
                break;
            case "open":
                Host.open(Uri.parse(arg));
                break;
            case "longclick":
                Host.longClick(arg);
                break;
            case "recreate":
                Host.top().recreate();
                Host.run(300);
                break;
            case "back":
                Host.back();
                break;
            case "wait":
                Host.run(Long.parseLong(arg));
                break;
            case "tone":
                Host.toneHz = Integer.parseInt(arg);
                break;
            case "print":
                System.out.print(Host.describe());
                break;
            case "shot":
                Host.screenshot(new File(arg));
                break;
            default:
                throw new IllegalArgumentException("Unknown step: " + step);
        }
    }
}
