// Stand-in for the device host: runs the app in Robolectric with the stub server on this machine.
package stubhost;

import java.io.File;
import java.io.IOException;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Starts the stub server on loopback once per JVM and points the app's api and cdn hosts at it
 * before the app is loaded. The server and this class stay outside the sandbox, so the app's
 * tests see the same server state.
 */
public final class HostRunner extends RobolectricTestRunner {
    private static final StubServer SERVER;

    static {
        try {
            SERVER = StubServer.start(0, new File("stubs/server"));
        } catch (IOException e) {
            throw new IllegalStateException("Unable to start the stub server", e);
        }
        for (String host : new String[] { "api", "cdn" }) {
            System.setProperty("net.pridano." + host + ".host", "127.0.0.1");
            System.setProperty("net.pridano." + host + ".port", Integer.toString(SERVER.getPort()));
        }
    }

    public static StubServer server() {
        return SERVER;
    }

    public HostRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("stubserver.")
                .doNotAcquireClass(HostRunner.class.getName())
                .build();
    }
}
