/**
 * Runs a cutscene dialogue box as a static state machine. loadText picks a run of text IDs from
 * the bank table and starts it, update advances the current state by the frame delta, and render
 * draws the box, the speaker sprite, the letterbox bars and the text. The cycle is zoom-in, then
 * open, typewrite, wait and close for each page, and once the pages run out it zooms out to idle.
 * All state lives in static fields, so only one box exists at a time. initPlayers is needed before
 * loadText, since it loads the sheet and sprites and measures spriteHeight, which sizes the box.
 */
public class TextBox {
    private static int[] textIds;        // array mapping page -> text string ID

    // box animation
    private static int state = 6;             // current state
    private static final int STATE_ZOOM_IN  = 0;
    private static final int STATE_OPEN     = 1;
    private static final int STATE_TYPEWRITE = 2;
    private static final int STATE_WAIT     = 3;
    private static final int STATE_CLOSE    = 4;
    private static final int STATE_ZOOM_OUT = 5;
    private static final int STATE_IDLE     = 6;

    /**
     * Elapsed clamped frame delta since the last setState, which zeroes it; every interpolation
     * and the typewriter count read it.
     */
    private static int timer;
    private static int spriteHeight;     // height of the taller player sprite
    private static int boxY;             // target top Y position
    private static int boxHeight;        // current box height (animated)
    private static int boxX;             // left X position of the box
    private static int offsetY;          // letterbox bar offset, position of black box

    // text rendering
    private static int maxLines;         // lines that fit in the box
    private static String[] wrappedLines;  // all word-wrapped lines
    /**
     * Window of at most maxLines lines drawn by renderText; it is null between OPEN and TYPEWRITE,
     * which renderText checks.
     */
    private static String[] visibleLines;
    /**
     * The visible lines joined with no separator; its length is the character count the typewriter
     * must pass before the page scrolls or ends.
     */
    private static String visibleText;
    private static int scrollOffset;

    // player sprites
    private static final int[] playerSpriteIds = {
        0x1000019, 0, 0x100001A, 0, 0x1000018, 0, 0x1000016, 0,
        0x1000014, 0, 0x1000015, 0, 0x1000013, 0, 0x1000017, 0
    };
    
    private static SpriteAnimation player1Sprite;
    private static SpriteAnimation player2Sprite;

    // false = player 2 speaks
    private static boolean player1Active = false;
    /**
     * After OPEN this is always the negation of player1Active; render reads only player1Active.
     */
    private static boolean player2Active = false;

    // speaker sprite slide position
    private static int spriteY;

    private static int pageIndex = -1;          // current page being displayed
    
    private static SpriteSheet frameImage;

    public static void initPlayers(int player1, int player2) {
        boxX = 0;

        if (player1 < 0 || player1 >= 8 || player2 < 0 || player2 >= 8)
            GameMidlet.logDebug(" initTextBox error: player1 " + player1 + " or player2 " + player2 + "is not correct");
        try {
        	frameImage = RenderContext.loadSprite(0x10000c4, false);
            // Each character takes two neighbouring entries of playerSpriteIds, so character 2
            // loads entries 4 and 5; 0 to 7 are the only indices inside the 16-entry table.
            player1Sprite = SpriteAnimation.load(playerSpriteIds[player1 * 2], playerSpriteIds[player1 * 2 + 1]);
            player2Sprite = SpriteAnimation.load(playerSpriteIds[player2 * 2], playerSpriteIds[player2 * 2 + 1]);
        } catch (Exception e) {
            GameMidlet.logDebug(e.toString());
        }
        offsetY = 0;
        spriteY = -31;
        player1Active = false;
        player2Active = false;
        pageIndex = -1;
        
        int[] bounds = new int [4];
        // bounds[3] minus bounds[1] is taken as the height of frame 0; the larger height, plus 6,
        // later sets the minimum box height.
        player1Sprite.getBounds(frameImage, 0, bounds, 0);
        spriteHeight = bounds[3] - bounds[1];
        player2Sprite.getBounds(frameImage, 0, bounds, 0);
        spriteHeight = Math.max(spriteHeight, bounds[3] - bounds[1]);      // use the larger of the two sprite heights
        setState(STATE_IDLE);
    }

