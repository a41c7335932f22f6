/**
 * The game's MIDlet as the tests start it: AppMidlet, whose frame loop a probe can hold at the
 * start of a frame. Even paused, the loop wakes twice a second and writes the frame time that the
 * game's update reads; held, it writes and runs nothing, so only the probe steps the game.
 */
public class ProbeMidlet extends AppMidlet {
    private static Thread loop;
    private static boolean held;
    private static boolean parked;

    protected void onStart() {
        // onStart runs on the frame loop's thread; the thread is kept so the loop can be told
        // apart from a probe's own calls.
        loop = Thread.currentThread();
        super.onStart();
    }

    protected void updateFrame() {
        // Only the loop's thread parks; frames that a probe steps pass straight through.
        if (Thread.currentThread() == loop) {
            park();
        }
        super.updateFrame();
    }

    private static synchronized void park() {
        // The while loop parks again after any wakeup until release clears held.
        while (held) {
            // parked is set before notifyAll, so a waiting hold sees the loop parked.
            parked = true;
            ProbeMidlet.class.notifyAll();
            try {
                ProbeMidlet.class.wait();
            } catch (InterruptedException e) {
            }
        }
        parked = false;
    }

    /** Holds the loop at its next frame, resuming it first if it was paused, and waits until it is held. */
    static synchronized void hold() throws InterruptedException {
        held = true;
        // State 3 resumes a paused loop so that it reaches its next frame and parks.
        GameMidlet.handleState(3);
        // Waits up to 10 s for the loop to park.
        for (int i = 0; i < 100 && !parked; i++) {
            ProbeMidlet.class.wait(100);
        }
    }

    /** Lets the loop run on. */
    static synchronized void release() {
        held = false;
        // Wakes the parked loop, which leaves its wait loop since held is now false.
        ProbeMidlet.class.notifyAll();
    }
}
