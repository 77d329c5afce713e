package server;

import java.lang.reflect.Method;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Robolectric with the stand-in servers up and back at their seed before it creates the Application,
 * whose first start signs up a user on the community server. The servers run inside the sandbox, so
 * every test (and the test's own calls to their start()) shares them.
 */
public class StandInServerRunner extends RobolectricTestRunner {

    /** The stand-in servers, each with a static start() that starts it once per JVM and reset(). */
    private static final Class<?>[] SERVERS = {
            CommunityServer.class,
            PushServer.class,
    };

    public StandInServerRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        for (Class<?> server : SERVERS) {
            // Each server is called through the sandbox's own copy of its class and by reflection.
            // A cast to this loader's class would fail, and its statics are not the ones the
            // test's code sees.
            Object started = sandbox.bootstrappedClass(server).getMethod("start").invoke(null);
            // reset() runs before every test, even when start() found the server already up.
            started.getClass().getMethod("reset").invoke(started);
        }
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
