/*
 * Checks graphics and data loading inside the running game: fighters drawn in each costume and
 * mirrored, packed ids resolved to archive entries, PNG palette remapping, animation timing in
 * three play modes, and caching of a character's parsed tables. CostumesAndMirror uses the three
 * helpers: spawn makes a fighter, drawn paints it into a fresh image, and holds searches those
 * pixels by colour and column.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

/** Probes of the sprite sheets, the archives and the characters' data. */
public class SpriteProbes {
    /** Draws the fighter with its feet at (100, 150) of a white image; returns the pixels. */
    static int[] drawn(Fighter f) {
        // A new mutable image starts all white, so any pixel in a costume colour comes from the
        // fighter.
        Image image = Image.createImage(200, 200);
        // Fighter.draw paints through this static field, so pointing it at the image captures the
        // drawing.
        RenderContext.graphics = image.getGraphics();
        // Positions carry 8 fractional bits: a fighter at 25600 is at 100 px, giving cameraX 0 and
        // its feet at column 100.
        GameMidlet.cameraX = (f.position[0] >> 8) - 100;
        GameMidlet.cameraY = -150;
        f.draw();
        int[] pixels = new int[200 * 200];
        image.getRGB(pixels, 0, 200, 0, 0, 200, 200);
        return pixels;
    }

