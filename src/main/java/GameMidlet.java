import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle driver for the game. State 0 waits to start, 1 runs frames, 2 is suspended, 3 has
 * exited. All fields are static, so only one instance is expected per process.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance;
    private static Thread gameThread;
    private static int state;
    private static boolean stopRequested;
    private static boolean pendingUpdate;
    private static boolean pendingPause;
    private static boolean pendingKeyEvent;
    private static long frameStartTime;
    private static long lastFrameTime;
    public static int frameDelta;
    public static int clampedDelta;
    public static boolean frameReady;
    public static Display display;

    public GameMidlet() {
        instance = this;
        state = 0;
    }

    public static final void requestStop() {
        stopRequested = true;
    }

    /**
     * Action 2 creates the display and game thread on the first call only, and later asks a
     * suspended game to resume.
     */
    protected final void startApp() {
        handleState(2);
    }

    protected final void destroyApp(boolean unconditional) {
        requestStop();
    }

    protected final void pauseApp() {
        handleState(0);
    }

    public final void run() {
        lastFrameTime = System.currentTimeMillis();

        // The loop ends only through requestStop; pausing keeps the thread alive but sleeping.
        while (!stopRequested) {
            frameStartTime = System.currentTimeMillis();
            frameDelta = (int)(frameStartTime - lastFrameTime);
            lastFrameTime = frameStartTime;

            if (state == 0) {
                // onStart runs on the game thread, not in startApp, so its work never blocks the
                // platform callback.
                onStart();
                state = 1;
            } else if (state == 1) {
                // Flags are set by handleState on other threads and consumed here, so the
                // callbacks always run on the game thread in this fixed order.
                if (pendingPause) {
                    instance.onShow();
                    pendingPause = false;
                }

                if (pendingKeyEvent) {
                    instance.onSuspend();
                    pendingKeyEvent = false;
                }

                if (pendingUpdate) {
                    instance.onResume();
                    pendingUpdate = false;
                }

                // The clamped delta bounds the step to 30..100 ms: a 250 ms stall counts as 100
                // and a 10 ms frame as 30. GameCanvas.update still receives the raw frameDelta.
                clampedDelta = frameDelta;

                if (clampedDelta > 100) {
                    clampedDelta = 100;
                } else if (clampedDelta < 30) {
                    clampedDelta = 30;
                }

                // The canvas step order matters: begin, pre-update, game update, canvas update,
                // end, then the paint is forced before drawOverlay.
                GameCanvas.beginFrame();
                GameCanvas.preUpdate();
                updateFrame();
                GameCanvas.update(frameDelta);
                GameCanvas.endFrame();
                frameReady = true;
                GameCanvas.instance.repaint();
                GameCanvas.instance.serviceRepaints();
                drawOverlay();

                // Aim for a frame time of roughly 30 ms
                long sleepTime = 30L - (System.currentTimeMillis() - frameStartTime);
                if (sleepTime > 0L) {
                    try {
                        Thread.sleep(sleepTime);
                    } catch (InterruptedException e) {
                    }
                }
            } else if (state == 2) {
                // While suspended, the loop polls twice a second instead of running frames.
                // frameDelta keeps measuring, so the first frame after resuming gets a large raw
                // delta.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }

                if (pendingUpdate) {
                    instance.onResume();
                    pendingUpdate = false;
                    state = 1;
                }
            }
        }

        // Teardown runs only once the loop has left, then the MIDlet reports itself destroyed.
        onExit();
        state = 3;
        display = null;
        gameThread = null;
        notifyDestroyed();
    }

    /**
     * A shared entry point for lifecycle and canvas events. Action 4 is recorded whatever the
     * state; the other actions matter only in the states listed below.
     */
    public static final void handleState(int action) {
        if (action == 4) {
            pendingPause = true;
        }

        switch (state) {
            case 0:
                // The null check on display keeps a repeated startApp from creating a second
                // canvas or thread.
                if (action == 2 && display == null) {
                    display = Display.getDisplay(instance);
                    new GameCanvas();
                    display.setCurrent(GameCanvas.instance);
                    gameThread = new Thread(instance);
                    gameThread.start();
                }
                break;
            case 1:
                if (action == 0 || action == 1) {
                    instance.onSuspend();
                    state = 2;
                } else if (action == 5 || action == 6) {
                    pendingKeyEvent = true;
                    pendingUpdate = true;
                }
                break;
            case 2:
                if (action == 2 || action == 3) {
                    pendingUpdate = true;
                }
                break;
        }
    }

    public static final void logDebug(String message) {
    }

    public static final void finishGame() {
        instance.onFinish();
    }

    public static final void releaseResources() {
    }

    /**
     * The loop is asked to stop before the platform request, so the game exits even when the
     * request fails.
     */
    public static final void launchUrl(String url, boolean forceStop) {
        try {
            requestStop();
            instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    protected abstract void onStart();

    protected abstract void onSuspend();

    protected abstract void onResume();

    protected abstract void onExit();

    protected abstract void onShow();

    protected abstract void updateFrame();

    protected abstract void onFinish();

    protected abstract void drawOverlay();
}
