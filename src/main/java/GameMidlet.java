import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Lifecycle driver for the game. State 0 waits to start, 1 runs frames, 2 is suspended, 3 has
 * exited. All fields are static, so only one instance is expected per process.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {
    public static GameMidlet instance;
    private static Thread gameThread;
    private static int state;
    private static volatile boolean stopRequested;
    private static boolean pendingResume;
    private static boolean pendingSizeChange;
    private static boolean pendingSuspend;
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
                if (pendingSizeChange) {
                    instance.onSizeChanged();
                    pendingSizeChange = false;
                }

                if (pendingSuspend) {
                    instance.onSuspend();
                    pendingSuspend = false;
                }

                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
                }

                // The clamped delta bounds the step to 30..100 ms: a 250 ms stall counts as 100
                // and a 10 ms frame as 30. RenderContext.update still receives the raw frameDelta.
                clampedDelta = frameDelta;

                if (clampedDelta > 100) {
                    clampedDelta = 100;
                } else if (clampedDelta < 30) {
                    clampedDelta = 30;
                }

                // The canvas step order matters: begin, pre-update, game update, canvas update,
                // end, then the paint is forced before drawOverlay.
                RenderContext.snapshotInput();
                RenderContext.preUpdate();
                updateFrame();
                RenderContext.update(frameDelta);
                RenderContext.endFrame();
                frameReady = true;
                RenderContext.instance.repaint();
                RenderContext.instance.serviceRepaints();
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
                // A pause asked for on another thread is taken here, on the game thread.
                if (pendingSuspend) {
                    instance.onSuspend();
                    pendingSuspend = false;
                }

                // While suspended, the loop polls twice a second instead of running frames.
                // frameDelta keeps measuring, so the first frame after resuming gets a large raw
                // delta.
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException e) {
                }

                if (pendingResume) {
                    instance.onResume();
                    pendingResume = false;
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
            pendingSizeChange = true;
        }

        switch (state) {
            case 0:
                // The null check on display keeps a repeated startApp from creating a second
                // canvas or thread.
                if (action == 2 && display == null) {
                    display = Display.getDisplay(instance);
                    new RenderContext();
                    display.setCurrent(RenderContext.instance);
                    gameThread = new Thread(instance);
                    gameThread.start();
                }
                break;
            case 1:
                if (action == 0 || action == 1) {
                    pendingSuspend = true;
                    state = 2;
                } else if (action == 5 || action == 6) {
                    pendingSuspend = true;
                    pendingResume = true;
                }
                break;
            case 2:
                if (action == 2 || action == 3) {
                    pendingResume = true;
                }
                break;
        }
    }

    public static final void logDebug(String message) {
    }

    public static final void paintFrame() {
        instance.onPaint();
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

    // The game draws a 348x240 frame: a 176x240 game area between two 86 px bars.
    public static final int screenOffsetX = 86;
    public static final int screenWidth = 176;
    public static final int screenRight = 176;
    public static final int screenHeight = 240;
    public static final int barHeight = 240;
    public static final int screenBottom = screenHeight / 2;
    public static final int boxBaseY = 0;
    public static final int groundY = 0;
    // The stage is 400 px wide; its image puts the ground 240 px below its top.
    public static final int stageWidth = 400;
    public static final int stageGround = 240;

    public static int frameCounter;
    public static int cameraX;
    public static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;

    // 0 arcade, 1 survival, 2 training.
    public static int gameMode;
    public static int arcadeStage;
    public static int survivalWins;
    public static int aiSkillBase;
    public static int trainingGuard;
    public static int trainingAction;
    public static int trainingRecovery;
    // The player's character (it also picks the dialogue bank) and costume.
    public static int playerCharacter;
    public static int playerPalette;
    public static int currentSlot;
    public static Fighter player;
    public static Fighter opponent;

    // Character c's data is entry 0 of archive pcr_00c.mbf (archive 3 + c).
    public static final int[] fighterFiles = {0x3000000, 0x4000000, 0x5000000, 0x6000000, 0x7000000,
        0x8000000, 0x9000000, 0xa000000};
    // Moves: throw, crouching attack, jump attack, heavy, special.
    private static final byte[] MOVE_IDS = {4, 2, 8, 1, 9};
    public static final byte[][] fighterMoveIds = {MOVE_IDS, MOVE_IDS, MOVE_IDS, MOVE_IDS, MOVE_IDS, MOVE_IDS,
        MOVE_IDS, MOVE_IDS};
    // Body and limb colours: each character's own, then the six costumes shared by all.
    private static final int[][] BASE_COLORS = {{0xc84028, 0x782818}, {0x5aa0dc, 0x28508c},
        {0x50a048, 0x286028}, {0xd2b464, 0x8c6e3c}, {0x788296, 0x464c60}, {0xe6788c, 0x963c50},
        {0x965ac8, 0x5a3282}, {0xf0aa28, 0xa06418}};
    private static final int[][] COSTUME_COLORS = {{0xf0f0f0, 0x909090}, {0x303040, 0x606070},
        {0xf060a0, 0x903060}, {0x80d0f0, 0x4080a0}, {0xe0e060, 0x909020}, {0x805030, 0x402818}};
    public static final int[][][] costumeColors = new int[8][7][];
    public static final int[][] randomCostumeColors = new int[8][];
    // Dialogue text ids: {pages before the fight, pages before the loss block, ids...}.
    private static final int[] DIALOGUE = {2, 3, 40, 41, 42, 43};
    public static final int[][][] bankTable = new int[8][7][];
    private static final Random random = new Random();

    static {
        for (int c = 0; c < 8; c++) {
            costumeColors[c][0] = BASE_COLORS[c];
            for (int p = 1; p < 7; p++) {
                costumeColors[c][p] = COSTUME_COLORS[p - 1];
            }
            for (int slot = 0; slot < 7; slot++) {
                bankTable[c][slot] = DIALOGUE;
            }
        }
    }

    public static boolean menuHidden;
    private static int layers = -1;

    /**
     * Costume 7 takes random colours for the base group, drawn once per run. Its table is written
     * over the palette from entry 0, the transparent one, so it holds one colour more.
     */
    public static void prepareRandomCostumes() {
        for (int c = 0; c < 8; c++) {
            if (randomCostumeColors[c] == null) {
                randomCostumeColors[c] = new int[costumeColors[c][0].length + 1];
                for (int i = 0; i < randomCostumeColors[c].length; i++) {
                    randomCostumeColors[c][i] = 0x202020 | random.nextInt(0x1000000);
                }
            }
        }
    }

    public static String characterName(int c) {
        return getText(30 + c);
    }

    public static String getText(int id) {
        return (String) MainCanvas.loadResource(id, false);
    }

    public static int randomInt(int lo, int hi) {
        return lo + random.nextInt(hi - lo + 1);
    }

    public static int lowestBitIndex(long bits) {
        for (int i = 0; i < 64; i++) {
            if ((bits & 1L << i) != 0) {
                return i;
            }
        }
        return -1;
    }

    public static int interpolate(int from, int to, int t, int duration) {
        return t >= duration ? to : from + (to - from) * t / duration;
    }

    public static boolean isBlocking(Fighter f) {
        return f.state == 16 || f.state == 17;
    }

    /** Moves a fighter by a 24.8 offset, kept inside the stage and off the ground's underside. */
    public static void applyPush(Fighter f, int dx, int dy) {
        int[] p = f.position;
        p[0] = Math.max(20 << 8, Math.min((stageWidth - 20) << 8, p[0] + dx));
        p[1] = Math.min(groundY, p[1] + dy);
    }

    /** Sets the 24.8 world point that updateCamera brings to the middle of the view. */
    public static void setCamera(int x, int y) {
        cameraTargetX = x >> 8;
        cameraTargetY = y >> 8;
    }

    public static void updateCamera() {
        cameraX = approach(cameraX, Math.max(0, Math.min(stageWidth - screenWidth, cameraTargetX - screenWidth / 2)));
        cameraY = approach(cameraY, Math.max(-stageGround, Math.min(-120, cameraTargetY - screenHeight * 5 / 6)));
    }

    private static int approach(int from, int to) {
        int step = (to - from) / 4;
        return step != 0 ? from + step : to;
    }

    public static void setColor(int color) {
        RenderContext.graphics.setColor(color);
    }

    public static void applyNormalStyle(int style) {
        RenderContext.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    }

    public static void applyHighlight() {
        RenderContext.graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
    }

    public static void drawLabel(String text, int x, int y, int anchor) {
        RenderContext.graphics.drawString(text, x, y, anchor);
    }

    /**
     * With on, only the layers in mask are drawn; without, those layers are hidden. Layer 8 is
     * the energy bars, layer 16 the touch controls.
     */
    public static void setLayer(int mask, boolean on) {
        layers = on ? mask : layers & ~mask;
        menuHidden = (layers & 16) == 0;
    }

    public static boolean showsLayer(int layer) {
        return (layers & layer) != 0;
    }

    public static void drawLines(String[] lines, int font, int transform, int x, int y, int anchor) {
        drawLines(lines, font, transform, x, y, anchor, Integer.MAX_VALUE);
    }

    /** Draws the lines one font height apart, at most maxChars characters in all. */
    public static void drawLines(String[] lines, int font, int transform, int x, int y, int anchor, int maxChars) {
        Graphics g = RenderContext.graphics;
        MainCanvas canvas = MainCanvas.instance;
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length && maxChars > 0; i++) {
            String line = lines[i].length() > maxChars ? lines[i].substring(0, maxChars) : lines[i];
            maxChars -= line.length();
            canvas.drawText(g, (byte) font, (byte) transform, line, x, y + i * canvas.fontHeight[font], anchor,
                g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        }
    }

    // One hit effect at a time: its animation, time and world position.
    private static SpriteAnimation[] effects;
    private static SpriteSheet effectSheet;
    private static SpriteAnimation effect;
    private static int effectTime;
    private static int effectX;
    private static int effectY;

    /** Kind 1 is a blocked hit, 2 a hit, 3 a heavy hit's second spark. */
    public static void playHit(int kind, int[] pos, int unused, int[] hitData, int facing) {
        if (effects == null) {
            try {
                effects = new SpriteAnimation[] {SpriteAnimation.load(0x10000b8, 0),
                    SpriteAnimation.load(0x10000b9, 0)};
                effectSheet = RenderContext.loadSprite(0x10000ca, false);
            } catch (Exception e) {
                logDebug(e.toString());
                return;
            }
        }
        effect = effects[kind == 1 ? 1 : 0];
        effectTime = 1;
        effectX = pos[0];
        effectY = pos[1];
        RenderContext.queueTrack(kind == 1 ? 138 : 137, true);
        RenderContext.playLooped(0, 1);
    }

    /** Advances and draws the hit effect; called once a frame while drawing. */
    public static void drawEffect() {
        if (effect != null && SpriteAnimation.unpackFlags(effectTime) != 0) {
            effect.draw(effectTime, effectSheet, effectX - cameraX, effectY - cameraY, 0);
            effectTime = effect.advance(effectTime, frameDelta);
        }
    }

    /** A move's start has no effect of its own in this program. */
    public static void spawnEffect(Fighter f) {
    }

    public static void applyHitReaction(Fighter f) {
        if (f == player) {
            RenderContext.vibrate(150);
        }
    }

    /** Queues the thud of a fall; stopSound plays what is queued. */
    public static void playSound() {
        RenderContext.queueTrack(137, true);
    }

    public static void stopSound() {
        RenderContext.playLooped(0, 1);
    }

    protected abstract void onStart();

    protected abstract void onSuspend();

    protected abstract void onResume();

    protected abstract void onExit();

    protected abstract void onSizeChanged();

    protected abstract void updateFrame();

    protected abstract void onPaint();

    protected abstract void drawOverlay();
}
