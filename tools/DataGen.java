/*
 * DataGen writes the placeholder data files of the game: the archives b.mbf and
 * pcr_000.mbf .. pcr_007.mbf, the font and text files gs_resources.bin and
 * gs_resources_en.bin, gs_moregames.bin, and silent sounds.
 *
 * Run from the repository root:
 *   java tools/DataGen.java src/main/resources
 *
 * Base colours of the characters, {body, limb} = PLTE indexes 1 and 2 of each
 * character sheet (GameMidlet.costumeColors[c][0]):
 *   {{0xC84028, 0x782818}, {0x5AA0DC, 0x28508C}, {0x50A048, 0x286028}, {0xD2B464, 0x8C6E3C},
 *    {0x788296, 0x464C60}, {0xE6788C, 0x963C50}, {0x965AC8, 0x5A3282}, {0xF0AA28, 0xA06418}}
 *
 * Times are read as signed shorts, so a box that lasts a whole animation ends at 32767.
 */

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * The static tables below describe the placeholder content, and main turns them into archives and
 * resource files through the small encoders further down; all multi-byte fields are big-endian
 * DataOutputStream writes, except in the WAV header, which reverses its bytes.
 */
public class DataGen {
    /**
     * Palette index 0 of every generated image. A new indexed raster starts all zero, so untouched
     * pixels are this colour, and png writes a tRNS chunk that makes index 0 transparent; painting
     * KEY (as inside the guard-spark rings) therefore cuts holes.
     */
    static final int KEY = 0xFF00FF;

    /**
     * Body and limb colour per character; characterSheet puts them at palette indexes 1 and 2, the
     * portraits use the body colour, and main prints both.
     */
    static final int[][] COLOURS = {
        {0xC84028, 0x782818}, {0x5AA0DC, 0x28508C}, {0x50A048, 0x286028}, {0xD2B464, 0x8C6E3C},
        {0x788296, 0x464C60}, {0xE6788C, 0x963C50}, {0x965AC8, 0x5A3282}, {0xF0AA28, 0xA06418}};
    /**
     * Also used by englishTexts as texts 30..37, so the order must follow COLOURS and PORTRAIT.
     */
    static final String[] NAMES = {"Ember", "Frost", "Moss", "Dune", "Slate", "Coral", "Violet", "Amber"};

    // b.mbf portrait animation index of each character (TextBox.playerSpriteIds)
    static final int[] PORTRAIT = {25, 26, 24, 22, 20, 21, 19, 23};

    // Character sheet frames: x, y, w, h, anchor x, anchor y (the feet centre of the figure)
    static final int STAND = 0, CROUCH = 1, PUNCH = 2, AIR = 3, DOWN = 4, KICK = 5;
    /**
     * Only the first four columns go into the sheet; the anchor columns are used by
     * characterEntries to build animation anchors, e.g. STAND anchors at (20, 96), the bottom
     * centre of its 40x96 rect.
     */
    static final int[][] POSES = {
        {0, 0, 40, 96, 20, 96}, {40, 0, 40, 64, 20, 64}, {80, 0, 80, 96, 20, 96},
        {160, 0, 40, 80, 20, 80}, {200, 0, 96, 24, 48, 24}, {296, 0, 80, 64, 20, 64}};

    // State animations 0..27: {pose, duration, anchor shift x, anchor shift y} per frame
    static final int[][][] STATE_ANIMS = {
        {{STAND, 400, 0, 0}},                                   // 0 idle
        {{STAND, 200, 0, 0}, {STAND, 200, 0, 2}},               // 1 walk forward
        {{STAND, 125, 0, 0}, {STAND, 125, 0, 2}},               // 2 step forward
        {{STAND, 200, 0, 0}, {STAND, 200, 0, 2}},               // 3 walk back
        {{STAND, 125, 0, 0}, {STAND, 125, 0, 2}},               // 4 step back
        {{CROUCH, 400, 0, 0}},                                  // 5 crouch
        {{CROUCH, 100, 0, 0}},                                  // 6 jump start
        {{AIR, 400, 0, 0}},                                     // 7 jump air
        {{CROUCH, 150, 0, 0}},                                  // 8 landing
        {{STAND, 150, -4, 0}, {STAND, 150, -6, 0}},             // 9 dash
        {{STAND, 200, 0, 0}},                                   // 10 dash end
        {{STAND, 400, 4, 0}},                                   // 11 hit
        {{STAND, 400, 4, 0}},                                   // 12 low hit
        {{CROUCH, 400, 4, 0}},                                  // 13 overhead hit
        {{STAND, 400, 6, 0}},                                   // 14 hit
        {{AIR, 300, 4, 0}},                                     // 15 knocked airborne
        {{STAND, 400, 4, 0}},                                   // 16 block
        {{CROUCH, 400, 4, 0}},                                  // 17 crouch block
        {{PUNCH, 300, 0, 0}},                                   // 18 hold
        {{AIR, 400, 0, 0}},                                     // 19 thrown
        {{DOWN, 600, 0, 0}},                                    // 20 down
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 21 get-up
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 22
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 23
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 24 landing recovery
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 25
        {{CROUCH, 200, 0, 0}, {STAND, 200, 0, 0}},              // 26
        {{STAND, 400, 0, 0}}};                                  // 27
    // Looping states. 15 and 18 play once: Fighter waits for their end.
    static final int[] LOOPING = {0, 1, 3, 5, 7, 16, 17, 19};