    /**
     * Switches state, zeroes timer and runs the one-time setup for the new state; updateState then
     * drives the per-frame part.
     */
    private static void setState(int newState) {
        state = newState;
        timer = 0;

        switch (state) {
            case STATE_IDLE:
                GameMidlet.setLayer(-1, true);
                GameMidlet.setLayer(4, false);
                break;

            case STATE_ZOOM_IN:
                // The camera centres on the midpoint between player and opponent, raised by a
                // quarter screen. The shift by 8 puts the pixel offset into the same fixed-point
                // scale as the positions.
                GameMidlet.setCamera(
                    GameMidlet.player.position[0] + (GameMidlet.opponent.position[0] - GameMidlet.player.position[0]) / 2,
                    (GameMidlet.player.position[1] + (GameMidlet.opponent.position[1] - GameMidlet.player.position[1]) / 2) + ((GameMidlet.screenHeight / 4) << 8));
                offsetY = 0;
                spriteY = -31;
                break;

            case STATE_OPEN: 
                GameMidlet.setCamera(
                    GameMidlet.player.position[0] + (GameMidlet.opponent.position[0] - GameMidlet.player.position[0]) / 2,
                    (GameMidlet.player.position[1] + (GameMidlet.opponent.position[1] - GameMidlet.player.position[1]) / 2) + ((GameMidlet.screenHeight / 4) << 8));                 
                boxX = 0;

                // Bars jump to the fully open offset that ZOOM_IN ends on, so runs loaded with
                // textType 1 or 2, which skip the zoom-in, still show the open letterbox.
                offsetY = GameMidlet.screenHeight * 3 / 8;

                // Flips the speaker each page; since loadText clears player1Active, the first page
                // of a run is spoken by player 1.
                player1Active = !player1Active;
                player2Active = !player1Active;

                // pageIndex counts from -1, so the first OPEN shows page 0; with three IDs the
                // fourth OPEN reaches 3 and hands over to ZOOM_OUT.
                pageIndex++;
                visibleLines = null;
                spriteY = -31;

                if (pageIndex >= textIds.length) {
                    setState(STATE_ZOOM_OUT);
                }
                break;

            case STATE_TYPEWRITE: {
                GameMidlet.setLayer(7, true);
                GameMidlet.setLayer(4, false);
                // Lines that fit the box interior: with screenHeight 320 and a 14-pixel font, (80
                // - 12) / 14 gives 4.
                maxLines = ((GameMidlet.screenHeight / 4) - 12) / MainCanvas.instance.fontHeight[0];
                GameMidlet.logDebug("TEXTBOX TYPEWRITE INIT");

                String text = GameMidlet.getText(textIds[pageIndex]);
                // Wrap width is the screen less the 66-pixel left text margin used by renderText
                // and 3 more pixels.
                wrappedLines = MainCanvas.instance.wrapText(text, GameMidlet.screenWidth - 66 - 3, (byte) 0);

                // Short pages show all their lines at once; longer ones start on the first
                // maxLines lines, which updateState scrolls one line at a time.
                if (wrappedLines.length <= maxLines) {
                    visibleLines = wrappedLines;
                    visibleText = text;
                } else {           
                	visibleLines = new String[maxLines];
                	scrollOffset = 0;
                	visibleText = "";
                	for (int i=scrollOffset;i<maxLines+scrollOffset;i++) {
                		visibleText+=wrappedLines[i];
                		visibleLines[i] = wrappedLines[i];
                	}
                }
                break;
            }

            case STATE_WAIT:
                break;

            case STATE_CLOSE:
                GameMidlet.setLayer(-1, true);
                GameMidlet.setLayer(4, false); 
                spriteY = 31;
                break;

            case STATE_ZOOM_OUT:
                GameMidlet.setLayer(-1, true);
                GameMidlet.setLayer(4, false);

                player1Active = false;
                player2Active = false;
                break;
        }
    }

    public static void update() {
        // The canvas already takes input once a frame in snapshotInput, so this asks for nothing
        // more.
        RenderContext.ignoreInput(2);

        if (isIdle()) return;

        timer += GameMidlet.clampedDelta;
        GameMidlet.updateCamera();

        updateState();
    }

