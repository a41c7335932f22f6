import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Probes of the main menu, the options and the game catalogue. */
public class MenuProbes {
    /** Presses a point of MainCanvas's 480x480 landscape buffer, as a touch on the phone's screen. */
    static void press(int x, int y) throws InterruptedException {
        MainCanvas canvas = MainCanvas.instance;
        // The 480x480 buffer lies turned on the screen: buffer y runs back along screen x, and
        // buffer x runs down screen y, centred in the spare height. On a 480x640 screen, (240,
        // 306) becomes (174, 320).
        canvas.pointerPressed(480 - y, x + (canvas.getHeight() - canvas.getWidth()) / 2);
        // The pause lets the press take effect before the probe goes on or looks at the result.
        Thread.sleep(300);
    }

    /**
     * Sends one key code to the canvas, then waits the same 300 ms as a press.
     */
    static void key(int code) throws InterruptedException {
        MainCanvas.instance.keyPressed(code);
        Thread.sleep(300);
    }

    /** Counts the pixels of a colour that the current screen paints. */
    static int painted(int color) {
        // The image matches the 480x480 buffer, so counts compare across screens.
        Image image = Image.createImage(480, 480);
        MainCanvas.instance.paintScreen(image.getGraphics());
        int[] pixels = new int[480 * 480];
        image.getRGB(pixels, 0, 480, 0, 0, 480, 480);
        int count = 0;
        for (int i = 0; i < pixels.length; i++) {
            // The mask drops alpha, so the colour must be given as plain 0xRRGGBB.
            if ((pixels[i] & 0xffffff) == color) {
                count++;
            }
        }
        return count;
    }

    /** A click on Options opens them; right raises the difficulty, up to its last value; back saves and returns. */
    public static class OptionsFromMenuSaved extends Probe {
        public Object call() throws Exception {
            menu();
            // The difficulty starts at 0 so the expected values 1 and 3 follow from the presses
            // alone.
            GameMidlet.aiSkillBase = 0;
            // The middle of menu row 3, with rows 56 px apart from y 110: 110 + 168 + 28 = 306.
            press(240, 110 + 3 * 56 + 28);
            assertEquals(2, MainCanvas.instance.currentScreenId);
            // Two presses of -2 (action 6) then one of -4 (action 3) should raise the difficulty
            // from 0 to 1.
            key(-2);
            key(-2);
            key(-4);
            assertEquals(1, GameMidlet.aiSkillBase);
            // Two more presses reach 3; the third checks that the value stays at 3 and does not
            // wrap.
            key(-4);
            key(-4);
            key(-4);
            assertEquals(3, GameMidlet.aiSkillBase);
            // -7 maps to action 2; screen 1 is the main menu.
            key(-7);
            assertEquals(1, MainCanvas.instance.currentScreenId);
            // Byte 2 of the settings record holds the difficulty.
            assertEquals(3, RenderContext.loadRecord("settings", 0)[2]);
            return null;
        }
    }

    /** Keys map to the screens' actions through whole entries of the code lists. */
    public static class KeysMapToActions extends Probe {
        public Object call() throws Exception {
            menu();
            // Entries are matched whole, so "4" does not match "-4", and "54" does not match
            // "-54".
            assertTrue(MainCanvas.listContains("-4,54", "54"));
            assertTrue(MainCanvas.listContains("-4,54", "-4"));
            assertFalse(MainCanvas.listContains("-4,54", "4"));
            assertFalse(MainCanvas.listContains("-54", "54"));
            // A list of only a blank holds no code.
            assertFalse(MainCanvas.listContains(" ", "5"));
            MainCanvas canvas = MainCanvas.instance;
            // Codes and actions pair by index. -5 and 53 both give action 1, and 99, which is in
            // no list, comes back unchanged.
            int[] codes = {-7, -6, -4, 54, -3, 52, -1, 50, -2, 56, -5, 53, 99};
            int[] actions = {2, 1, 3, 3, 4, 4, 5, 5, 6, 6, 1, 1, 99};
            for (int i = 0; i < codes.length; i++) {
                assertEquals("key " + codes[i], actions[i], canvas.mapKeyCode(codes[i]));
            }
            return null;
        }
    }

    /** Glyphs come from the alternative table first, then the primary; unknown ones take no room. */
    public static class FontGlyphsAndWidths extends Probe {
        public Object call() throws Exception {
            menu();
            MainCanvas canvas = MainCanvas.instance;
            // Ids 100 and 101 are the white and yellow atlases, and 102 is the font info, as
            // DataGen writes them.
            byte font = canvas.loadFont(new int[] {100, 101}, 102);
            int upper = canvas.textWidth("A", font);
            assertTrue(upper > 0);
            // Without the alternative table a lowercase letter falls back to its uppercase glyph.
            assertEquals(upper, canvas.textWidth("a", font));
            // Adding the alternative table gives lowercase letters glyphs of their own.
            canvas.loadAltFont(new int[] {100, 101}, 102, font);
            assertTrue(canvas.textWidth("a", font) > 0);
            // The width of a string is the sum of its glyph widths.
            assertEquals(canvas.textWidth("A", font) + canvas.textWidth("b", font), canvas.textWidth("Ab", font));
            // ¶ is in neither table, so it adds no width.
            assertEquals(0, canvas.textWidth("\u00b6", font));
            // Drops the fonts loaded here.
            canvas.clearFonts();
            return null;
        }
    }