    /**
     * Index i lies in column i % 200, so this searches a vertical strip from fromX up to but not
     * including toX, across all rows, ignoring alpha.
     */
    static boolean holds(int[] pixels, int color, int fromX, int toX) {
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xffffff) == color && i % 200 >= fromX && i % 200 < toX) {
                return true;
            }
        }
        return false;
    }

    static Fighter spawn(int character, int palette) {
        // The static count is zeroed before each spawn, so each of the 72 spawns below sees a
        // count of zero.
        Fighter.fighterCount = 0;
        return Fighter.spawn(character, 100, 0, palette);
    }

    /** Every character in every costume shows in that costume's colour, mirrored facing left. */
    public static class CostumesAndMirror extends Probe {
        public Object call() throws Exception {
            menu();
            for (int c = 0; c < 8; c++) {
                for (int p = 0; p < 8; p++) {
                    Fighter f = spawn(c, p);
                    // Costume 7 takes its body colour from randomCostumeColors; the others take
                    // the first colour of their costumeColors entry.
                    int body = p == 7 ? GameMidlet.randomCostumeColors[c][1] : GameMidlet.costumeColors[c][p][0];
                    assertTrue("character " + c + " costume " + p, holds(drawn(f), body, 0, 200));
                }
                Fighter f = spawn(c, 0);
                attack(f, 1);
                // The middle frame of the heavy punch: its arm reaches 40 px ahead of the feet.
                f.frameTime = 200 << 16 | 1 << 2 | 1;
                int body = GameMidlet.costumeColors[c][0][0];
                int limb = GameMidlet.costumeColors[c][0][1];
                int[] right = drawn(f);
                // Columns 140 and up are at least 40 px ahead of the feet. The arm may show in the
                // body or the limb colour, so either counts.
                assertTrue(holds(right, body, 140, 200) || holds(right, limb, 140, 200));
                // Facing -1 must move the reach to columns below 60 and leave nothing at 140 or
                // beyond.
                f.facing = -1;
                int[] left = drawn(f);
                assertTrue(holds(left, body, 0, 60) || holds(left, limb, 0, 60));
                assertTrue(!holds(left, body, 140, 200) && !holds(left, limb, 140, 200));
            }
            return null;
        }
    }

    /** A packed id names an archive and an entry; the entry's bytes start where its offset says. */
    public static class PackedIdsReachEntries extends Probe {
        public Object call() throws Exception {
            menu();
            // 0x10000c4 splits into type 1 and index 0xc4, which is 196.
            assertEquals(1, RenderContext.extractType(0x10000c4));
            assertEquals(196, RenderContext.extractIndex(0x10000c4));
            DataInputStream sheet = RenderContext.openResourceStream(0x10000c4);
            // The entry opens with a packed id of its own, 0x10000c5, the next index of the same
            // archive, followed by a byte of 8.
            assertEquals(0x10000c5, RenderContext.readPackedInt(sheet));
            assertEquals(8, sheet.readUnsignedByte());
            DataInputStream portrait = RenderContext.openResourceStream(0x1000013);
            assertArrayEquals(new int[] {0, 1, 1}, new int[] {portrait.readUnsignedByte(), portrait.readUnsignedByte(),
                portrait.readUnsignedByte()});
            return null;
        }
    }

    /** A palette remap rewrites the PLTE colours and its CRC, so the image still decodes, recoloured. */
    public static class PaletteRemapRecolours extends Probe {
        public Object call() throws Exception {
            menu();
            int png = 0x3000000 | 41;
            RenderContext.setColorRemap(GameMidlet.costumeColors[0][0], new int[] {0x123456, 0x654321});
            Image image = RenderContext.loadRemappedImage(png);
            int[] pixels = new int[image.getWidth() * image.getHeight()];
            image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
            boolean recoloured = false;
            boolean base = false;
            // One pixel of the new colour proves the remap took; no pixel of the old body colour
            // proves none was left.
            for (int i = 0; i < pixels.length; i++) {
                recoloured |= (pixels[i] & 0xffffff) == 0x123456;
                base |= (pixels[i] & 0xffffff) == GameMidlet.costumeColors[0][0][0];
            }
            assertTrue(recoloured);
            assertTrue(!base);
            return null;
        }
    }

    /** Once stops at the end, loop wraps keeping the overshoot, ping-pong turns back; bounds span all frames. */
    public static class AnimationAdvanceAndBounds extends Probe {
        /**
         * The three frames last 100, 50 and 80 ms, 230 ms in all.
         */
        static SpriteAnimation animation(int mode) {
            SpriteAnimation a = new SpriteAnimation(3, 3, mode, 0);
            a.setFrameData(0, 0, 0, 100, 0, 0);
            a.setFrameData(1, 1, 0, 50, 0, 0);
            a.setFrameData(2, 2, 0, 80, 0, 0);
            return a;
        }

        public Object call() throws Exception {
            menu();
            // From t = 1 (frame 0, flag 1), 120 ms passes frame 0's 100 ms and lands 20 ms into
            // frame 1.
            int t = animation(0).advance(1, 120);
            assertEquals(1, SpriteAnimation.unpackFrame(t));
            assertEquals(0, SpriteAnimation.unpackFlags(animation(0).advance(t, 200)));
            // 250 ms runs 20 past the 230 ms end, so the loop keeps those 20 ms in frame 0.
            t = animation(1).advance(1, 250);
            assertEquals(20, SpriteAnimation.unpackTime(t));
            assertEquals(0, SpriteAnimation.unpackFrame(t));
            // 240 ms overruns the end by 10, so ping-pong turns back with flag 2. Then 300 ms is
            // more than the 220 left to the start, so it turns forward again with flag 1.
            t = animation(2).advance(1, 240);
            assertEquals(2, SpriteAnimation.unpackFlags(t));
            assertEquals(1, SpriteAnimation.unpackFlags(animation(2).advance(t, 300)));
            // Turned at the start 20 ms early, it plays forward from there.
            t = animation(2).advance(10 << 16 | 2, 30);
            t = animation(2).advance(t, 50);
            assertEquals(30, SpriteAnimation.unpackTime(t));
            assertEquals(1, SpriteAnimation.unpackFlags(t));
            SpriteSheet portraits = RenderContext.loadSprite(0x10000c4, false);
            int[] bounds = new int[4];
            SpriteAnimation.load(0x1000013, 0).getBounds(portraits, 0, bounds, 0);
            assertArrayEquals(new int[] {-28, -56, 28, 0}, bounds);
            return null;
        }
    }

    /** A character's file gives its tables once; a second spawn reuses them. */
    public static class CharacterParsedOnce extends Probe {
        public Object call() throws Exception {
            menu();
            Fighter f = spawn(3, 0);
            // The reference is kept so that assertSame can show the second spawn reuses this very
            // array rather than parsing again.
            short[][] boxes = Fighter.hitBoxes[3];
            assertEquals(11 * 4, boxes.length);
            assertEquals(Fighter.stateTable[3][56], Fighter.stateTable[3][45]);
            assertEquals(Fighter.stateTable[3][58], Fighter.stateTable[3][47]);
            assertEquals(28, Fighter.collisionBoxes[3].length);
            assertEquals(2, f.moves.length);
            f = spawn(3, 0);
            assertSame(boxes, Fighter.hitBoxes[3]);
            assertEquals(2, f.moves.length);
            return null;
        }
    }
}
