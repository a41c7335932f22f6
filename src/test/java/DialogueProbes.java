import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/** Probes of the dialogue box that opens and closes arcade fights. */
public class DialogueProbes {
    /**
     * Reads a static int field of TextBox by name, private ones included. A missing or non-int
     * field throws instead of returning a value.
     */
    static int field(String name) throws Exception {
        Field f = TextBox.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(null);
    }

    /**
     * Sends key code -6, the key the probes below use to skip. Then runs one frame so the key
     * takes effect before the caller checks state.
     */
    static void skip() {
        RenderContext.instance.keyPressed(-6);
        Probe.frames(1);
    }

    /** An arcade fight opens with the dialogue, the fighters held; when it ends the fight begins. */
    public static class ArcadeOpensWithDialogue extends Probe {
        public Object call() throws Exception {
            menu().startTask("0");
            frames(1);
            assertFalse(TextBox.isIdle());
            assertTrue(GameMidlet.player.frozen);
            assertTrue(GameMidlet.opponent.allowAi);
            boolean typed = false;
            // The 2000-frame bound makes a dialogue that never finishes fail the idle assertion
            // instead of hanging the test.
            for (int i = 0; i < 2000 && !TextBox.isIdle(); i++) {
                frames(1);
                // Typing is sampled on every frame because by the time the loop ends the box is
                // idle again.
                typed |= TextBox.isTyping();
            }
            assertTrue(typed);
            assertTrue(TextBox.isIdle());
            assertFalse(GameMidlet.player.frozen);
            assertTrue(GameMidlet.opponent.paused);
            assertFalse(GameMidlet.opponent.allowAi);
            return null;
        }
    }

    /** After an arcade knock-out win, the win block plays, then the next opponent comes. */
    public static class WinBlockThenNextOpponent extends Probe {
        public Object call() throws Exception {
            menu().startTask("0");
            frames(1);
            while (!TextBox.isIdle()) {
                skip();
            }
            int opponent = GameMidlet.opponent.characterId;
            // The opponent is 50 px ahead (50 << 8 in position units), frozen, and has 1 energy.
            // The launcher then lands and knocks it out in one hit.
            GameMidlet.opponent.paused = false;
            GameMidlet.opponent.frozen = true;
            GameMidlet.opponent.energy = 1;
            GameMidlet.opponent.position[0] = GameMidlet.player.position[0] + (50 << 8);
            attack(GameMidlet.player, 3);
            boolean spoke = false;
            // Waits up to 400 frames for arcadeStage to leave 0. The dialogue is sampled along the
            // way because it closes before the stage advances.
            for (int i = 0; i < 400 && GameMidlet.arcadeStage == 0; i++) {
                frames(1);
                spoke |= !TextBox.isIdle();
            }
            assertTrue(spoke);
            assertEquals(1, GameMidlet.arcadeStage);
            // Opponents cycle through 8 characters, so 7 is followed by 0.
            assertEquals((opponent + 1) % 8, GameMidlet.opponent.characterId);
            return null;
        }
    }

    /** A bank entry {2, 3, a, b, c, d} gives blocks {a, b}, then {c}, then {d}. */
    public static class BlocksFromBankEntry extends Probe {
        public Object call() throws Exception {
            menu().startTask("0");
            frames(1);
            Field ids = TextBox.class.getDeclaredField("textIds");
            ids.setAccessible(true);
            // Row 0 of the player's bank. Block 0 is entries 2 and 3, block 1 is entry 4, and
            // block 2 is entry 5.
            int[] entry = GameMidlet.bankTable[GameMidlet.playerCharacter][0];
            assertArrayEquals(new int[] {entry[2], entry[3]}, (int[]) ids.get(null));
            TextBox.loadText(1);
            assertArrayEquals(new int[] {entry[4]}, (int[]) ids.get(null));
            TextBox.loadText(2);
            assertArrayEquals(new int[] {entry[5]}, (int[]) ids.get(null));
            return null;
        }
    }

    /** A page longer than the box scrolls a line at a time; the skip key speeds it, then closes it. */
    public static class LongPageScrollsAndSkips extends Probe {
        public Object call() throws Exception {
            menu().startTask("0");
            // Waits up to 200 frames for the first page to start typing.
            for (int i = 0; i < 200 && !TextBox.isTyping(); i++) {
                frames(1);
            }
            assertEquals(0, field("scrollOffset"));
            frames(1);
            // The timer is compared in hundreds, so the skip must push it past at least one more
            // hundred.
            int shown = field("timer") / 100;
            skip();
            assertEquals(1, field("scrollOffset"));
            assertTrue(field("timer") / 100 > shown);
            // Skips until the box leaves state 2, at most 20 times. A press that closes the box
            // then gives state 4 from 3.
            for (int i = 0; i < 20 && field("state") == 2; i++) {
                skip();
            }
            assertEquals(3, field("state"));
            skip();
            assertEquals(4, field("state"));
            return null;
        }
    }
}
