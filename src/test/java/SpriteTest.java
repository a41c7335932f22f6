/*
 * Runs five sprite checks, each by handing GameHost.run the binary name of a nested SpriteProbes
 * class ("Outer$Inner"), so the real checks live in those probe classes and these methods only
 * name them.
 */
import org.junit.Test;

public class SpriteTest {
    @Test
    public void costumesAndMirror() throws Exception {
        // The string must match the nested class name exactly, because it is passed as text and
        // not as a class reference.
        GameHost.run("SpriteProbes$CostumesAndMirror");
    }

    @Test
    public void packedIdsReachEntries() throws Exception {
        GameHost.run("SpriteProbes$PackedIdsReachEntries");
    }

    @Test
    public void paletteRemapRecolours() throws Exception {
        GameHost.run("SpriteProbes$PaletteRemapRecolours");
    }

    @Test
    public void animationAdvanceAndBounds() throws Exception {
        GameHost.run("SpriteProbes$AnimationAdvanceAndBounds");
    }

    @Test
    public void characterParsedOnce() throws Exception {
        GameHost.run("SpriteProbes$CharacterParsedOnce");
    }
}
