import org.junit.Test;

/** In a JVM of its own: opening a catalogue entry ends the MIDlet. */
public class MoreGamesExitTest {
    @Test
    public void moreGamesSelectEnds() throws Exception {
        // The name is the binary name of the probe class nested in MenuProbes.
        GameHost.run("MenuProbes$MoreGamesSelectEnds");
    }
}