    // Hurt boxes (stored units, scaled by 24/32 on reading): top, left, right, bottom
    static final int[][] HURT = {{-120, -30, 30, 0}, {-85, -30, 30, 0}, {-107, -30, 30, 0}, {-32, -64, 64, 0}};
    /**
     * One HURT row index per state, 28 entries to match STATE_ANIMS; e.g. state 20 (down) uses row
     * 3, the wide low box.
     */
    static final int[] STATE_HURT = {0, 0, 0, 0, 0, 1, 1, 2, 1, 0, 0, 0, 0, 1, 0, 2, 0, 1, 0, 2, 3, 1, 1, 1, 1, 1, 1, 0};

    // Moves 0..10: jab, heavy, low kick, launcher, throw, throw follow-up, overhead,
    // dash move, air move, special, chain follow-up
    static final int[][] MOVE_POSES = {
        {STAND, PUNCH, STAND}, {STAND, PUNCH, STAND}, {CROUCH, KICK, CROUCH}, {CROUCH, PUNCH, STAND},
        {STAND, PUNCH, STAND}, {PUNCH, PUNCH, STAND}, {STAND, PUNCH, STAND}, {STAND, PUNCH, STAND},
        {AIR, KICK, AIR}, {CROUCH, PUNCH, STAND}, {STAND, PUNCH, STAND}};
    /**
     * Per-frame durations of the three move frames; the attack box starts at frame 0's end and
     * lasts frame 1, so for the jab it runs from 100 to 200 ms.
     */
    static final int[][] MOVE_TIMES = {
        {100, 100, 200}, {150, 100, 250}, {100, 100, 200}, {120, 120, 260}, {100, 100, 200}, {100, 150, 250},
        {150, 100, 200}, {100, 100, 200}, {100, 150, 200}, {150, 150, 250}, {100, 100, 200}};
    /**
     * HURT row of each move's full-length hurt box; the low kick uses the crouch row and the air
     * move uses the air row.
     */
    static final int[] MOVE_HURT = {0, 0, 1, 0, 0, 0, 0, 0, 2, 0, 0};
    // Attack box, active in the middle frame: top, left, right, bottom
    static final int[][] MOVE_BOX = {
        {-101, 13, 83, -69}, {-101, 13, 88, -61}, {-21, 13, 83, 0}, {-127, 7, 67, -53}, {-107, 13, 60, -27},
        {-107, 13, 83, -13}, {-107, 13, 80, -53}, {-101, 13, 88, -61}, {-80, 7, 80, -27}, {-107, 13, 90, -40},
        {-101, 13, 83, -61}};
    // Hit records: x knockback, y knockback, reaction ms, block ms, flags, damage
    static final int[][] PUSH = {
        {160, -267, 250, 150, 8 | 32, 6}, {267, -400, 400, 250, 8 | 64, 12}, {160, -267, 300, 150, 4 | 32, 7},
        {133, -1600, 500, 250, 256 | 64 | 16, 10}, {0, 0, 400, 0, 512, 0}, {400, -800, 600, 0, 256, 15},
        {200, -333, 400, 200, 2 | 16, 9}, {267, -400, 400, 250, 16 | 64, 10}, {160, -267, 300, 150, 8 | 32, 7},
        {400, -800, 600, 300, 256 | 64, 15}, {200, -333, 300, 200, 16 | 32, 8}};
    // Impulse records: type, duration ms, distance (24.8 px, scaled by 24/32 on reading); special 9
    // steps 60 px, then a stop record
    static final int[][] IMPULSE = {
        {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0},
        {-1, 0, 0}, {-1, 0, 0}, {-1, 0, 0}, {1, 300, 20480, -1, 0, 0}, {-1, 0, 0}};

    // Chain rows: continues, from, window start, window end, button flags, to, delay
    static final int[][] CHAINS = {
        {0, 0, 150, 350, 32, 10, 200}, {1, 10, 150, 350, 128, 1, 200}, {0, 1, 200, 450, 32, 2, 250}};

    /**
     * args[0] is the output directory and must be given, otherwise indexing args fails before
     * anything is written.
     */
    public static void main(String[] args) throws IOException {
        // Headless mode lets the AWT font metrics and image drawing used below run without a
        // display.
        System.setProperty("java.awt.headless", "true");
        File dir = new File(args[0]);
        dir.mkdirs();
        // Shared archive; its sheets tag their image ids with 1 in the top byte (see
        // commonEntries).
        write(dir, "b.mbf", archive(commonEntries()));
        for (int c = 0; c < 8; c++) {
            // The "pcr_00" prefix plus one digit only yields the expected names for c below 10;
            // here c is 0..7.
            write(dir, "pcr_00" + c + ".mbf", archive(characterEntries(c)));
        }
        // The upper-case file carries only the three font entries, since no texts are passed.
        write(dir, "gs_resources.bin", fontFile("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 .,!?'-:/()", null));
        // The lower-case file carries its own font entries plus the English texts.
        write(dir, "gs_resources_en.bin", fontFile("abcdefghijklmnopqrstuvwxyz", englishTexts()));
        write(dir, "gs_moregames.bin", moreGames());
        // Every listed sound gets the same silent WAV under its own name.
        String[] sounds = {"confirmation", "fight", "hit", "hit_guard", "you_lose", "you_win"};
        for (int i = 0; i < sounds.length; i++) {
            write(dir, sounds[i] + ".wav", silentWav());
        }
        // One MIDI file for music, written once.
        write(dir, "music_confirmation.mid", quietMidi());
        for (int c = 0; c < 8; c++) {
            // hex pads to six digits, so 0x5AA0DC prints as 5AA0DC, matching the table in the
            // header comment.
            System.out.println("character " + c + " " + NAMES[c] + ": {0x" + hex(COLOURS[c][0]) + ", 0x" + hex(COLOURS[c][1]) + "}");
        }
    }

