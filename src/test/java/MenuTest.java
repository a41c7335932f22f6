/*
 * Runs menu probes in the shared headless game by passing nested MenuProbes class names to
 * GameHost.run. MoreGamesSelectEnds is absent because it ends the MIDlet, so MoreGamesExitTest
 * runs it in a JVM of its own.
 */
import org.junit.Test;

public class MenuTest {
    /**
     * The name is joined to MenuProbes with a dollar sign, the binary form of a nested class.
     */
    private static void probe(String name) throws Exception {
        GameHost.run("MenuProbes$" + name);
    }

    @Test
    public void optionsFromMenuSaved() throws Exception {
        probe("OptionsFromMenuSaved");
    }

    @Test
    public void keysMapToActions() throws Exception {
        probe("KeysMapToActions");
    }

    @Test
    public void fontGlyphsAndWidths() throws Exception {
        probe("FontGlyphsAndWidths");
    }

    @Test
    public void wrapWithinWidth() throws Exception {
        probe("WrapWithinWidth");
    }

    @Test
    public void resourcesByIdAndLanguage() throws Exception {
        probe("ResourcesByIdAndLanguage");
    }

    @Test
    public void settingsRoundTrip() throws Exception {
        probe("SettingsRoundTrip");
    }

    @Test
    public void moreGamesListed() throws Exception {
        probe("MoreGamesListed");
    }
}
