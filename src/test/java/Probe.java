import java.lang.reflect.Field;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Base of the probes. A probe runs in the MIDlet's class space on the test's thread, while the
 * game loop is held behind the main menu, and steps the game's frames itself as the loop would.
 */
abstract class Probe implements Callable<Object> {
    // Screen points of the touch controls in game coordinates (see Fighter.drawHud).
    static final int[] BACK = {-75, 119};
    static final int[] FORWARD = {-15, 119};
    static final int[] CROUCH = {-45, 149};
    /**
     * The three buttons stand one above another, 55 game px apart, at the right edge.
     */
    static final int[] BUTTON_A = {228, 55};
    static final int[] BUTTON_B = {228, 110};
    static final int[] BUTTON_C = {228, 165};

    static AppMidlet app;

    /**
     * Waits until the MIDlet has shown its main menu (and shows it again if a probe before left
     * another screen), then holds the game loop (see ProbeMidlet), so that only the probe steps
     * frames.
     */
    static AppMidlet menu() throws InterruptedException {
        // Waits up to 10 s for a screen to show, with the game canvas created but not in front.
        for (int i = 0; i < 100 && !(MainCanvas.instance.currentScreenId >= 0 && RenderContext.instance != null
            && !RenderContext.instance.isShown()); i++) {
            Thread.sleep(100);
        }
        // An earlier probe may have left another screen showing.
        if (MainCanvas.instance.currentScreenId != 1) {
            MainCanvas.instance.showScreen(1, null);
        }
        // The loop is held only after the menu shows, so the frames run after this are the probe's
        // own.
        ProbeMidlet.hold();
        app = (AppMidlet) GameMidlet.instance;
        return app;
    }

    /** Runs frames of 30 ms: the frame's input, then the game's update, as GameMidlet.run does. */
    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            // Fixed 30 ms deltas make each frame and each fight play the same.
            GameMidlet.frameDelta = 30;
            GameMidlet.clampedDelta = 30;
            // Input is taken before the update, in the same order as the loop.
            RenderContext.snapshotInput();
            app.updateFrame();
        }
    }

    /**
     * Starts a fight of the mode at the lowest difficulty and holds the opponent. The game's one
     * Random, which makes the AI's choices, is seeded first, so that a fight plays the same each time.
     */
    static void fight(int mode) throws Exception {
        // The Random field is private, so it is reached through reflection.
        Field random = GameMidlet.class.getDeclaredField("random");
        random.setAccessible(true);
        ((Random) random.get(null)).setSeed(1);
        GameMidlet.aiSkillBase = 0;
        menu().startTask(String.valueOf(mode));
        holdOpponent();
    }

    /**
     * Runs a new fight's first frame, in which an AI of skill below 9 still waits (its reaction
     * delay is at least 300 - 30 * skill ms), then takes the AI off and stands the opponent still
     * 50 px in front of the player, and runs one more frame, in which it turns to the player.
     */
    static void holdOpponent() {
        frames(1);
        GameMidlet.opponent.paused = false;
        GameMidlet.opponent.frozen = true;
        // Positions are 24.8 fixed point, so 50 << 8 is 50 px.
        GameMidlet.opponent.position[0] = GameMidlet.player.position[0] + (50 << 8);
        frames(1);
    }

    /** Touches a game point for some frames, then lets go for some more. */
    static void touch(int[] point, int held, int after) {
        // Game points are half the screen scale, on the turned screen: (x, y) goes to (480 - 2y,
        // 2(x + offset)). With offset 0, BUTTON_A (228, 55) becomes (370, 456).
        RenderContext.instance.pointerPressed(480 - 2 * point[1], 2 * (point[0] + GameMidlet.screenOffsetX));
        frames(held);
        RenderContext.instance.pointerReleased(0, 0);
        frames(after);
    }

    static void attack(Fighter f, int move) {
        f.currentMove = (short) move;
        // The move is set before the state change to 28, which starts the attack.
        f.setState(28);
    }
}