    // ---- b.mbf ----

    static byte[][] commonEntries() throws IOException {
        // 226 slots so index 225 (the stage PNG) exists; slots left null are written by archive
        // with size 0 and offset 0.
        byte[][] e = new byte[226][];
        // Packed ids carry a tag in the top byte and an entry index in the low bits: b | 197 names
        // entry 197 of this set, while character archives use (3 + c) << 24.
        int b = 1 << 24;

        // Portraits: sheet 196, PNG 197, animations 19..26
        int[] pal = new int[9];
        // Index 0 is the transparent key; indexes 1..8 get the eight body colours in the loop.
        pal[0] = KEY;
        int[][] frames = new int[8][];
        for (int c = 0; c < 8; c++) {
            pal[c + 1] = COLOURS[c][0];
            // Portrait tiles sit side by side, 56 px each: character 3 is at x = 168.
            frames[c] = new int[] {c * 56, 0, 56, 56};
        }
        // 448 = 8 x 56, one tile per character.
        BufferedImage img = image(448, 56, pal);
        Graphics2D g = img.createGraphics();
        for (int c = 0; c < 8; c++) {
            fill(g, pal[c + 1], c * 56, 0, 56, 56);
            // Frame c, 1000 ms, anchored at (28, 56), the bottom centre of its 56x56 tile; the
            // entry index comes from PORTRAIT, so character 0 is entry 25.
            e[PORTRAIT[c]] = anim(new int[][] {{c, 1000, 28, 56}});
        }
        // The sheet names its image by packed id, and the PNG is placed in the very next entry.
        e[196] = sheet(b | 197, frames);
        e[197] = png(img);

        // Landing dust: sheet 200, PNG 201, animation 39
        img = image(144, 10, new int[] {KEY, 0x969696});
        g = img.createGraphics();
        // The three puffs grow in size and all end at y = 10, and each sheet frame below uses the
        // same rect as its oval.
        oval(g, 0x969696, 0, 4, 36, 6);
        oval(g, 0x969696, 36, 2, 48, 8);
        oval(g, 0x969696, 84, 0, 60, 10);
        e[200] = sheet(b | 201, new int[][] {{0, 4, 36, 6}, {36, 2, 48, 8}, {84, 0, 60, 10}});
        e[201] = png(img);
        // Each anchor is (width / 2, height), the bottom centre of that puff; e.g. frame 1 is
        // 48x8, anchored at (24, 8).
        e[39] = anim(new int[][] {{0, 80, 18, 6}, {1, 80, 24, 8}, {2, 80, 30, 10}});

        // Hit spark 184 and guard spark 185: sheet 202, PNG 203
        img = image(108, 24, new int[] {KEY, 0xFFE63C, 0x96D2FF});
        g = img.createGraphics();
        // xs are running sums of sizes (0, 0 + 12, 12 + 18), so the three hit frames span 54 px
        // and the guard copies start at x = 54, filling the 108-px sheet.
        int[] sizes = {12, 18, 24};
        int[] xs = {0, 12, 30};
        int[][] sparkFrames = new int[6][];
        for (int i = 0; i < 3; i++) {
            int s = sizes[i];
            // Centres each square vertically in the 24-px strip: s = 12 gives o = 6.
            int o = (24 - s) / 2;
            fill(g, 0xFFE63C, xs[i], o, s, s);
            oval(g, 0x96D2FF, 54 + xs[i], o, s, s);
            // Repaints the inside with the key colour, leaving a 3-px ring around a transparent
            // centre.
            oval(g, KEY, 54 + xs[i] + 3, o + 3, s - 6, s - 6);
            sparkFrames[i] = new int[] {xs[i], o, s, s};
            // Frames 0..2 are hit sparks and 3..5 guard sparks, in matching sizes.
            sparkFrames[i + 3] = new int[] {54 + xs[i], o, s, s};
        }
        e[202] = sheet(b | 203, sparkFrames);
        e[203] = png(img);
        // Anchors are half the size, so each spark is centred on its point, e.g. 12 for the 24-px
        // frame.
        e[184] = anim(new int[][] {{0, 60, 6, 6}, {1, 60, 9, 9}, {2, 60, 12, 12}});
        e[185] = anim(new int[][] {{3, 60, 6, 6}, {4, 60, 9, 9}, {5, 60, 12, 12}});

        // Touch pad: sheet 219, PNG 220. Frame 0 the pad (drawn at its top-left), frame 1 a highlight.
        int size = 28;
        int gap = 2;
        // Animation id per cell; the 0 cells (centre and lower corners) get neither a square nor
        // an animation.
        int[][] grid = {{157, 160, 159}, {156, 0, 158}, {0, 155, 0}};
        img = image(120, 92, new int[] {KEY, 0x5A5A64, 0xFA8C14});
        g = img.createGraphics();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                if (grid[i][j] != 0) {
                    fill(g, 0x5A5A64, gap + (gap + size) * j, gap + (gap + size) * i, size, size);
                    // Each cell animation shows frame 1, the highlight, with the negated cell
                    // top-left as anchor, e.g. (-32, -2) for i = 0, j = 1, while the pad itself
                    // (anim 154) uses anchor 0, 0.
                    e[grid[i][j]] = anim(new int[][] {{1, 1000, -(gap + (gap + size) * j), -(gap + (gap + size) * i)}});
                }
            }
        }
        // The highlight square sits right of the pad, at x = 92, matching sheet frame 1.
        fill(g, 0xFA8C14, 92, 0, size, size);
        e[219] = sheet(b | 220, new int[][] {{0, 0, 92, 92}, {92, 0, size, size}});
        e[220] = png(img);
        e[154] = anim(new int[][] {{0, 1000, 0, 0}});

        // Side buttons: sheet 221, PNG 222. 163 pressed (Fighter.spriteIds[0]), 162 normal.
        img = image(88, 44, new int[] {KEY, 0xFA8C14, 0x5A5A64});
        g = img.createGraphics();
        // Frame 0 is the orange button and frame 1 the grey one.
        oval(g, 0xFA8C14, 0, 0, 44, 44);
        oval(g, 0x5A5A64, 44, 0, 44, 44);
        e[221] = sheet(b | 222, new int[][] {{0, 0, 44, 44}, {44, 0, 44, 44}});
        e[222] = png(img);
        // Anchored at (22, 22), the centre of the 44-px circle; 163 shows frame 0 and 162 frame 1.
        e[163] = anim(new int[][] {{0, 1000, 22, 22}});
        e[162] = anim(new int[][] {{1, 1000, 22, 22}});

        // Stage: sheet 224, PNG 225, ground from y = 240 (GameMidlet.stageGround)
        img = image(400, 360, new int[] {KEY, 0x323C50, 0x5A5046});
        g = img.createGraphics();
        // Sky from 0 to 240 and ground from 240 to 360, so the ground line is at y = 240.
        fill(g, 0x323C50, 0, 0, 400, 240);
        fill(g, 0x5A5046, 0, 240, 400, 120);
        e[224] = sheet(b | 225, new int[][] {{0, 0, 400, 360}});
        e[225] = png(img);
        return e;
    }

    // ---- pcr_00c.mbf ----

    static byte[][] characterEntries(int c) throws IOException {
        // Ids in this archive carry 3 + c in the top byte: character 0 uses 3 << 24.
        int base = (3 + c) << 24;
        int moveCount = MOVE_POSES.length;
        // Entry layout: 0 the character data, 1..animCount the animations (28 states, then 11
        // moves), then the sheet and its PNG; with 39 animations the sheet is entry 40, the PNG 41
        // and the array length 42.
        int animCount = STATE_ANIMS.length + moveCount;
        int sheetIndex = 1 + animCount;
        byte[][] e = new byte[sheetIndex + 2][];

        for (int s = 0; s < STATE_ANIMS.length; s++) {
            int[][] f = new int[STATE_ANIMS[s].length][];
            for (int i = 0; i < f.length; i++) {
                int[] p = STATE_ANIMS[s][i];
                // The frame anchor is the pose anchor plus the state's shift: the second walk
                // frame is STAND (20, 96) + (0, 2) = (20, 98).
                f[i] = new int[] {p[0], p[1], POSES[p[0]][4] + p[2], POSES[p[0]][5] + p[3]};
            }
            // State s goes to entry 1 + s, because entry 0 is reserved for the character data.
            e[1 + s] = anim(f);
        }
        for (int m = 0; m < moveCount; m++) {
            int[][] f = new int[3][];
            for (int i = 0; i < 3; i++) {
                int p = MOVE_POSES[m][i];
                // Move frames use the pose anchor unshifted.
                f[i] = new int[] {p, MOVE_TIMES[m][i], POSES[p][4], POSES[p][5]};
            }
            // Move m follows the states, at entry 29 + m.
            e[1 + STATE_ANIMS.length + m] = anim(f);
        }

        int[][] frames = new int[POSES.length][];
        for (int i = 0; i < POSES.length; i++) {
            // Only the rect is kept; the anchors already went into the animations.
            frames[i] = new int[] {POSES[i][0], POSES[i][1], POSES[i][2], POSES[i][3]};
        }
        // The sheet points at the PNG in the entry right after it.
        e[sheetIndex] = sheet(base | (sheetIndex + 1), frames);
        e[sheetIndex + 1] = png(characterSheet(COLOURS[c][0], COLOURS[c][1]));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Fighter.loadCharacter
        out.writeByte(animCount);
        for (int a = 0; a < animCount; a++) {
            // Each animation is listed by packed id plus a looping flag; moves are never looping,
            // and states loop only if LOOPING lists them.
            out.writeInt(base | (1 + a));
            out.writeBoolean(a < STATE_ANIMS.length && contains(LOOPING, a));
        }
        out.writeByte(0);
        // Equals base | (sheetIndex - 1), here base | 39, the last move animation; the subtraction
        // cannot borrow into the top byte because sheetIndex is 40.
        out.writeInt((base | sheetIndex) - 1);

        // Fighter.spawn: moves
        int tweak = c % 3 - 1;
        out.writeByte(moveCount);
        for (int m = 0; m < moveCount; m++) {
            // The move's position in the animation list above (28 + m), which is one less than its
            // entry index.
            out.writeByte(STATE_ANIMS.length + m);
            // Two boxes follow: the hurt box and the attack box.
            out.writeByte(2);
            int[] h = HURT[MOVE_HURT[m]];
            // Hurt box of type 0 from 0 to 32767, so it covers the whole animation.
            box(out, 0, 0, 32767, h, 0);
            int start = MOVE_TIMES[m][0];
            // Attack box of type 1 during the middle frame; for the heavy move it runs from 150 to
            // 250. The last byte is m, the index of this move's row in the hit records below.
            box(out, 1, start, start + MOVE_TIMES[m][1], MOVE_BOX[m], m);
            // Three table values per record, so special 9 with six values writes two records and
            // the others one.
            out.writeByte(IMPULSE[m].length / 3);
            for (int r = 0; r < IMPULSE[m].length; r += 3) {
                out.writeByte(IMPULSE[m][r]);
                // Each record is type, zero short, duration, distance, zero short.
                out.writeShort(0);
                out.writeShort(IMPULSE[m][r + 1]);
                out.writeShort(IMPULSE[m][r + 2]);
                out.writeShort(0);
            }
        }
        // hit records, one per move
        out.writeByte(PUSH.length);
        for (int m = 0; m < PUSH.length; m++) {
            int[] p = PUSH[m];
            out.writeShort(p[0]);
            out.writeShort(p[1]);
            out.writeShort(p[2]);
            out.writeShort(p[3]);
            out.writeShort(p[4]);
            // Only positive damage is shifted, so the throw keeps 0 and the heavy's 12 becomes 11,
            // 12 or 13 by character.
            out.writeByte(p[5] > 0 ? p[5] + tweak : 0);
        }
        // The 68-byte table goes between the hit records and the state hurt boxes, so its size
        // fixes where the reader finds them.
        out.write(stateTable());
        // hurt boxes of states 0..27
        for (int s = 0; s < STATE_HURT.length; s++) {
            int[] h = HURT[STATE_HURT[s]];
            // One box per state, covering 0..32767; unlike box, the four coordinates here are
            // written as shorts.
            out.writeByte(1);
            out.writeShort(0);
            out.writeShort(32767);
            out.writeShort(h[0]);
            out.writeShort(h[1]);
            out.writeShort(h[2]);
            out.writeShort(h[3]);
        }
        // The row count comes first, then the seven fields of each row at their byte or short
        // widths.
        out.writeByte(CHAINS.length);
        for (int i = 0; i < CHAINS.length; i++) {
            int[] r = CHAINS[i];
            out.writeByte(r[0]);
            out.writeByte(r[1]);
            out.writeShort(r[2]);
            out.writeShort(r[3]);
            out.writeByte(r[4]);
            out.writeByte(r[5]);
            out.writeShort(r[6]);
        }
        // Entry 0 is filled last, after every id it refers to is known.
        e[0] = bytes.toByteArray();
        return e;
    }

    /**
     * Each coordinate is written as one byte, so box values must stay within -128..127; the tables
     * here do, the lowest being -127.
     */
    static void box(DataOutputStream out, int type, int start, int end, int[] b, int push) throws IOException {
        out.writeByte(type);
        out.writeShort(start);
        out.writeShort(end);
        out.writeByte(b[0]);
        out.writeByte(b[1]);
        out.writeByte(b[2]);
        out.writeByte(b[3]);
        out.writeByte(push);
    }

    // 17 rows x 4 columns (buttons 16, 32, 64, 128); rows as in Fighter.moveSequences
    static byte[] stateTable() {
        // 17 rows x 4 button columns; every byte not set below stays 0xFF.
        byte[] t = new byte[68];
        java.util.Arrays.fill(t, (byte) 0xFF);
        int[][] rows = {
            {0, 9, 9}, {1, 9, 9}, {2, 9, 9}, {3, 9, 9}, {4, 9, 9}, {5, 9, 1}, {6, 9, 1}, {7, 9, 1}, {8, 9, 1},
            {9, 9, 1}, {10, 6, 1}, {11, 0, 1}, {12, 6, 3}, {13, 2, 2}, {14, 0, 1}, {15, 8, 8}, {16, 7, 7}};
        for (int i = 0; i < rows.length; i++) {
            // Per header, columns 1 and 3 are the 32 and 128 buttons; each row gets both of its
            // values there.
            t[rows[i][0] * 4 + 1] = (byte) rows[i][1];
            t[rows[i][0] * 4 + 3] = (byte) rows[i][2];
        }
        // 60 = 15 x 4, row 15, column 0 (button 16).
        t[60] = 8; // the air move
        // 64 = 16 x 4, row 16, column 0.
        t[64] = 7; // the dash move
        return t;
    }

    static BufferedImage characterSheet(int body, int limb) {
        // 376 px wide, the right edge of the KICK rect (296 + 80); body is palette index 1 and
        // limb index 2, as the header states.
        BufferedImage img = image(376, 96, new int[] {KEY, body, limb});
        Graphics2D g = img.createGraphics();
        // stand
        head(g, body, limb, 0, 0);
        fill(g, body, 8, 20, 24, 40);
        fill(g, limb, 14, 24, 8, 30);
        fill(g, limb, 9, 60, 9, 36);
        fill(g, limb, 22, 60, 9, 36);
        // crouch
        head(g, body, limb, 40, 0);
        fill(g, body, 48, 20, 24, 26);
        fill(g, limb, 56, 24, 8, 18);
        fill(g, limb, 44, 46, 32, 18);
        // punch: the arm sticks out forward
        head(g, body, limb, 80, 0);
        fill(g, body, 88, 20, 24, 40);
        // The arm runs from x = 100 to 160, the right edge of the 80-px PUNCH rect.
        fill(g, limb, 100, 28, 60, 8);
        fill(g, limb, 89, 60, 9, 36);
        fill(g, limb, 102, 60, 9, 36);
        // air
        head(g, body, limb, 160, 0);
        fill(g, body, 168, 20, 24, 32);
        fill(g, limb, 174, 24, 8, 22);
        fill(g, limb, 166, 52, 28, 14);
        fill(g, limb, 170, 66, 12, 14);
        // down: lying, head behind
        oval(g, body, 200, 4, 20, 20);
        fill(g, body, 220, 6, 40, 18);
        fill(g, limb, 260, 10, 36, 14);
        // low kick: crouched, the front leg sticks out forward
        head(g, body, limb, 296, 0);
        fill(g, body, 304, 20, 24, 26);
        fill(g, limb, 312, 24, 8, 18);
        fill(g, limb, 300, 46, 16, 18);
        // The leg runs to x = 376, the end of the KICK rect and of the sheet.
        fill(g, limb, 316, 54, 60, 8);
        return img;
    }

    /**
     * A 20-px head centred in a 40-px frame (x + 10 to x + 30), with a 4-px limb-coloured eye
     * towards the forward side at x + 24.
     */
    static void head(Graphics2D g, int body, int limb, int x, int y) {
        oval(g, body, x + 10, y, 20, 20);
        fill(g, limb, x + 24, y + 7, 4, 4);
    }

    // ---- archive, sheet, animation ----

    // [int length][int 8n][int n][n x (size, offset)][data]; PNG entries are laid out last
    static byte[] archive(byte[][] entries) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[entries.length];
        // Pass 0 writes the non-PNG entries and pass 1 the PNGs, so all image data follows the
        // other data; offsets count from the start of the data block.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < entries.length; i++) {
                // Null entries are skipped and keep offset 0.
                if (entries[i] != null && isPng(entries[i]) == (pass == 1)) {
                    offsets[i] = data.size();
                    data.write(entries[i]);
                }
            }
        }
        ByteArrayOutputStream inner = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(inner);
        // Eight bytes per table row (size, offset), followed by the entry count.
        out.writeInt(8 * entries.length);
        out.writeInt(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeInt(entries[i] == null ? 0 : entries[i].length);
            out.writeInt(offsets[i]);
        }
        // The data block follows the table directly.
        data.writeTo(out);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        out = new DataOutputStream(file);
        // The outer prefix is the size of everything after it, so a file is 4 bytes longer than
        // this value.
        out.writeInt(inner.size());
        inner.writeTo(out);
        return file.toByteArray();
    }

    static boolean isPng(byte[] b) {
        // Matches the first four bytes of the PNG signature; anything 8 bytes or shorter is never
        // treated as a PNG.
        return b.length > 8 && b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G';
    }

    // image id (packed int, 4-byte form), frames {x, y, w, h}, no pairs
    static byte[] sheet(int imageId, int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Per header, 4 marks the four-byte form of the packed image id that follows.
        out.writeByte(4);
        out.writeInt(imageId);
        out.writeByte(frames.length);
        for (int i = 0; i < frames.length; i++) {
            int[] f = frames[i];
            // x, y, w, h each take 16 bits of one long; h is not masked, so every field must be
            // non-negative and below 65536, which all frames here are.
            out.writeLong((long) f[0] << 48 | (long) f[1] << 32 | (long) f[2] << 16 | f[3]);
        }
        // Zero pairs, as the header notes.
        out.writeByte(0);
        return bytes.toByteArray();
    }

    // one part per frame: {sheet frame, duration ms, anchor x, anchor y}
    static byte[] anim(int[][] frames) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(frames.length);
        // The frame count is written twice after a leading 0 byte; each frame is a short duration,
        // one part, its sheet frame byte and the two anchor shorts.
        out.writeByte(frames.length);
        for (int i = 0; i < frames.length; i++) {
            out.writeShort(frames[i][1]);
            out.writeByte(1);
            out.writeByte(frames[i][0]);
            out.writeShort(frames[i][2]);
            out.writeShort(frames[i][3]);
        }
        return bytes.toByteArray();
    }

    // ---- indexed images and PNG ----

    static BufferedImage image(int w, int h, int[] palette) {
        byte[] r = new byte[palette.length];
        byte[] g = new byte[palette.length];
        byte[] b = new byte[palette.length];
        for (int i = 0; i < palette.length; i++) {
            // The byte casts keep the low 8 bits of each shift, giving the red, green and blue
            // channels.
            r[i] = (byte) (palette[i] >> 16);
            g[i] = (byte) (palette[i] >> 8);
            b[i] = (byte) palette[i];
        }
        // 8 bits per pixel with exactly the given palette; drawing on an indexed image picks a
        // palette entry for each colour, so each colour used with fill or oval must be in this
        // palette to land on its own index.
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(8, palette.length, r, g, b));
    }

    static void fill(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
    }

    static void oval(Graphics2D g, int rgb, int x, int y, int w, int h) {
        g.setColor(new Color(rgb));
        g.fillOval(x, y, w, h);
    }

    static byte[] png(BufferedImage img) throws IOException {
        IndexColorModel model = (IndexColorModel) img.getColorModel();
        int[] palette = new int[model.getMapSize()];
        for (int i = 0; i < palette.length; i++) {
            // Reads the palette back without alpha, in index order.
            palette[i] = model.getRGB(i) & 0xFFFFFF;
        }
        // Hands the raw index bytes over, one byte per pixel, as the png writer expects for an
        // 8-bit indexed image of this width.
        return png(img.getWidth(), img.getHeight(), ((DataBufferByte) img.getRaster().getDataBuffer()).getData(), palette);
    }

    // Colour type 3: IHDR, PLTE (data at byte 41), tRNS (index 0 transparent), IDAT, IEND
    static byte[] png(int w, int h, byte[] pixels, int[] palette) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // PNG file signature.
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(ihdr);
        d.writeInt(w);
        d.writeInt(h);
        // Bit depth 8, colour type 3 (palette), then compression, filter and interlace all 0.
        d.write(new byte[] {8, 3, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        byte[] plte = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            plte[i * 3] = (byte) (palette[i] >> 16);
            plte[i * 3 + 1] = (byte) (palette[i] >> 8);
            plte[i * 3 + 2] = (byte) palette[i];
        }
        chunk(out, "PLTE", plte);
        // A one-entry tRNS gives index 0 alpha 0 and leaves every other index opaque.
        chunk(out, "tRNS", new byte[] {0});
        byte[] raw = new byte[(w + 1) * h];
        for (int y = 0; y < h; y++) {
            // Each row is preceded by filter byte 0 (none), so raw holds (w + 1) x h bytes; a
            // 255-wide atlas row takes 256.
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        // Level 9 compression; Deflater's default zlib wrapping is the stream format PNG expects
        // in IDAT.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            // Drains the compressed bytes until the deflater reports the end of the stream.
            z.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bytes.toByteArray();
    }

    static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(t);
        // The CRC covers the chunk type and data but not the length, as PNG requires.
        crc.update(data);
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }

    // ---- fonts and texts ----

    // Entries [int id][byte type][payload]: 100 white atlas, 101 yellow atlas, 102 font info, then texts
    static byte[] fontFile(String chars, String[] texts) throws IOException {
        char[] sorted = chars.toCharArray();
        // Sorted so the glyph records come out in character-code order.
        java.util.Arrays.sort(sorted);
        Font font = new Font("SansSerif", Font.BOLD, 14);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(font);
        // One cell height for every glyph row.
        int height = fm.getAscent() + fm.getDescent();
        int baseline = fm.getAscent();
        int[] gx = new int[sorted.length];
        int[] gy = new int[sorted.length];
        int x = 0;
        int y = 0;
        for (int i = 0; i < sorted.length; i++) {
            int w = fm.charWidth(sorted[i]);
            // Wraps to a new row when a glyph would pass x = 255; each advance adds 1 px so glyphs
            // never touch.
            if (x + w > 255) {
                x = 0;
                y += height;
            }
            gx[i] = x;
            gy[i] = y;
            x += w + 1;
        }
        // y is the top of the last row, so y + height is the full atlas height.
        BufferedImage img = image(255, y + height, new int[] {KEY, 0xFFFFFF});
        Graphics2D g = img.createGraphics();
        // Without antialiasing every glyph pixel is exactly white or key, which fits the two-entry
        // palette.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(Color.WHITE);
        for (int i = 0; i < sorted.length; i++) {
            g.drawString(String.valueOf(sorted[i]), gx[i], gy[i] + baseline);
        }
        // The same index bitmap is encoded twice below; only the colour at palette index 1 differs
        // (white, then yellow).
        byte[] pixels = ((DataBufferByte) img.getRaster().getDataBuffer()).getData();

        ByteArrayOutputStream info = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(info);
        d.writeByte(height);
        d.writeByte(baseline);
        d.writeByte(sorted.length);
        // With height = ascent + descent and baseline = ascent, this equals twice the descent; it
        // is stored as one byte.
        int yOffset = height + height - 2 * baseline;
        for (int i = 0; i < sorted.length; i++) {
            // Record layout: character in bits 48..63, then x, y, width and height at 8 bits each,
            // and the y offset in the low byte; bits 8..15 stay 0, and x, y and width must each
            // stay below 256.
            d.writeLong((long) sorted[i] << 48 | (long) gx[i] << 40 | (long) gy[i] << 32
                | (long) fm.charWidth(sorted[i]) << 24 | (long) height << 16 | (yOffset & 0xFF));
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(100);
        blob(out, 1, png(255, img.getHeight(), pixels, new int[] {KEY, 0xFFFFFF}));
        out.writeInt(101);
        blob(out, 1, png(255, img.getHeight(), pixels, new int[] {KEY, 0xFFDC00}));
        out.writeInt(102);
        blob(out, 2, info.toByteArray());
        // Texts are read as id/text pairs, so the array length must be even; null writes only the
        // three font entries.
        for (int i = 0; texts != null && i < texts.length; i += 2) {
            out.writeInt(Integer.parseInt(texts[i]));
            string(out, texts[i + 1]);
        }
        return bytes.toByteArray();
    }

    static String[] englishTexts() {
        String[] t = {
            "0", "Arcade", "1", "Survival", "2", "Training", "3", "Options", "4", "More games", "5", "Exit",
            "10", "Music", "11", "Vibration", "12", "Difficulty", "13", "Character", "14", "Costume",
            "15", "Training guard", "16", "Training action", "17", "Training recovery", "18", "On", "19", "Off",
            "40", "So you made it to the final ring at last. I have watched every one of your bouts and I know"
                + " each trick you rely on. Tonight the crowd will see whether your skill is real or only luck."
                + " Step up and show me!",
            "41", "Talk is cheap. Let us fight!",
            "42", "A fair fight. Train hard and come back!",
            "43", "I will be stronger next time."};
        // 16 extra slots hold the eight character names as ids 30..37, e.g. c = 2 gives "32",
        // "Moss".
        String[] all = new String[t.length + 16];
        System.arraycopy(t, 0, all, 0, t.length);
        for (int c = 0; c < 8; c++) {
            all[t.length + c * 2] = String.valueOf(30 + c);
            all[t.length + c * 2 + 1] = NAMES[c];
        }
        return all;
    }

    // type 0: [byte 0][ushort 0][modified UTF-8 with its ushort length]
    static void string(DataOutputStream out, String s) throws IOException {
        out.writeByte(0);
        out.writeShort(0);
        // writeUTF writes its own unsigned short length before the modified UTF-8 bytes.
        out.writeUTF(s);
    }

    // type 1 image or type 2 bytes: [byte type][int length][bytes]
    static void blob(DataOutputStream out, int type, byte[] data) throws IOException {
        out.writeByte(type);
        out.writeInt(data.length);
        // The length comes first, so a reader can skip the payload.
        out.write(data);
    }

    // One language block "en": entries [int id][byte 3][int length][int 4][name, icon, url, text]
    static byte[] moreGames() throws IOException {
        String[][] games = {
            {"Puzzle Garden", "Grow a garden by sliding matching tiles into rows."},
            {"Star Hopper", "Jump from planet to planet and collect every star."},
            {"Word Orchard", "Pick letters from the trees and spell as many words as you can."}};
        int[] colours = {0x50A048, 0x5AA0DC, 0xF0AA28};
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(block);
        for (int i = 0; i < games.length; i++) {
            ByteArrayOutputStream entry = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(entry);
            // Per header, 4 fields follow: name, icon, url and text.
            d.writeInt(4);
            string(d, games[i][0]);
            BufferedImage icon = image(24, 24, new int[] {KEY, colours[i]});
            fill(icon.createGraphics(), colours[i], 0, 0, 24, 24);
            blob(d, 1, png(icon));
            // Numbered local URLs, one per game, starting at 1.
            string(d, "http://localhost/games/" + (i + 1));
            string(d, games[i][1]);
            out.writeInt(i);
            // Each entry is its id i followed by a type-3 blob holding the four fields.
            blob(out, 3, entry.toByteArray());
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // The language tag "en" and the block's byte length come before the block itself.
        string(out, "en");
        out.writeInt(block.size());
        block.writeTo(out);
        return bytes.toByteArray();
    }

    // ---- sounds ----

    // 0.1 s of silence, PCM 8 kHz 8-bit mono
    static byte[] silentWav() throws IOException {
        // 800 samples are 0.1 s at 8000 Hz with one byte per sample.
        int n = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian, so each is byte-reversed before DataOutputStream writes it
        // big-endian; the RIFF size is the 36 header bytes after it plus the data.
        out.writeInt(Integer.reverseBytes(36 + n));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // Format 1 (PCM), then 1 channel.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        // Byte rate 8000 = 8000 Hz x 1 byte; block align 1 and 8 bits per sample follow.
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(n));
        for (int i = 0; i < n; i++) {
            // 128 is the midpoint of unsigned 8-bit PCM, i.e. silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // Format 0, one track: tempo, two quiet notes, end of track
    static byte[] quietMidi() throws IOException {
        // Every delta is 0 except the 96 before each note-off; FF 51 03 is the tempo event,
        // 0x07A120 = 500000 us per quarter, then notes 60 and 67 at velocity 16, each one quarter
        // note long, and FF 2F 00 ends the track.
        byte[] track = {
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,
            0, (byte) 0x90, 60, 16, 96, (byte) 0x80, 60, 0,
            0, (byte) 0x90, 67, 16, 96, (byte) 0x80, 67, 0,
            0, (byte) 0xFF, 0x2F, 0};
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("MThd");
        // Header length 6, format 0, one track, 96 ticks per quarter, so each 96-tick note lasts
        // 0.5 s at that tempo.
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // ---- helpers ----

    static boolean contains(int[] values, int v) {
        // A linear scan, enough for the short LOOPING table.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == v) {
                return true;
            }
        }
        return false;
    }

    static String hex(int rgb) {
        String s = Integer.toHexString(rgb).toUpperCase();
        while (s.length() < 6) {
            // toHexString drops leading zeros, so short values are padded to six digits: 0x0A0B0C
            // gives "0A0B0C".
            s = "0" + s;
        }
        return s;
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Creates the file or overwrites an existing one of the same name.
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(data);
        out.close();
    }
}
