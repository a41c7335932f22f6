/*
 * Each test runs one dialogue probe by its binary class name through GameHost.run, which starts
 * the headless game once and calls the probe inside the MIDlet's class loader.
 */
import org.junit.Test;

public class DialogueTest {
    @Test
    public void arcadeOpensWithDialogue() throws Exception {
        // The dollar sign names a nested class, the form ClassLoader.loadClass expects.
        GameHost.run("DialogueProbes$ArcadeOpensWithDialogue");
    }

    @Test
    public void winBlockThenNextOpponent() throws Exception {
        GameHost.run("DialogueProbes$WinBlockThenNextOpponent");
    }

    @Test
    public void blocksFromBankEntry() throws Exception {
        GameHost.run("DialogueProbes$BlocksFromBankEntry");
    }

    @Test
    public void longPageScrollsAndSkips() throws Exception {
        GameHost.run("DialogueProbes$LongPageScrollsAndSkips");
    }
}