    /** Wrapping keeps every line within the width, splits an over-long word, and loses no word. */
    public static class WrapWithinWidth extends Probe {
        public Object call() throws Exception {
            menu();
            MainCanvas canvas = MainCanvas.instance;
            String text = "one two three four five six seven eight nine ten";
            // 60 px with font 0 forces the ten words onto several lines.
            String[] lines = canvas.wrapText(text, 60, (byte) 0);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                assertTrue(lines[i], canvas.textWidth(lines[i], (byte) 0) <= 60);
                // Joining the lines with single spaces must rebuild the text, so breaks fall only
                // on the spaces between words.
                joined.append(i > 0 ? " " : "").append(lines[i]);
            }
            assertTrue(lines.length > 1);
            assertEquals(text, joined.toString());
            // One word wider than 60 px must still be split into lines that fit.
            lines = canvas.wrapText("abcdefghijklmnopqrstuvwxyz", 60, (byte) 0);
            assertTrue(lines.length > 1);
            assertTrue(canvas.textWidth(lines[0], (byte) 0) <= 60);
            return null;
        }
    }

    /** Resources are found by id in the shared or the language's file; a missing id gives null. */
    public static class ResourcesByIdAndLanguage extends Probe {
        public Object call() throws Exception {
            menu();
            assertEquals("en", MainCanvas.language);
            // With false the id is looked up in the language file, where text 0 is "Arcade". With
            // true it is looked up in the shared file, which has the atlas 100 but no texts.
            assertEquals("Arcade", MainCanvas.loadResource(0, false));
            assertTrue(MainCanvas.loadResource(100, true) instanceof Image);
            assertNull(MainCanvas.loadResource(0, true));
            // A catalogue entry has four parts: name, icon, url and text.
            Object[] entry = (Object[]) MainCanvas.findResourceById(1, "/gs_moregames.bin", "en");
            assertEquals(4, entry.length);
            assertTrue(entry[1] instanceof Image);
            assertTrue(((String) entry[2]).startsWith("http://localhost/"));
            // The catalogue holds ids 0 to 2 only.
            assertNull(MainCanvas.findResourceById(3, "/gs_moregames.bin", "en"));
            // A stream may hand a payload over in several reads.
            DataInputStream in = new DataInputStream(new FilterInputStream(RenderContext.openResource("gs_resources.bin")) {
                public int read(byte[] b, int off, int len) throws IOException {
                    return super.read(b, off, Math.min(len, 64));
                }
            });
            // The first entry of the shared file is the white atlas, id 100.
            assertEquals(100, in.readInt());
            // readObject is private, so it is reached through reflection.
            Method read = MainCanvas.class.getDeclaredMethod("readObject", DataInputStream.class);
            read.setAccessible(true);
            assertTrue(read.invoke(null, in) instanceof Image);
            return null;
        }
    }

    /** The settings record gives back every setting, and loadSettings reads the saved one. */
    public static class SettingsRoundTrip extends Probe {
        public Object call() throws Exception {
            menu();
            GameMidlet.aiSkillBase = 2;
            GameMidlet.playerCharacter = 5;
            GameMidlet.playerPalette = 7;
            GameMidlet.trainingGuard = 1;
            GameMidlet.trainingAction = 9;
            GameMidlet.trainingRecovery = 4;
            RenderContext.setVibrateEnabled(false);
            byte[] record = OptionsScreen.settingsRecord();
            RenderContext.saveRecord("settings", 0, record);
            // trainingGuard and trainingRecovery keep their values, so their checks only show the
            // load does not lose them.
            GameMidlet.aiSkillBase = 0;
            GameMidlet.playerCharacter = 0;
            GameMidlet.playerPalette = 0;
            GameMidlet.trainingAction = 0;
            // Vibration is turned back on, so a false read afterwards can only come from the
            // record.
            RenderContext.setVibrateEnabled(true);
            OptionsScreen.loadSettings();
            assertEquals(2, GameMidlet.aiSkillBase);
            assertEquals(5, GameMidlet.playerCharacter);
            assertEquals(7, GameMidlet.playerPalette);
            assertEquals(1, GameMidlet.trainingGuard);
            assertEquals(9, GameMidlet.trainingAction);
            assertEquals(4, GameMidlet.trainingRecovery);
            assertFalse(RenderContext.getVibrateEnabled());
            return null;
        }
    }

    /** More games lists the catalogue in the bitmap font, the highlighted row in its colour. */
    public static class MoreGamesListed extends Probe {
        public Object call() throws Exception {
            menu();
            // The middle of menu row 4, "More games": 110 + 224 + 28 = 362.
            press(240, 110 + 4 * 56 + 28);
            // Screen 0 is the catalogue.
            assertEquals(0, MainCanvas.instance.currentScreenId);
            // 0xffdc00 is the colour of the yellow atlas, which draws the highlighted row; the
            // other rows use white.
            int highlighted = painted(0xffdc00);
            assertTrue(highlighted > 0);
            assertTrue(painted(0xffffff) > highlighted);
            return null;
        }
    }

    /** Select on an entry hands its url to the host, which ends the game. */
    public static class MoreGamesSelectEnds extends Probe {
        public Object call() throws Exception {
            menu();
            // The loop runs on here, since the MIDlet has to end for this probe to pass.
            ProbeMidlet.release();
            press(240, 110 + 4 * 56 + 28);
            key(-5);
            // Waits up to 3 s for the MIDlet to drop its display.
            for (int i = 0; i < 30 && GameMidlet.display != null; i++) {
                Thread.sleep(100);
            }
            assertNull(GameMidlet.display);
            return null;
        }
    }
}
