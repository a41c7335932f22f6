/*
 * Draws the main menu and turns keys, pointer presses and the Exit command into mode starts,
 * screen changes or a stop request. startMenu loads the title and labels and registers the
 * command; releaseResources takes the command back. The layout constants are shared by paintScreen
 * and itemAt, so a press lands on the row that was drawn.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Screen 1: the main menu. Items 0..2 start a mode (0 arcade, 1 survival, 2 training), 3 opens
 * the options, 4 the game catalogue, 5 exits. A pointer press on an item selects and runs it; a
 * drag over the items only moves the highlight.
 */
public class GameScreen extends BaseCanvas {
    private static final int ITEM_COUNT = 6;
    private static final int ITEM_EXIT = 5;

    /**
     * Six 56 px rows from y 110 end at 446, inside the 480 px buffer.
     */
    private static final int BAR_X = 40;
    private static final int BAR_WIDTH = 400;
    private static final int FIRST_Y = 110;
    private static final int ROW_HEIGHT = 56;

    private static final int BACK_COLOR = 0x101830;
    private static final int BAR_COLOR = 0x3050a0;
    private static final int TEXT_COLOR = 0xffffff;

    private String title;
    private String[] items;
    /**
     * Stays within 0..5: key moves clamp, and itemAt only returns rows that exist.
     */
    private int selected;
    /**
     * Kept so onCommand can match it and releaseResources can remove it.
     */
    private Command exitCommand;

    public boolean startMenu(Object[] argv) {
        title = MainCanvas.instance.lookupString("MIDlet-Name");

        // Item i's label is string i of the localized file.
        items = new String[ITEM_COUNT];
        for (int i = 0; i < ITEM_COUNT; i++) {
            items[i] = GameMidlet.getText(i);
        }

        exitCommand = new Command(items[ITEM_EXIT], Command.EXIT, 1);
        MainCanvas.instance.addCommand(exitCommand);
        return true;
    }

    public void handleAction(int action) {
        // Actions 5 and 6 move the highlight without wrapping, 1 runs the highlighted item, and 2
        // stops the app.
        switch (action) {
            case 5:
                if (selected > 0) {
                    selected--;
                }
                break;
            case 6:
                if (selected < ITEM_COUNT - 1) {
                    selected++;
                }
                break;
            case 1:
                runItem(selected);
                break;
            case 2:
                GameMidlet.requestStop();
                break;
        }
    }

    public void onPointerPressed(int x, int y) {
        int item = itemAt(x, y);
        if (item >= 0) {
            selected = item;
            runItem(item);
        }
    }

    public void onPointerDragged(int x, int y) {
        int item = itemAt(x, y);
        if (item >= 0) {
            selected = item;
        }
    }

    public void onCommand(Command cmd) {
        if (cmd == exitCommand) {
            GameMidlet.requestStop();
        }
    }

    public void releaseResources() {
        // The null check makes a second release do nothing.
        if (exitCommand != null) {
            MainCanvas.instance.removeCommand(exitCommand);
            exitCommand = null;
        }
    }

    public void paintScreen(Graphics g) {
        // Centres text in a row: a font 20 high gives (56-20)/2 = 18.
        int textOffset = (ROW_HEIGHT - MainCanvas.instance.fontHeight[0]) / 2;

        g.setColor(BACK_COLOR);
        g.fillRect(0, 0, 480, 480);

        g.setColor(TEXT_COLOR);
        if (title != null) {
            g.drawString(title, 240, 40, Graphics.TOP | Graphics.HCENTER);
        }

        for (int i = 0; i < ITEM_COUNT; i++) {
            int y = FIRST_Y + i * ROW_HEIGHT;
            // The bar is filled before the label so the text stays on top.
            if (i == selected) {
                g.setColor(BAR_COLOR);
                g.fillRect(BAR_X, y, BAR_WIDTH, ROW_HEIGHT);
            }
            g.setColor(TEXT_COLOR);
            g.drawString(items[i], 240, y + textOffset, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** The item under a point of the back buffer, or -1. */
    private int itemAt(int x, int y) {
        // Right and bottom edges are exclusive: y 200 gives (200-110)/56 = 1, and y 446 gives -1.
        if (x < BAR_X || x >= BAR_X + BAR_WIDTH || y < FIRST_Y || y >= FIRST_Y + ITEM_COUNT * ROW_HEIGHT) {
            return -1;
        }
        return (y - FIRST_Y) / ROW_HEIGHT;
    }

    private void runItem(int item) {
        switch (item) {
            case 0:
            case 1:
            case 2:
                // The item index doubles as the mode number, passed as text.
                MainCanvas.instance.runTask(String.valueOf(item));
                break;
            case 3:
                // A non-null argument tells the options screen it was opened from the menu.
                MainCanvas.instance.showScreen(2, new Object[] {"menu"});
                break;
            case 4:
                MainCanvas.instance.showScreen(0, null);
                break;
            case ITEM_EXIT:
                GameMidlet.requestStop();
                break;
        }
    }
}