    /**
     * Each bankTable entry holds the first block's count at index 0, the cumulative count through
     * the second block at index 1, and text IDs from index 2; textType picks which block becomes
     * textIds.
     */
    public static void loadText(int textType) {
        player1Active = false;
        boxX = 0;
        int bank = GameMidlet.playerCharacter;
        int slot = GameMidlet.currentSlot;

        // Box tall enough for the speaker sprite plus 6 pixels, but never under a quarter of the
        // screen.
        boxHeight =  Math.max(spriteHeight + 6, GameMidlet.screenHeight / 4);

        int[] entry = GameMidlet.bankTable[bank][slot];

        switch (textType) {
            case 0:  // first text block, opens with zoom-in
                // For an entry {2, 5, a, b, c, d, e, f}, type 0 takes a and b, type 1 takes c, d
                // and e, and type 2 takes f.
                textIds = new int[entry[0]];
                for (int i = 0; i < textIds.length; i++) {
                    textIds[i] = entry[i + 2];
                }
                setState(STATE_ZOOM_IN);
                break;

            case 1:  // second text block
                textIds = new int[entry[1] - entry[0]];
                for (int i = 0; i < textIds.length; i++) {
                    textIds[i] = entry[entry[0] + 2 + i];
                }
                // Types 1 and 2 open straight on a page, relying on pageIndex having been set back
                // to -1 by initPlayers or a finished zoom-out.
                setState(STATE_OPEN);
                break;

            case 2:  // remaining text block
                textIds = new int[entry.length - entry[1] - 2];
                for (int i = 0; i < textIds.length; i++) {
                    textIds[i] = entry[entry[1] + 2 + i];
                }
                setState(STATE_OPEN);
                break;
        }
    }

    private static void updateState() {
        // Each animated state clears done until its interpolation returns exactly its end value,
        // so transitions wait for that value rather than a fixed time.
        boolean done = true;

        switch (state) {
            case STATE_ZOOM_IN:
                // Recomputed each frame so the raised midpoint follows fighters that move during
                // the zoom.
                GameMidlet.setCamera(
                    GameMidlet.player.position[0] + (GameMidlet.opponent.position[0] - GameMidlet.player.position[0]) / 2,
                    (GameMidlet.player.position[1] + (GameMidlet.opponent.position[1] - GameMidlet.player.position[1]) / 2) + ((GameMidlet.screenHeight / 4) << 8));
                offsetY = GameMidlet.interpolate(0, GameMidlet.screenHeight * 3 / 8, timer, 1000);

                if (offsetY != GameMidlet.screenHeight * 3 / 8) done = false;
                if (done) setState(STATE_OPEN);
                break;

            case STATE_OPEN: 
                // slide sprite into view
                spriteY = GameMidlet.interpolate(-31, 31, timer, 200);
                if (spriteY != 31) done = false;
                if (done) setState(STATE_TYPEWRITE);

                break;

            case STATE_TYPEWRITE: 
                // all characters shown, or key 0x40000 pressed to skip ahead
                if (timer / 100 > visibleText.length() || (RenderContext.pressedSnapshot & 0x40000) != 0) {
                	if (wrappedLines.length > maxLines && maxLines + scrollOffset < wrappedLines.length) {
                        // Rewinds timer to the length of the lines that stay on screen, so they
                        // remain fully shown and only the new last line types out; with a
                        // 40-character window whose first line has 12, timer becomes 2800.
                        timer = (visibleText.length() - visibleLines[0].length() ) * 100;
						scrollOffset++;
	                	visibleText = "";
	                	for (int i=scrollOffset;i<maxLines+scrollOffset;i++) {
	                		visibleText+=wrappedLines[i];
	                		visibleLines[i-scrollOffset] = wrappedLines[i];
	                	}
                	} else
                		setState(STATE_WAIT);
                }
                break;

            case STATE_WAIT:
                // Waits for the skip key or until timer passes 2000 before closing.
                if ((RenderContext.pressedSnapshot & 0x40000) != 0 || timer > 2000) {
                    setState(STATE_CLOSE);
                }
                break;

            case STATE_CLOSE:
                // slide sprite out of view
                spriteY = GameMidlet.interpolate(31, -31, timer, 200);
                if (spriteY != -31) done = false;
                // Back to OPEN for the next page; OPEN itself decides whether any page remains.
                if (done) setState(STATE_OPEN);
                break;

            case STATE_ZOOM_OUT:
                // Resets the page counter so a later loadText of type 1 or 2 starts at page 0.
                pageIndex = -1;
                GameMidlet.setCamera(
                    GameMidlet.player.position[0] + (GameMidlet.opponent.position[0] - GameMidlet.player.position[0]) / 2,
                    GameMidlet.player.position[1] + (GameMidlet.opponent.position[1] - GameMidlet.player.position[1]) / 2);
                GameMidlet.logDebug("CAMERA "+GameMidlet.cameraX);
                // boxHeight shrinks from full size to 0 over 800 timer units only on frames where
                // cameraY differs from the unraised midpoint; idle follows once it reaches 0.
                if (GameMidlet.cameraY !=  GameMidlet.player.position[1] + (GameMidlet.opponent.position[1] - GameMidlet.player.position[1]) / 2)
                    boxHeight = GameMidlet.interpolate(Math.max(spriteHeight + 6, GameMidlet.screenHeight / 4), 0, timer, 800);
                if (boxHeight != 0) done = false;
                if (done) setState(STATE_IDLE);
                break;
        }
    }

