import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Probes of the fight: touch controls, hits, blocks, moves, the AI and the end of a fight. */
public class FightProbes {
    /** The player touches A in front of the opponent, whose energy drops. */
    public static class TouchAttackHits extends Probe {
        public Object call() throws Exception {
            fight(1);
            touch(BUTTON_A, 2, 20);
            assertTrue(GameMidlet.opponent.energy < 100);
            // Full player energy shows that the opponent landed nothing in return.
            assertEquals(100, GameMidlet.player.energy);
            return null;
        }
    }

    /** The pad walks, steps on a double tap, crouches, jumps forward and lands, and dashes. */
    public static class TouchPadMoves extends Probe {
        public Object call() throws Exception {
            fight(1);
            Fighter player = GameMidlet.player;
            // The opponent is put 150 px ahead (150 << 8) so that walking, the step and the dash
            // never reach it.
            GameMidlet.opponent.position[0] = player.position[0] + (150 << 8);
            int x = player.position[0];
            touch(FORWARD, 10, 0);
            assertEquals(1, player.state);
            assertTrue(player.position[0] > x);
            frames(10);
            // Two quick taps on forward give the step state 2. A single held tap only walks.
            touch(FORWARD, 2, 2);
            touch(FORWARD, 2, 2);
            assertEquals(2, player.state);
            frames(20);
            touch(CROUCH, 3, 0);
            assertEquals(5, player.state);
            frames(20);
            x = player.position[0];
            touch(new int[] {-15, 89}, 1, 6);
            assertTrue(player.position[1] < 0);
            int landed = 0;
            // Landing state 8 is brief, so it is caught on any of the 60 frames.
            for (int i = 0; i < 60; i++) {
                frames(1);
                landed |= player.state == 8 ? 1 : 0;
            }
            assertEquals(1, landed);
            assertEquals(0, player.position[1]);
            assertTrue(player.position[0] > x);
            touch(new int[] {-45, 89}, 1, 0);
            assertEquals(9, player.state);
            // A tap on the left softkey's corner is let go of where it was pressed.
            RenderContext.instance.pointerPressed(20, 60);
            frames(1);
            RenderContext.instance.pointerReleased(20, 60);
            frames(2);
            assertEquals(-1, player.readInput());
            return null;
        }
    }

    /** Holding back blocks a high hit and takes no damage; a low hit breaks the standing guard. */
    public static class BackBlocksHighNotLow extends Probe {
        public Object call() throws Exception {
            fight(1);
            Fighter player = GameMidlet.player;
            // Pressed without a release, so back stays held through both attacks. The pad point
            // (x, y) maps to screen (480 - 2y, 2(x + screenOffsetX)).
            RenderContext.instance.pointerPressed(480 - 2 * BACK[1], 2 * (BACK[0] + GameMidlet.screenOffsetX));
            frames(1);
            // Re-placed 40 px ahead before each attack so both attacks start from the same
            // distance.
            GameMidlet.opponent.position[0] = player.position[0] + (40 << 8);
            attack(GameMidlet.opponent, 0);
            frames(6);
            assertEquals(16, player.state);
            assertEquals(100, player.energy);
            frames(20);
            GameMidlet.opponent.position[0] = player.position[0] + (40 << 8);
            attack(GameMidlet.opponent, 2);
            frames(6);
            assertEquals(15, player.state);
            assertTrue(player.energy < 100);
            return null;
        }
    }

    /** A launcher knocks the opponent down; it lands, lies, gets up and stands again. */
    public static class LauncherKnocksDownAndGetUp extends Probe {
        public Object call() throws Exception {
            fight(1);
            Fighter opponent = GameMidlet.opponent;
            attack(GameMidlet.player, 3);
            int states = 0;
            for (int i = 0; i < 120; i++) {
                frames(1);
                states |= 1 << opponent.state;
            }
            // Each state seen sets its own bit, which works while states stay below 32. The mask
            // keeps bits 15, 20, 22 and 0, and all four must be set.
            assertEquals((1 << 15) | (1 << 20) | (1 << 22) | (1 << 0), states & ((1 << 15) | (1 << 20) | (1 << 22) | 1));
            assertEquals(0, opponent.state);
            assertEquals(0, opponent.position[1]);
            return null;
        }
    }

    /** Forward, down, back and A give the special move of sequence row 3, whose first impulse steps 60 px. */
    public static class SequenceGivesSpecial extends Probe {
        public Object call() throws Exception {
            fight(1);
            GameMidlet.opponent.position[0] = GameMidlet.player.position[0] + (150 << 8);
            touch(FORWARD, 2, 1);
            touch(CROUCH, 2, 1);
            touch(BACK, 2, 1);
            int x = GameMidlet.player.position[0];
            touch(BUTTON_A, 1, 0);
            assertEquals(28, GameMidlet.player.state);
            assertEquals(9, GameMidlet.player.currentMove);
            frames(12);
            // The move is measured in whole pixels: 60 px is 15360 position units shifted right by
            // 8.
            assertEquals(60, GameMidlet.player.position[0] - x >> 8);
            return null;
        }
    }

