import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

/** Probes of the MIDlet's start, pause, resume and exit. */
public class StartProbes {
    static Object title() throws Exception {
        // currentScreen and title are private, so they are read through reflection.
        Field current = MainCanvas.class.getDeclaredField("currentScreen");
        current.setAccessible(true);
        Field title = GameScreen.class.getDeclaredField("title");
        title.setAccessible(true);
        return title.get(current.get(MainCanvas.instance));
    }

    /** Started by the host, the MIDlet shows its main menu under its own name. */
    public static class StartsToMainMenu extends Probe {
        public Object call() throws Exception {
            menu();
            assertEquals(1, MainCanvas.instance.currentScreenId);
            assertTrue(MainCanvas.instance.isShown());
            assertEquals("Fighter", title());
            return null;
        }
    }

    /** Hiding the game canvas stops the frame loop; showing it again resumes it. */
    public static class HideShowPausesAndResumes extends Probe {
        static int framesIn(long millis) throws InterruptedException {
            // Counts the frames the loop runs while the test thread sleeps.
            int before = GameMidlet.frameCounter;
            Thread.sleep(millis);
            return GameMidlet.frameCounter - before;
        }

        public Object call() throws Exception {
            // Starts a mode 1 fight and steps its first frame before letting the loop run on.
            menu().startTask("1");
            frames(1);
            ProbeMidlet.release();
            app.endTask();
            Thread.sleep(800);
            assertTrue(RenderContext.instance.isShown());
            // A running loop gives more than 5 frames in half a second.
            assertTrue(framesIn(500) > 5);
            // Screen 2 covers the game canvas, so the loop pauses.
            MainCanvas.instance.showScreen(2, null);
            Thread.sleep(300);
            // Paused, the loop still wakes, but it runs no frames.
            assertEquals(0, framesIn(1000));
            // Shown again over itself, the canvas still goes back to the game.
            MainCanvas.instance.showScreen(2, null);
            Thread.sleep(300);
            // One hide undoes both shows and brings the game back.
            MainCanvas.instance.hideScreen(2, true);
            Thread.sleep(800);
            assertTrue(framesIn(500) > 5);
            return null;
        }
    }

    /** A menu item selected twice runs its task twice; the fight shown after it still runs. */
    public static class DoubleSelectKeepsLoopRunning extends Probe {
        public Object call() throws Exception {
            menu();
            ProbeMidlet.release();
            // The same task runs twice in a row; the loop must still run afterwards.
            MainCanvas.instance.runTask("2");
            MainCanvas.instance.runTask("2");
            Thread.sleep(800);
            assertTrue(RenderContext.instance.isShown());
            assertTrue(HideShowPausesAndResumes.framesIn(500) > 5);
            return null;
        }
    }

    /** Exit in the main menu ends the MIDlet, which releases what it holds. */
    public static class ExitEndsMidlet extends Probe {
        public Object call() throws Exception {
            menu();
            ProbeMidlet.release();
            // Five presses of -2 go from the first menu item down to the sixth, Exit.
            for (int i = 0; i < 5; i++) {
                MenuProbes.key(-2);
            }
            // -5 selects.
            MenuProbes.key(-5);
            for (int i = 0; i < 30 && GameMidlet.display != null; i++) {
                Thread.sleep(100);
            }
            assertNull(GameMidlet.display);
            // Ending also clears the fighters.
            assertNull(Fighter.fighters);
            return null;
        }
    }
}
