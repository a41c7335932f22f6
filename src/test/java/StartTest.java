/*
 * Runs three of the StartProbes probes (start, hide/show, double select) through GameHost.run,
 * naming each nested probe class by its binary name.
 */
import org.junit.Test;

public class StartTest {
    @Test
    public void startsToMainMenu() throws Exception {
        // The name is plain text, so renaming the probe class means changing this string too.
        GameHost.run("StartProbes$StartsToMainMenu");
    }

    @Test
    public void hideShowPausesAndResumes() throws Exception {
        GameHost.run("StartProbes$HideShowPausesAndResumes");
    }

    @Test
    public void doubleSelectKeepsLoopRunning() throws Exception {
        GameHost.run("StartProbes$DoubleSelectKeepsLoopRunning");
    }
}