    /** A again inside the jab's window chains into the follow-up; outside it starts nothing. */
    public static class ChainInsideWindow extends Probe {
        public Object call() throws Exception {
            fight(1);
            touch(BUTTON_A, 1, 6);
            touch(BUTTON_A, 1, 8);
            assertEquals(10, GameMidlet.player.currentMove);
            // The 40 frames let the chain window pass before the next presses.
            frames(40);
            touch(BUTTON_A, 1, 0);
            touch(BUTTON_B, 1, 0);
            assertEquals(0, GameMidlet.player.currentMove);
            return null;
        }
    }

    /** C throws: both fighters take the grab states, then the follow-up knocks down. */
    public static class ThrowGrabsThenFollowsUp extends Probe {
        public Object call() throws Exception {
            fight(1);
            // 30 px ahead, so C grabs instead of missing.
            GameMidlet.opponent.position[0] = GameMidlet.player.position[0] + (30 << 8);
            touch(BUTTON_C, 1, 0);
            boolean grabbed = false;
            boolean followed = false;
            for (int i = 0; i < 60; i++) {
                frames(1);
                // The grab states are sampled on every frame because they last only part of the
                // throw.
                grabbed |= GameMidlet.player.state == 18 && GameMidlet.opponent.state == 19;
                followed |= GameMidlet.player.currentMove == 5;
            }
            assertTrue(grabbed);
            assertTrue(followed);
            assertTrue(GameMidlet.opponent.energy < 100);
            return null;
        }
    }

    /** The AI's skill grows with the difficulty and the mode's progress, and stops at 10. */
    public static class AiSkillFromSettings extends Probe {
        public Object call() throws Exception {
            fight(1);
            java.lang.reflect.Field skill = Fighter.class.getDeclaredField("aiSkill");
            skill.setAccessible(true);
            Fighter ai = GameMidlet.opponent;
            ai.frozen = false;
            ai.paused = true;
            GameMidlet.aiSkillBase = 1;
            GameMidlet.survivalWins = 2;
            frames(1);
            // With a difficulty base of 1 and 2 survival wins the skill is 5. Raising the base to
            // 3 lets it reach 10, where it stops.
            assertEquals(5, skill.getInt(ai));
            GameMidlet.aiSkillBase = 3;
            frames(1);
            assertEquals(10, skill.getInt(ai));
            return null;
        }
    }

    /** Left to itself, the AI opponent attacks the standing player. */
    public static class AiFightsBack extends Probe {
        public Object call() throws Exception {
            fight(1);
            GameMidlet.aiSkillBase = 3;
            GameMidlet.opponent.frozen = false;
            GameMidlet.opponent.paused = true;
            // Stops at the first damage, within 600 frames.
            for (int i = 0; i < 600 && GameMidlet.player.energy == 100; i++) {
                frames(1);
            }
            assertTrue(GameMidlet.player.energy < 100);
            return null;
        }
    }

    /** Survival: a knock-out win starts the next opponent; a loss goes back to the menu. */
    public static class KnockOutEndsFight extends Probe {
        public Object call() throws Exception {
            fight(1);
            int player = GameMidlet.playerCharacter;
            GameMidlet.opponent.energy = 1;
            attack(GameMidlet.player, 3);
            int first = GameMidlet.opponent.characterId;
            for (int i = 0; i < 150 && GameMidlet.opponent.characterId == first; i++) {
                frames(1);
            }
            assertEquals(1, GameMidlet.survivalWins);
            // In survival the next opponent is player + 2 modulo 8; for player 7 that is 1.
            assertEquals((player + 2) % 8, GameMidlet.opponent.characterId);
            assertEquals(100, GameMidlet.opponent.energy);
            holdOpponent();
            GameMidlet.player.energy = 1;
            attack(GameMidlet.opponent, 3);
            frames(150);
            int frame = GameMidlet.frameCounter;
            frames(5);
            // A frame counter that no longer moves shows that the fight loop has stopped after the
            // loss.
            assertEquals(frame, GameMidlet.frameCounter);
            assertEquals(1, MainCanvas.instance.currentScreenId);
            return null;
        }
    }

    /** The training dummy does the action its setting names, and refills after two quiet seconds. */
    public static class TrainingDummy extends Probe {
        public Object call() throws Exception {
            // Set before the fight starts. Setting 5 shows up as move column 4 of the dummy's
            // character.
            GameMidlet.trainingAction = 5;
            fight(2);
            Fighter dummy = GameMidlet.opponent;
            dummy.frozen = true;
            frames(40);
            assertEquals(28, dummy.state);
            assertEquals(GameMidlet.fighterMoveIds[dummy.characterId][4], dummy.currentMove);
            // Setting 0 keeps the dummy quiet, so after 80 frames its energy refills to 100.
            GameMidlet.trainingAction = 0;
            dummy.energy = 40;
            frames(80);
            assertEquals(100, dummy.energy);
            return null;
        }
    }
}