    public static void render() {
        RenderContext.ignoreInput(2);

        if (isIdle()) return;
        
        boxY = GameMidlet.boxBaseY + 30;

        // Translucent fill, with alpha 0x99 in the top byte of the ARGB value.
        GameMidlet.setColor(0x99000000);
        RenderContext.fillRowColor(0x99000000);
        RenderContext.drawRowStrips(boxX, boxY, GameMidlet.screenWidth, boxHeight);

        GameMidlet.setColor(0x88222222);
        RenderContext.fillRowColor(0x88222222);
        // spriteY, animated between -31 and 31 by OPEN and CLOSE, is passed just before the box
        // bottom less 3; which sprite draws depends on player1Active alone.
        if (player1Active) {
            player1Sprite.draw(0, frameImage, spriteY, boxY + boxHeight - 3, 0);
        } else {
            player2Sprite.draw(0, frameImage, spriteY, boxY + boxHeight - 3, 0);
        }

        // Three nested rectangles, each inset by 1 and 2 pixels smaller, give a 3-pixel border,
        // drawn after the colour calls above.
        for (int i = 0; i < 3; i++) {
            RenderContext.graphics.drawRect(boxX + i, boxY + i, GameMidlet.screenWidth - i * 2, boxHeight - i * 2);
        }

        // draw letterbox bars (black rects sliding in from top and bottom)
        RenderContext.graphics.setColor(0x000000);
        // Top bar spans -offsetY to half the screen less offsetY: with height 320 and the full
        // offset 120, it covers only the top 40 pixels.
        RenderContext.graphics.fillRect(0, -offsetY, GameMidlet.screenWidth, GameMidlet.screenHeight / 2);
        RenderContext.graphics.fillRect(0, GameMidlet.screenBottom + offsetY, GameMidlet.screenWidth, GameMidlet.screenHeight / 2);

        renderText();
    }

    /**
     * Only TYPEWRITE and WAIT draw text, the same states isTyping reports.
     */
    private static void renderText() {
        switch (state) {
            case STATE_TYPEWRITE:
                if (visibleLines != null) {
                    // timer / 100 is the same character count updateState compares with
                    // visibleText, so drawing and the end check agree.
                    GameMidlet.drawLines(visibleLines, 0, 0, 66, boxY + 6, 20, timer / 100);
                }
                break;

            case STATE_WAIT:
                GameMidlet.drawLines(visibleLines, 0, 0, 66, boxY + 6, 20);
                break;

            default:
                break;
        }
    }

    public static boolean isIdle() {
        return state == STATE_IDLE;
    }

    public static boolean isTyping() {
        return state == STATE_TYPEWRITE || state == STATE_WAIT;
    }
    
    /**
     * Sets state directly rather than through setState, so no layer calls run and timer is kept;
     * since the sprites and frameImage are dropped, initPlayers is needed again before loadText,
     * as render draws through them.
     */
    public static void reset() {
    	state = STATE_IDLE;
    	visibleLines = null;
    	frameImage = null;
    	player1Sprite = null;
    	player2Sprite = null;
    }
}
