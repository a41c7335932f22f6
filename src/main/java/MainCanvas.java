/*
 * Runs a full-screen MIDP game canvas with a background loop. The loop ticks the active BaseCanvas
 * screen about every 100 ms, hands it the key and pointer input queued by the event callbacks, and
 * asks for a repaint. Each frame is painted into a 480x480 back buffer, which is then drawn
 * rotated by 90 degrees. The class also caches screens by id, switches the display between this
 * canvas and the previous displayable, and reads typed resources from bundled binary files. It
 * keeps bitmap fonts as glyph tables, which the text drawing, measuring and wrapping methods
 * share.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class MainCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Language code used to pick the per-language resource file in loadResource; when null, "en"
     * is used.
     */
    public static  String language;
    /**
     * Base name of the resource file; the constructor derives it together with resourceExtension.
     */
    public static  String resourceName;
    public static  String resourceExtension;
    
    
    private boolean     pendingRepaint = false;         
    private Displayable previousDisplayable;
    private Displayable returnDisplayable;
    private boolean     keyPressPending = false;        
    private boolean     keyRepeatPending = false;       
    private boolean     keyHeld = false;                
    private boolean pointerPressPending;             	
    private boolean pointerDragPending;			        
    /**
     * Action code of the most recent key event; a newer event overwrites it, so each frame
     * delivers only the latest press or repeat.
     */
    private int                 keyAction;              
    private int pointerY; 				            
    private int pointerX; 				            
    /**
     * Time of the last keyPressed, which keyRepeated uses to drop repeats that arrive within 200
     * ms.
     */
    private long                lastKeyTime = 0;        

    public  AppMidlet app;

    
    /**
     * Single shared canvas, built when the class loads; the private constructor starts the game
     * thread at that moment.
     */
    public static final MainCanvas    instance = new MainCanvas();

    /**
     * Offscreen 480x480 image that paint renders screens into; showScreen creates it lazily and
     * hideScreen drops it.
     */
    private Image                   backBuffer;

    
    /**
     * Cache of screens keyed by the decimal string of their id, such as "1".
     */
    private final Hashtable         screens = new Hashtable();

    
    private BaseCanvas                currentScreen;
    
    public int                  currentScreenId = -1;

    
    public int                  screenWidth;
    public int         screenHeight;

    private Font                    font;           
    /**
     * Per-slot line height and baseline; slot 0 holds the system font metrics, and the other slots
     * are filled from font data.
     */
    public int[]         fontHeight;     
    public int[]        fontBaseline;   

    
    /**
     * Per-font image atlases, indexed first by font id and then by the transform passed to
     * drawText.
     */
    private Image[][]               images;         
    private Image[][]               altImages;      
    /**
     * Per-font sorted glyph records, one long each: char code in bits 48-63, atlas x and y in bits
     * 40-47 and 32-39, width and height in bits 24-31 and 16-23, signed extra advance in bits
     * 8-15, signed y offset in bits 0-7.
     */
    private long[][]                glyphTable;     
    private long[][]                altGlyphTable;  
    /**
     * Set by lookupGlyph to the table where the last glyph was found, so callers must read it
     * right after each lookup.
     */
    private long[][]                activeGlyphTable;   
    /**
     * Id handed out by the next loadFont call; it starts at 1 because slot 0 is the system font.
     */
    private byte                    nextFontId  = 1;    

    
    /**
     * Slot of the system font; text in this slot goes through Font and Graphics.drawString, not
     * the glyph tables.
     */
    private final int               defaultSlot = 0;    
    private final int   maxFonts    = 10;   

    
    public static  String resourcePath = null;

    
    /**
     * Cleared to end the game loop; the loop checks it at the top and again before painting.
     */
    public boolean                  running = true;     
    /**
     * While true, paint returns at once and draws nothing.
     */
    public boolean   suspended = false;    

    
    
    private MainCanvas()
    {
    	// Split the resource file name into base name and extension
    	int idx = "/gs_resources.bin".lastIndexOf('.');
    	// For "/gs_resources.bin" this gives resourceName "/gs_resources" and resourceExtension
    	// "bin"; loadResource joins them back as "/gs_resources.bin" or "/gs_resources_en.bin".
    	resourceName = "/gs_resources.bin".substring(0, idx);
    	resourceExtension = "/gs_resources.bin".substring ( idx + 1, "/gs_resources.bin".length() );
    	
    	
        setFullScreenMode(true);

        

        
        
        // Each table has maxFonts rows, so loaded fonts fit in slots 1 to 9 before clearFonts
        // resets the counter.
        images      = new Image[maxFonts][];
        altImages   = new Image[maxFonts][];
        glyphTable  = new long[maxFonts][];
        altGlyphTable = new long[maxFonts][];

        
        font = Font.getDefaultFont();
        fontHeight = new int[maxFonts];
        // Only the default slot gets its metrics here; the other slots get theirs when loadFont
        // reads font data.
        fontHeight[defaultSlot] = font.getHeight();
        fontBaseline        = new int[maxFonts];
        fontBaseline[defaultSlot] = font.getBaselinePosition();

        setCommandListener(this);
        // The loop starts during class initialisation, before setApp runs; until showScreen sets a
        // screen it only reads the size and repaints.
        new Thread(this).start();
    }

    public void setApp(AppMidlet midlet) {
        this.app = midlet;
    }
    
    
    // --------------------------------------------------------------------------------
    // Thread methods
    // --------------------------------------------------------------------------------

    // Main game loop

    public void run() {
        // Game loop: tick the screen, deliver queued input, repaint while shown, then sleep out
        // the rest of a 100 ms frame.
        long start;

        
        while (running) {
            try {
                start = System.currentTimeMillis();

                // Size is refreshed every frame so screens can read the current dimensions from
                // these public fields.
                screenWidth = getWidth();
                screenHeight = getHeight();

                if (currentScreen != null) {
                    currentScreen.tick();
                }

                // Input flags are set by the event callbacks and cleared here, which moves
                // handling onto this thread; a press goes to handleAction and a repeat to
                // dispatchAction.
                if (keyPressPending) {
                    keyPressPending = false;
                    if (currentScreen != null) {
                        currentScreen.handleAction(keyAction);
                    }
                }

                if (keyRepeatPending) {
                    keyRepeatPending = false;
                    if (currentScreen != null) {
                        currentScreen.dispatchAction(keyAction);
                    }
                }
                if( pointerPressPending ) {
        			pointerPressPending = false;
                    if( currentScreen != null ) {
                        // Passes the rotated coordinates, y first, as computed in pointerPressed.
                        currentScreen.onPointerPressed( pointerY, pointerX );
                    }
        		}
        		if( pointerDragPending ) {
        			pointerDragPending = false;
                    if( currentScreen != null ) {
                        currentScreen.onPointerDragged( pointerY, pointerX );
                    }
        		}

                if (running) {

                    if (isShown()) {
                        repaint();
                    }

                    // Keep a frame time of at least 100 ms
                    try {
                        long end = System.currentTimeMillis();
                        // Example: a frame that took 30 ms sleeps 70 ms; one that took 100 ms or
                        // more only yields.
                        if(end - start < 100){
                            Thread.sleep(100 - (end - start));
                        }
                        else
                        	Thread.yield();
                    } catch (InterruptedException ex) {
                    }
                } else {
                    break;
                }
            } catch (Exception ex) {
                // Any exception from a screen is printed and the loop sleeps 100 ms, then goes on
                // to the next frame.
                ex.printStackTrace();
                try { Thread.sleep( 100 ); } catch ( InterruptedException e ) {}
            }
        }
    }

    /**
     * Checks whether item is one entry of a comma-separated list by testing exact match, first
     * entry, middle entry and last entry. Example: for "-4,54" and "54" the length 5 exceeds 2 and
     * ",54" is found at index 2, which equals 5 - 2 - 1, so it returns true. A null or blank list
     * returns false.
     */
    public static boolean listContains(String list, String item)
    {
        if(list == null || list.trim().equals(""))
            return false;

        if(list.equals(item))
            return true;
        else if(list.indexOf(item + ",") == 0)
            return true;
        else if(list.indexOf("," + item + ",") != -1)
            return true;
        else if(list.length() > item.length() && list.indexOf("," + item) == list.length() - item.length() - 1)
            return true;
        else
            return false;
    }

    public void keyRepeated(int keyCode) {
        // Repeats within 200 ms of the last press are ignored. Example: a press at t=1000 drops a
        // repeat at t=1150 but queues one at t=1250.
        if (System.currentTimeMillis() - lastKeyTime > 200) {
            keyAction = mapKeyCode(keyCode);

            keyRepeatPending = true;
        } 
    }

    
    // Maps device key codes to the game's own action codes
    public int mapKeyCode(int keyCode)
    {
        // The code becomes a string so it can be matched against each comma-separated list of
        // device codes.
        String keys = keyCode + "";

        // Each list maps its codes to a game action: 1, 2 or 48, or 3 to 6 for the four
        // directions. A code that no list matches keeps its raw value.
        if(listContains("-7", keys))
            keyCode = 2;
        else if(listContains("-6", keys))
            keyCode = 1;
        else if(listContains("-4,54", keys))
            keyCode = 3;
        else if(listContains("-3,52", keys))
            keyCode = 4;
        else if(listContains("-1,50", keys))
            keyCode = 5;
        else if(listContains("-2,56", keys))
            keyCode = 6;
        else if(listContains("-5,53", keys))
            keyCode = 1;
        else if(listContains("", keys))
            keyCode = 2;
        else if(listContains("48", keys))
            keyCode = 48;

        // The number-key constants get the same actions as the matching entries in the lists
        // above; any other value is returned unchanged.
        switch (keyCode) { 
            case KEY_NUM2: keyCode = 5; break;
            case KEY_NUM8: keyCode = 6; break;
            case KEY_NUM6: keyCode = 3; break;
            case KEY_NUM4: keyCode = 4; break;
            case KEY_NUM5: keyCode = 1; break;
        }

        return keyCode;
    }
    
    
    public void keyPressed(int keyCode) {
        // Records the time so keyRepeated can hold off repeats for 200 ms after this press.
        lastKeyTime = System.currentTimeMillis();
        keyAction = mapKeyCode(keyCode);
        

        keyPressPending = true;
        keyHeld = false;
    }

    
    public void keyReleased(int keyCode) {
        // Queues the released key again as a press, but only when keyHeld is set; keyPressed
        // clears it.
        if (keyHeld) {
            keyAction = mapKeyCode(keyCode);
            keyPressPending = true;
            keyHeld = true;
        }
    }

    
    /**
     * Activates a screen with optional arguments and returns false when the id has no screen. With
     * push, the current screen is dropped from the cache, releases its resources and is replaced;
     * without push, the current screen stays and the new one is only cached and started. When
     * startMenu succeeds and the screen can go back, this canvas becomes the display.
     */
    public boolean showScreen(int screenId, Object[] argv, boolean push) {
        BaseCanvas screen = getScreen(screenId);
        if (screen == null) {
            return false;
        }
        

        // Release the screen that is being replaced
        if (currentScreen != null && push) {
            screens.remove("" + currentScreenId);

            currentScreen.releaseResources();
        }

        if (push) {
            currentScreen = screen;
            currentScreenId = screenId;
        }
        // The new screen is cached again because the removal above may have dropped it when it was
        // already current.
        screens.put("" + screenId, screen);

        

        
        boolean res = screen.startMenu(argv);
        if (res) {
            
            if (screen.canGoBack()) {
                
                if (backBuffer == null) {
                    // paint draws into this buffer; until it exists, paint fails inside its try
                    // block and the frame is skipped.
                    backBuffer = Image.createImage(480, 480);
                }
                // Marks that this canvas is active; removeCommand only removes commands while this
                // is non-null.
                returnDisplayable = this;

                // Records what was shown before this canvas so hideScreen can return to it.
                if (app.getDisplay().getCurrent() != this) {
                    previousDisplayable = app.getDisplay().getCurrent();
                }
                app.getDisplay().setCurrent(this);
            } else {
                // Screens that cannot go back take the displayable recorded by an earlier
                // showScreen.
                returnDisplayable = previousDisplayable;
            }
        }

        return res;
    }

    
    public boolean showScreen(int screenId, Object[] argv) {

        return showScreen(screenId, argv, true);
    }

    
    /**
     * Renders the current screen into the back buffer, clears the real screen to white, and draws
     * the buffer rotated by 90 degrees at a fixed offset. Any exception, such as a missing back
     * buffer, is swallowed and that frame shows nothing.
     */
    public void paint(Graphics g) {
       try
       {
    	   if(suspended)
    		   return;

           Graphics bg;
            
	       {
	           bg = g;
	           // Swaps in the back buffer's Graphics so the screen draws offscreen; the original
	           // is restored before copying.
	           g = backBuffer.getGraphics();
	           paintScreen(g);
	           g = bg;
	           
	           // Clear the screen and draw the rotated back buffer
	           g.setColor(0xffffff); 
	           g.setClip(0, 0, this.getWidth(), this.getHeight());
	           g.fillRect(0, 0, this.getWidth(), this.getHeight());

	           g.drawRegion(backBuffer, 0, 0, 
	        		   480, 480, 
	                   Sprite.TRANS_ROT90, 0, 108, 0);
	       }
       }
       catch (Exception ex) {
       }
    }

    
    public void paintScreen(Graphics g) {
    	// Refreshes the public size fields, which the screen may read while it paints.
    	screenWidth = getWidth();
        screenHeight = getHeight();
        

        try {
	        if (currentScreen != null) {
	            currentScreen.paintScreen(g);
	        }
        } catch (Exception ex) {
        }
    }

    
    /**
     * Fills one font slot from a font-info blob: a height byte, a baseline byte, an unsigned glyph
     * count of up to 255, then that many long glyph records sorted by char code. The non-primary
     * form fills the alternative atlas and table, reading past the metric bytes without storing
     * them. On a read error the slot keeps whatever was set before the error.
     */
    public void loadFont(Image[] images, byte[] data, byte fontId, boolean primary) {
        DataInputStream dis = null;

        try {
            dis = new DataInputStream(new ByteArrayInputStream(data));

            if (primary) {
                this.images[fontId] = images;

                fontHeight[fontId] = dis.readByte();
                fontBaseline[fontId] = dis.readByte();

                int size = dis.readUnsignedByte();
                glyphTable[fontId] = new long[size];

                for (int i = 0; i < size; i++) {
                    glyphTable[fontId][i] = dis.readLong();
                }
            } else {
                altImages[fontId] = images;

                dis.readByte(); dis.readByte();

                int size = dis.readUnsignedByte();
                altGlyphTable[fontId] = new long[size];

                for (int i = 0; i < size; i++) {
                    altGlyphTable[fontId][i] = dis.readLong();
                }

            }
        } catch (IOException ex) {
             
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (IOException ex) {
                  
            }
        }
    }


    
    /**
     * Loads alternative glyphs for an existing font id from the per-language resource file; a
     * missing info resource leaves the slot unchanged.
     */
    public void loadAltFont(int[] fontImagesId, int fontInfoId, byte altFontId) {
        Image[] fontImages = new Image[fontImagesId.length];
        byte[] fontInfo;

        for (int i = 0; i < fontImagesId.length; i++) { 
            fontImages[i] = (Image) loadResource(fontImagesId[i], false); 
        }
        fontInfo = (byte[]) loadResource(fontInfoId, false);

        if (fontInfo == null) {
            return;
        }

        loadFont(fontImages, fontInfo, altFontId, false);
    }

    
    /**
     * Loads a primary font from the shared resource file into the next free slot and returns its
     * id. Example: after clearFonts the first call returns 1 and the second returns 2.
     */
    public byte loadFont(int[] fontImagesId, int fontInfoId) {
        byte currFontId = nextFontId;

        Image[] fontImages = new Image[fontImagesId.length];

        for (int i = 0; i < fontImagesId.length; i++) {
            fontImages[i] = (Image) loadResource(fontImagesId[i], true);
        }

        loadFont(fontImages, (byte[]) loadResource(fontInfoId, true), currFontId, true);

        nextFontId++;

        return currFontId;
    }

    // Binary search of a character in a sorted glyph table (char code in the top 16 bits)
    private int findGlyph(char ch, byte fontId, long glyphTable[][]) {
        int start, end, mid;
        char startChar, endChar;

        // A slot with no table means the font has no glyphs there, so the caller sees "not found".
        if (glyphTable[fontId] == null) {
            return -1;
        }

        start = 0;
        end = glyphTable[fontId].length - 1;

        startChar = (char)
                (glyphTable[fontId][start] >> 48);
        endChar = (char)
                (glyphTable[fontId][end] >> 48);

        // Characters outside the first and last codes cannot be in the sorted table; the last
        // entry is tested directly because the narrowing loop below may never reach it.
        if (ch < startChar || ch > endChar) {
            return -1;
        }

        if (endChar == ch) {
            return end;
        }

        // Example: for a 9-entry table, mid starts at 4; the range narrows until the code matches
        // or start and end are adjacent, and then both ends are checked once.
        mid = end / 2;
        while ((char) (glyphTable[fontId][mid] >> 48) != ch) {
            if ((char) (glyphTable[fontId][mid] >> 48) > ch) {
                end = mid;
            } else {
                start = mid;
            }

            if (end - start <= 1) {
                if ((char) (glyphTable[fontId][end] >> 48) == ch) {
                    mid = end;
                } else if ((char) (glyphTable[fontId][start] >> 48) == ch) {
                    mid = start;
                } else {
                    return -1;
                }
                break;
            }

            mid = (end + start) / 2;
        }

        return mid;
    }

    
    /**
     * Draws text at (x, y) in a font slot and then restores the given clip rectangle. Bottom,
     * baseline and vertical centre anchors move y up by the font metrics; right and horizontal
     * centre anchors move x left by the text width. Example: HCENTER with a width of 40 at x=100
     * starts drawing at x=80. Custom fonts draw each glyph by clipping to its cell and offsetting
     * the whole atlas image.
     */
    public void drawText(Graphics g, byte fontId, byte transform, String text, int x, int y, int anchor, int clipX, int clipY, int clipWidth, int clipHeight) {
        int currX, currY, glyphX;
        int glyphId = 0;
        char ch;

        
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight[fontId];
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= fontBaseline[fontId];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight[fontId] / 2;
        }
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= textWidth(text, fontId);
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= textWidth(text, fontId) / 2;
        }

        // Default  fontId = 0
        if (fontId == defaultSlot) {
            g.setClip(clipX, clipY, clipWidth, clipHeight);

            // The system font ignores the anchor here because x and y were already adjusted above.
            g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
        } else {
            int n = text.length();
            glyphX = 0;

            for (int i = 0; i < n; i++) {
                currX = x + glyphX;

                ch = text.charAt(i);
                glyphId = lookupGlyph(ch, fontId);
                if (glyphId == -1) {
                    // Characters with no glyph in either table are skipped and add no width.
                    continue;
                }

                
                
                long glyphInfo = activeGlyphTable[fontId][glyphId];

                int glyphWidth = (int) ((glyphInfo >> 24) & 0xFF);
                int glyphHeight = (int) ((glyphInfo >> 16) & 0xFF);
                int glyphYOffset = (byte) (glyphInfo & 0xFF);

                // Top of the glyph cell, from its height, its signed y offset and the font
                // metrics. Example: y=10, height 12, offset 0, baseline 10, line height 14 gives
                // 10 - 12 + 0 + 10 - 4 = 4.
                int curry = y - glyphHeight + glyphYOffset + fontBaseline[fontId] - (fontHeight[fontId] - fontBaseline[fontId]);

                
                // Clipping to the glyph cell makes only this glyph show when the atlas is drawn
                // shifted.
                g.setClip(currX, curry, glyphWidth, glyphHeight);

                
                
                

                // activeGlyphTable, set by lookupGlyph just above, decides whether the glyph comes
                // from the primary or the alternative atlas.
                if (activeGlyphTable == glyphTable) {
                    g.drawImage(images[fontId][transform],
                            currX - (int) ((glyphInfo >> 40) & 0xFF),
                            curry - (int) ((glyphInfo >> 32) & 0xFF),
                            Graphics.LEFT | Graphics.TOP);
                } else {
                    g.drawImage(altImages[fontId][transform],
                            currX - (int) ((glyphInfo >> 40) & 0xFF),
                            curry - (int) ((glyphInfo >> 32) & 0xFF),
                            Graphics.LEFT | Graphics.TOP);
                }

                // Advances by the glyph width plus its signed extra advance, matching charWidth so
                // measuring and drawing agree.
                glyphX += glyphWidth + (byte)
                    ((glyphInfo >> 8) & 0xFF);
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Width of a string in a slot: the system font measures it directly, and custom fonts sum
     * charWidth over each character.
     */
    public int textWidth(String text, byte fontId) {
        if (fontId == defaultSlot) {
            return font.stringWidth(text);
        } else {
            int n = text.length();
            int totalWidth = 0;
            for (int i = 0; i < n; i++) {
                char ch = text.charAt(i);
                totalWidth += charWidth(ch, fontId);
            }
            return totalWidth;
        }
    }

    // Looks the character up in the alternative table first, then in the primary one,
    // then retries both with the character shifted by 32
    private int lookupGlyph(char ch, byte fontId) {
        int glyphId;

        // Reset to the primary table first, so a match in the primary table, direct or shifted,
        // leaves it set there.
        activeGlyphTable = glyphTable;
        glyphId = findGlyph(ch, fontId, altGlyphTable);
        if (glyphId == -1) {
            glyphId = findGlyph(ch, fontId, glyphTable);
            if (glyphId == -1) {
                char upperCh = (char) (ch - 32);
                glyphId = findGlyph(upperCh, fontId, altGlyphTable);
                if (glyphId == -1) {
                    glyphId = findGlyph(upperCh, fontId, glyphTable);
                } else {
                    activeGlyphTable = altGlyphTable;
                }
            }
        } else {
            activeGlyphTable = altGlyphTable;
        }
        return glyphId;
    }

    /**
     * Width of one character as glyph width plus signed extra advance; characters with no glyph
     * count as 0.
     */
    private int charWidth(char ch, byte fontId) {
        int glyphId;

        
        if (fontId == defaultSlot) {
            return font.charWidth(ch);
        }
               
        glyphId = lookupGlyph(ch, fontId);
        if (glyphId == -1) {
            return 0;
        }
        

        long glyphInfo = activeGlyphTable[fontId][glyphId];

        int glyphWidth = (int) ((glyphInfo >> 24) & 0xFF);
        int xOffs = (byte) ((glyphInfo >> 8) & 0xFF);

        return glyphWidth + xOffs;
    }

    
    /**
     * Splits text on newlines, then breaks each line wider than idealWidth at spaces, and splits a
     * word wider than idealWidth by characters. Lines that already fit are kept as they are;
     * replaced lines are put back in place, so order is kept.
     */
    public String[] wrapText(String text, int idealWidth, byte fontId) {
        Vector vecString = split(text, '\n');
        int i, n, partStart, partEnd, currWidth, spaceWidth, wordStart, wordEnd, wordWidth;

        // The space width is counted before every word, so a line fits only while the sum of its
        // words plus one space per word stays within idealWidth.
        spaceWidth = charWidth(' ', fontId);

        

        // Разбор строки
        i = 0;
        while (i < vecString.size()) {

            String part = (String) vecString.elementAt(i);
            // A line that fits is kept and the index moves past it; the others are taken out and
            // replaced by their pieces at index i.
            if(textWidth(part, fontId) <= idealWidth) {
                i ++;
                continue;
            }
                
            vecString.removeElementAt(i);
            partStart = 0;
            partEnd = 0;
            currWidth = 0;
            n = part.length();

            for (wordStart = 0; wordStart < n; wordStart = wordEnd + 1) {
                wordEnd = part.indexOf(' ', wordStart);
                if (wordEnd == -1) {
                    wordEnd = part.length();
                }
                wordWidth = textWidth(part.substring(wordStart, wordEnd), fontId);

                // Слово не помещается в текущую строку, начинаем новую строку
                if (currWidth + spaceWidth + wordWidth > idealWidth) {
                    if (partEnd > partStart) {
                        vecString.insertElementAt(part.substring(partStart, partEnd), i);
                        i ++;
                    }
                    currWidth = wordWidth;
                    // The new line starts after the space that ends the emitted text, or at this
                    // word when nothing was emitted.
                    partStart = partEnd > partStart ? partEnd + 1 : wordStart;
                    partEnd = wordEnd;

                    // Слово длиннее строки, разбиваем его по буквам
                    if (wordWidth > idealWidth) {
                        // Находим сколько букв помещается в одну строку
                        for (wordEnd = wordStart + 1; wordEnd < partEnd - 1; wordEnd ++) {
                            if (textWidth(part.substring(wordStart, wordEnd), fontId) > idealWidth) {
                                break;
                            }
                        }
                        wordEnd = wordEnd - 1;
                        vecString.insertElementAt(part.substring(wordStart, wordEnd), i);
                        i ++;
                        partStart = wordEnd;
                        currWidth = textWidth(part.substring(partStart, partEnd), fontId);
                    }
                } else {
                    partEnd = wordEnd;
                    currWidth += wordWidth + spaceWidth;
                }
            }
            // Emits whatever is left of the line after the last break.
            if (partStart < n) {
                vecString.insertElementAt(part.substring(partStart, partEnd), i);
                i ++;
            }
            
        }

        String[] parts = vectorToArray(vecString);
        return parts;
    }

    
    /**
     * Runs a task on the application: collects garbage, waits one second, then calls startTask.
     * endTask runs even if startTask throws.
     */
    public void runTask ( String mode )
    {	
    	System.gc();

    	try { Thread.sleep( 1000 ); } catch ( InterruptedException e ) {}
    	
    	try 
    	{
    		app.startTask ( mode );
    	} 
    	finally 
    	{
    		app.endTask();
    	}
    }
    

    // --------------------------------------------------------------------------------
    // Pointer methods
    // --------------------------------------------------------------------------------

    protected void pointerPressed( int x, int y ) 
    {
    	 // Maps touch coordinates into the rotated frame: y loses half the height-width
    	 // difference, and x is mirrored against 480. Example: on 480x640, a touch at (100, 300)
    	 // gives pointerY 220 and pointerX 380.
    	 pointerY = y - ((this.getHeight() - this.getWidth()) / 2);
		 pointerX = 480 - x;		
		 pointerPressPending = true;
    } 
    
    protected void pointerDragged( int x, int y )
    {
    	 pointerY = y - ((this.getHeight() - this.getWidth()) / 2);
    	 pointerX = 480 - x;
    	 pointerDragPending = true;
    }

    public void addCommand(Command cmd)
    {
        super.addCommand(cmd);
    }
    
    
    /**
     * Commands are removed only after showScreen has set returnDisplayable; before that the call
     * does nothing.
     */
    public void removeCommand(Command cmd)
    {
        if (returnDisplayable != null) {
            super.removeCommand(cmd);
        }
    }
    
    
    /**
     * Releases a screen and leaves this canvas. releaseResources also drops the screen from the
     * cache, while a false value keeps it cached for reuse; either way the screen's resources are
     * released. The display goes back to the recorded previous displayable, or the task ends if
     * there is none.
     */
    public void hideScreen (int screenId, boolean releaseResources)
    {
        BaseCanvas screen;
        
        if (releaseResources) {
            screen = (BaseCanvas) screens.remove("" + screenId);
        } else {
            screen = (BaseCanvas) screens.get("" + screenId);
        }

        if (screen != null) {
            
            if (currentScreen == screen) {
                currentScreen = null;
            }
            screen.releaseResources();
            
        }

        if (previousDisplayable != null) {
            
            app.getDisplay().setCurrent(previousDisplayable);

        } else {
            
            app.endTask();
        }

        
        // Dropping the buffer frees its memory; the next showScreen whose screen can go back
        // creates it again.
        backBuffer = null;
    }

    
    public void setDisplay(Displayable displayable)
    {
        if (displayable == this) {
            // Full-screen mode is applied again each time this canvas is shown.
            setFullScreenMode(true);
        }

        app.getDisplay().setCurrent(displayable);
    }

    // --------------------------------------------------------------------------------
    // Command methods
    // --------------------------------------------------------------------------------

    public void commandAction(Command cmd, Displayable d) {

        if (currentScreen != null) {
            currentScreen.onCommand(cmd);
        }
    }

    // --------------------------------------------------------------------------------
    // Internal methods
    // --------------------------------------------------------------------------------

    
    public BaseCanvas getScreen (int id)
    {
        
        // Returns the cached screen when there is one; otherwise creates one from the ids 0 to 2,
        // caches it and returns it. Other ids return null.
        Object screen = screens.get ( "" + id );
        if ( screen != null )
            
            return (BaseCanvas) screen;

        screen = null;
        
        switch (id) {
            case 0:
                screen = new MoreGamesCanvas();
                break;
            case 1:
                screen = new GameScreen();
                break;
            case 2:
                screen = new OptionsScreen();
                break;
        }

        if ( screen == null || !( screen instanceof BaseCanvas ) )
            
            return null;

        screens.put ( "" + id, screen );
        
        
        return (BaseCanvas) screen;
    }

    
    /**
     * Reads one resource from a file split into language sections, each a name object followed by
     * an int byte length. Sections are skipped until the name equals language, then records are
     * searched as in loadResource. A read error, including running off the end, returns null.
     */
    public static Object findResourceById(int resourceId, String file, String language)
    {
        InputStream     inputStream = "".getClass().getResourceAsStream(file);
        DataInputStream dis = new DataInputStream(inputStream);

        try {
            String  langEntry = (String) readObject(dis);
            
            
            while (!langEntry.equals(language)) {
                dis.skipBytes(dis.readInt());
                langEntry = (String) readObject(dis);
            }

            // Reads past the length of the matching section, which is not needed once it is found.
            dis.readInt();

            // Ищем ресурс по идентификатору
            int id = dis.readInt();
            
            
            // Each record is an int id, then a type byte and an int length; non-matching records
            // are skipped by that length.
            while (id != resourceId) {
                dis.skipBytes(1);
                dis.skipBytes(dis.readInt());
                id = dis.readInt();
            }

            // Читаем содержимое ресурса
                       
            return readObject(dis);

        } catch (IOException ex) {
            
        } finally {
            try {
                if (inputStream != null) {
                    
                    inputStream.close();
                }
                inputStream = null;
                dis = null;
            } catch (IOException ex) {
                
            }
        }

        return null;
    }

    
    public static Object loadResource(int resourceId, boolean shared)
    {
        // The shared file is resourceName.resourceExtension, and the local one adds "_" and the
        // language. Example: language "de" opens "/gs_resources_de.bin".
        String resStr = shared ? resourceName + "." + resourceExtension : resourceName + "_" + (language == null ? "en" : language) + "." + resourceExtension;
        
        InputStream inputStream = "".getClass().getResourceAsStream(resStr);
        if (inputStream == null) {
           

            return null;
        }
        DataInputStream dis = new DataInputStream(inputStream);

        try {
            
            int id = dis.readInt();
            // Scans records in order. A missing id makes readInt fail at the end of the stream,
            // and the catch below then returns null.
            while (id != resourceId) {
                dis.skipBytes(1);
                dis.skipBytes(dis.readInt());
                id = dis.readInt();
            }

            // Читаем содержимое ресурса

            return readObject(dis);

        } catch (IOException ex) {
            
        } finally {
            try {
                if (inputStream != null) {
                    
                    inputStream.close();
                }
                inputStream = null;
                dis = null;
            } catch (IOException ex) {
            }
        }

        return null;
    }

    /**
     * Decodes one typed value: type 0 is a UTF string, 1 an image built from length bytes, 2 raw
     * bytes, and 3 an int count followed by that many values read recursively. Unknown types,
     * image decode failures and Errors return null.
     */
    private static Object readObject(DataInputStream dis) throws IOException
    {
        int     type = 0, length;
        byte[]  data;

        try
        {
        // Читаем тип и длину данных

        type = dis.readByte();
        // For type 0 the unsigned short is read and dropped before readUTF; the string is returned
        // without reading an int length.
        if (type == 0) { dis.readUnsignedShort(); return dis.readUTF(); }
        length = dis.readInt();

        if (type == 0 || type == 1 || type == 2) {

        data = new byte[length];
        dis.readFully(data);

        // Создаем объект

        if (type == 0) {
            return new String(data, 0, length, "UTF-8");
        } else if (type == 1) {
            try {
                
               
                return Image.createImage(data, 0, length);
               
            } catch (Exception ex) {
               

                // Image failures are printed only for data longer than one byte; all of them
                // return null.
                if (data.length > 1) {
                    
                    ex.printStackTrace();
                }

                return null;
            } 
        } else if (type == 2) {
            return data;
        }

        } else if (type == 3) {

        int count = dis.readInt();
        Object[] result = new Object[count];

        
      

        for (int i = 0; i < count; i++) {
            
            result[i] = readObject(dis);
        }

        
 
        return result;
        }
        }
         catch (Error er)
        {
            er.printStackTrace();
        }
       
        System.out.println("readObject(), return null");

        return null;
    }
    
    /**
     * Splits on every separator and keeps empty pieces between adjacent separators. Only the last
     * piece is trimmed, and nothing is added after a trailing separator. Example: "a\n\nb \n"
     * gives "a", "" and "b ".
     */
    static public Vector split (String original, char seperator)
    {
        Vector  result = new Vector();

        // Cannot split null
        if (original == null) {
            return result;
        }

        int     indexStart = 0;
        int     indexEnd;

        // Find all seperators in the string and split the string accordingly
        while ((indexEnd = original.indexOf(seperator, indexStart)) >= 0) {
            result.addElement(original.substring(indexStart, indexEnd));
            indexStart = indexEnd + 1;
        }

        // Extract anything behind the last found token
        if (indexStart < original.length()) {
            result.addElement(original.substring(indexStart).trim());
        }

        return result;
    }

    /**
     * Copies the strings into a new array and empties the given vector.
     */
    static public String[] vectorToArray (Vector v)
    {
        String[]    result;

        result = new String[v.size()];
        v.copyInto(result);

        v.removeAllElements();
        v = null;

        return result;
    }

    
    /**
     * Empties every atlas and glyph table and restarts font ids at 1; the metric arrays keep their
     * values until a slot is loaded again.
     */
    public void clearFonts()
    {
        int i;

        if (images != null) {
            for (i = 0; i < images.length; i++) {
                images[i] = null;
            }
        }

        if (altImages != null) {
            for (i = 0; i < altImages.length; i++) {
                altImages[i] = null;
            }
        }

        if (glyphTable != null) {
            for (i = 0; i < glyphTable.length; i++) {
                glyphTable[i] = null;
            }
        }
        
        if (altGlyphTable != null) {
            for (i = 0; i < altGlyphTable.length; i++) {
                altGlyphTable[i] = null;
            }
        }

        nextFontId = 1;
    }

    
    
    /**
     * Turns a string key into localized text from the app; a null or empty key or result gives
     * null.
     */
    public String lookupString(Object strId)
    {
        
        String str = (String) strId;
        if (str == null || str.length() <= 0) {
            return null;
        }
        
        
        String      res = app.getText(str);

        if (res == null || res.length() <= 0) {
            
            
            return null;
        }

        return res;
    }     
    
}
