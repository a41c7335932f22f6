/*
 * Runs a two-fighter match in the host's game loop and returns to the menus when a mode ends.
 * startTask, called from the menu thread, only records the mode. The next updateFrame starts the
 * fight; after that, each frame moves both fighters, tests hits both ways, recentres the camera
 * and steps a phase machine of dialogue, fighting and knock-out. The phase, its timer, the driven
 * steps and the scratch box arrays are static and shared by every call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The MIDlet the host starts: it runs the menus through MainCanvas and the fight on the game
 * canvas. A fight is two fighters moved by the world below, checked for hits each frame.
 */
public class AppMidlet extends GameMidlet {
    /**
     * Raised by startTask and cleared at the top of the next updateFrame, so fight setup happens
     * on the game thread rather than the menu's.
     */
    private static boolean fightPending;
    // 0 no fight, 1 dialogue before the fight, 2 fighting, 3 after the knock-out.
    private static int phase;
    /**
     * Milliseconds since the current phase began, summed from frameDelta; phase 3 waits until it
     * passes 2000.
     */
    private static int phaseTime;
    /**
     * Decided at the knock-out; it picks the result track, the dialogue block and whether the mode
     * continues.
     */
    private static boolean playerWon;
    private static String playerName;
    private static String opponentName;
    // Per fighter: the driven step's distance (24.8) and time (ms) still to go.
    private static final int[][] drive = new int[2][2];
    private static final int[] vel = new int[5];
    /**
     * Filled by getHitBox; checkHits reads slots 0..3 as top, left, right, bottom and passes slot
     * 4 to getPushBox.
     */
    private static final int[] attackBox = new int[5];
    private static final int[] hurtBox = new int[5];

    public Display getDisplay() {
        return display;
    }

    /** Runs on MainCanvas's thread: the game thread starts the mode's first fight. */
    public void startTask(String mode) {
        // The mode arrives as text, "0" to "2"; a non-number throws NumberFormatException. The
        // counters reset so each run of a mode starts from its first opponent.
        gameMode = Integer.parseInt(mode);
        arcadeStage = 0;
        survivalWins = 0;
        fightPending = true;
    }

    /** Shows the game canvas; set again while current, the host would hide it after showing it. */
    public void endTask() {
        if (display.getCurrent() != RenderContext.instance) {
            display.setCurrent(RenderContext.instance);
        }
    }

    public String getText(String key) {
        return getAppProperty(key);
    }

