import org.junit.Test;

/** In a JVM of its own: Exit ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitEndsMidlet() throws Exception {
        // The probe is a nested class, so it is named with $.
        GameHost.run("StartProbes$ExitEndsMidlet");
    }
}
