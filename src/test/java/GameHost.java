import java.io.File;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator without a window, in this JVM, the way the host starts it,
 * and runs probes: Callable classes of the test tree loaded by the MIDlet's own class loader,
 * so they reach the game's classes as the game itself does.
 */
final class GameHost {
    private static ClassLoader midletLoader;

    private GameHost() {
    }

    static synchronized ClassLoader start() throws Exception {
        if (midletLoader == null) {
            // Runs only once per JVM. Test classes are on the app classpath so that ProbeMidlet
            // and the probes load through the MIDlet's class loader.
            Headless.main(new String[] {"--resizableDevice", "480", "696", "--appclasspath",
                "target/classes" + File.pathSeparator + "target/test-classes", "ProbeMidlet", "--propertiesjad",
                "src/main/midlet/fighter.jad"});
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            // Polls every 100 ms, up to 100 times (about 10 s), for the MIDlet to appear.
            for (int i = 0; i < 100 && midlet == null; i++) {
                Thread.sleep(100);
                midlet = MIDletBridge.getCurrentMIDlet();
            }
            midletLoader = midlet.getClass().getClassLoader();
        }
        return midletLoader;
    }

    /** Runs the probe class of that name in the MIDlet's class space and returns its result. */
    static Object run(String probe) throws Exception {
        // The cast works across loaders because Callable is a java.* class shared by both.
        return ((Callable<?>) start().loadClass(probe).getDeclaredConstructor().newInstance()).call();
    }
}