    protected void onStart() {
        RenderContext.setResourceTables(ResourceTable.fileNames, ResourceTable.fileFlags, ResourceTable.resourceNames,
            ResourceTable.resourceSizes);
        RenderContext.allocRowBuffer();
        OptionsScreen.loadSettings();
        Fighter.loadAll();
        // The device's language where a localized resource file exists for it, else English.
        MainCanvas.language = "en";
        // For a locale such as "fr-FR" the probe looks for resourceName_fr.extension; the stream
        // is opened only to test that it exists, then closed.
        String locale = System.getProperty("microedition.locale");
        if (locale != null && locale.length() >= 2) {
            String language = locale.substring(0, 2).toLowerCase();
            InputStream in = "".getClass().getResourceAsStream(MainCanvas.resourceName + "_" + language + "."
                + MainCanvas.resourceExtension);
            if (in != null) {
                MainCanvas.language = language;
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        MainCanvas.instance.setApp(this);
        RenderContext.queueTrack(139, false);
        RenderContext.playLooped(0, -1);
        MainCanvas.instance.showScreen(1, null);
    }

    protected void onSuspend() {
        RenderContext.handleVisibility(0);
    }

    protected void onResume() {
        RenderContext.playLooped(0, -1);
    }

    protected void onExit() {
        Fighter.releaseAll();
        RenderContext.freeRowBuffer();
        RenderContext.clearResourceData();
    }

    protected void onSizeChanged() {
    }

    protected void drawOverlay() {
    }

    protected void updateFrame() {
        if (fightPending) {
            fightPending = false;
            startFight();
        }
        if (phase == 0) {
            return;
        }
        frameCounter++;
        phaseTime += frameDelta;
        // The right softkey opens Options over the fight; leaving them resumes it.
        if ((RenderContext.pressedSnapshot & 524288) != 0) {
            MainCanvas.instance.showScreen(2, null);
            return;
        }
        TextBox.update();
        Fighter.updateAll();
        // Both fighters move before any hit test, and hits are tested in both directions each
        // frame.
        moveFighter(player, opponent, drive[0]);
        moveFighter(opponent, player, drive[1]);
        checkHits(player, opponent);
        checkHits(opponent, player);
        if (TextBox.isIdle()) {
            // The camera follows only while no dialogue is open, targeting the fighters' midpoint:
            // x 100 and 300 give 200.
            setCamera((player.position[0] + opponent.position[0]) / 2, (player.position[1] + opponent.position[1]) / 2);
            updateCamera();
        }
        updatePhase();
    }

    private static void startFight() {
        for (int i = 0; i < Fighter.fighterCount; i++) {
            Fighter.fighters[i].clearState();
        }
        Fighter.fighterCount = 0;
        int wins = gameMode == 0 ? arcadeStage : gameMode == 1 ? survivalWins : 0;
        // Player 6 at arcade stage 2 meets (6+1+2)%8 = 1. After 7 survival wins the sum wraps to
        // the player's own character, which is why a mirror match gets palette 1.
        int opponentCharacter = (playerCharacter + 1 + wins) % 8;
        player = Fighter.spawn(playerCharacter, stageWidth / 2 - 50, 0, playerPalette);
        opponent = Fighter.spawn(opponentCharacter, stageWidth / 2 + 50, 0,
            opponentCharacter == playerCharacter ? 1 : 0);
        playerName = player.toString();
        opponentName = opponent.toString();
        drive[0][1] = 0;
        drive[1][1] = 0;
        player.paused = false;
        opponent.paused = true;
        opponent.trainingDummy = gameMode == 2;
        holdFighters(gameMode == 0);
        currentSlot = arcadeStage;
        cameraX = (stageWidth - screenWidth) / 2;
        cameraY = -screenHeight * 5 / 6;
        if (gameMode == 0) {
            TextBox.initPlayers(playerCharacter, opponentCharacter);
            TextBox.loadText(0);
            phase = 1;
        } else {
            beginFighting();
        }
    }

    /**
     * During dialogue both fighters stand still and the opponent's AI is held; the training dummy
     * stays frozen, driven by its settings.
     */
    private static void holdFighters(boolean hold) {
        player.frozen = hold;
        opponent.frozen = hold || gameMode == 2;
        opponent.allowAi = hold;
    }

    private static void beginFighting() {
        phase = 2;
        phaseTime = 0;
        RenderContext.queueTrack(136, true);
        RenderContext.playLooped(0, 1);
    }

    private static void updatePhase() {
        if (phase == 1 && TextBox.isIdle()) {
            holdFighters(false);
            beginFighting();
        } else if (phase == 2 && gameMode != 2 && (isKnockedOut(player) || isKnockedOut(opponent))) {
            playerWon = isKnockedOut(opponent);
            phase = 3;
            phaseTime = 0;
            RenderContext.queueTrack(playerWon ? 146 : 145, true);
            RenderContext.playLooped(0, 1);
            if (gameMode == 0) {
                holdFighters(true);
                TextBox.loadText(playerWon ? 1 : 2);
            }
        } else if (phase == 3 && TextBox.isIdle() && phaseTime > 2000) {
            if (!playerWon) {
                endMode();
            } else if (gameMode == 1) {
                survivalWins++;
                startFight();
            } else if (++arcadeStage < 7) {
                startFight();
            } else {
                endMode();
            }
        }
    }

    private static boolean isKnockedOut(Fighter f) {
        return f.energy <= 0 && f.state == 20 && f.isAnimFinished();
    }

    private static void endMode() {
        phase = 0;
        TextBox.reset();
        MainCanvas.instance.showScreen(1, null);
    }

    /** The fight world for one fighter: facing, velocities, driven steps, gravity, edges, bodies. */
    private static void moveFighter(Fighter f, Fighter other, int[] step) {
        // Position slots: 0 is x and 1 is y in 24.8, 2 and 3 are the x and y velocities, and 4 is
        // the gravity term; y grows downward to groundY.
        int[] p = f.getPosition();
        // The bounded step keeps a long stall (a pause) from throwing a fighter across the stage.
        int dt = clampedDelta;
        f.defaultFacing = p[0] <= other.position[0] ? 1 : -1;
        // Seeded with the current velocity and written back only if getMoveVelocity reports one.
        vel[0] = p[2];
        vel[1] = p[3];
        if (f.getMoveVelocity(vel, 0)) {
            p[2] = vel[0];
            p[3] = vel[1];
        }
        if (f.getVelocityForState(vel, 0)) {
            // A state velocity is per second: 2560 at dt 50 pushes 128, half a pixel.
            applyPush(f, vel[0] * dt / 1000, 0);
        }
        vel[0] = 0;
        if (f.getCollisionVelocity(vel, 0) && vel[0] == 1) {
            step[0] = vel[3];
            // The duration is at least 1 ms, so the division below never divides by zero.
            step[1] = Math.max(1, vel[2]);
        } else if (vel[0] == -1) {
            step[1] = 0;
        }
        if (step[1] > 0) {
            // Each frame takes a time-proportional share: 1000 over 200 ms with dt 50 gives 250,
            // leaving 750 over 150 ms; when dt covers the rest, the whole remainder goes.
            int part = step[0] * Math.min(dt, step[1]) / step[1];
            applyPush(f, part, 0);
            step[0] -= part;
            step[1] -= dt;
        }
        // Impulses are 24.8 px per 4096 ms; gravity adds two thirds of position[4] per ms in the air.
        if (p[1] < groundY || p[3] < 0) {
            // Multiplying before dividing keeps precision: p[4] of 30 at dt 50 adds 1000.
            p[3] += p[4] * dt * 2 / 3;
            applyPush(f, p[2] * dt >> 12, 0);
            // Shifting right by 12 divides by 4096, so a velocity of 4096 for 50 ms moves 50
            // units.
            p[1] += p[3] * dt >> 12;
            if (p[1] >= groundY) {
                p[1] = groundY;
                p[2] = 0;
                p[3] = 0;
                f.addFlags(8);
            }
        } else {
            p[2] = 0;
        }
        int gap = other.position[0] - p[0];
        // Within 40 px across and 60 px up or down, except in states 18 and 19, the fighter steps
        // 1 px away; an equal x pushes it left.
        if (f.state != 18 && f.state != 19 && Math.abs(gap) < 40 << 8 && Math.abs(other.position[1] - p[1]) < 60 << 8) {
            applyPush(f, gap < 0 ? 1 << 8 : -1 << 8, 0);
        }
    }

    /** Every attack box of the attacker against every hurt box of the defender. */
    private static void checkHits(Fighter attacker, Fighter defender) {
        // Type 1 boxes attack and type 0 boxes are hurt; the overlap test is strict, so touching
        // edges miss.
        for (int i = 0; i < attacker.countHitBoxes(1); i++) {
            attacker.getHitBox(1, i, attackBox, 0);
            for (int j = 0; j < defender.countHitBoxes(0); j++) {
                defender.getHitBox(0, j, hurtBox, 0);
                int top = Math.max(attackBox[0], hurtBox[0]);
                int left = Math.max(attackBox[1], hurtBox[1]);
                int right = Math.min(attackBox[2], hurtBox[2]);
                int bottom = Math.min(attackBox[3], hurtBox[3]);
                if (left < right && top < bottom) {
                    int[] hitData = new int[8];
                    attacker.getPushBox(hitData, attackBox[4]);
                    // The defender takes the hit at the centre of the overlap before the attacker
                    // is told; the return allows at most one hit per attacker each frame.
                    defender.collide(attacker, hitData, new int[] {(left + right) / 2, (top + bottom) / 2});
                    attacker.onHit(defender, hitData);
                    return;
                }
            }
        }
    }

    protected void onPaint() {
        if (phase == 0) {
            return;
        }
        RenderContext.setClipRect(screenOffsetX, 0, screenWidth, screenHeight);
        Fighter.stageImage.draw(0, 0, -cameraX, -stageGround - cameraY);
        Fighter.tickAll();
        drawEffect();
        if (showsLayer(8)) {
            drawEnergy(player, playerName, 4);
            drawEnergy(opponent, opponentName, screenWidth - 74);
        }
        TextBox.render();
    }

    private static void drawEnergy(Fighter f, String name, int x) {
        Graphics g = RenderContext.graphics;
        g.setColor(0x801010);
        g.fillRect(x, 4, 70, 6);
        g.setColor(0x30d030);
        // Energy is read on a 0..100 scale: 50 fills 35 of the 70 px, and anything below zero
        // shows an empty bar.
        g.fillRect(x, 4, Math.max(0, f.energy) * 70 / 100, 6);
        g.setColor(0xffffff);
        applyNormalStyle(0);
        drawLabel(name, x, 12, Graphics.TOP | Graphics.LEFT);
    }
}
