import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen 0: the game catalogue. Each entry of /gs_moregames.bin is {name, icon, url,
 * description}; names are drawn in the custom bitmap font, the highlighted one with the highlight
 * image, and the highlighted entry's description is shown below the list. Up/down or a pointer
 * press choose an entry; select, or a press on the entry already highlighted, opens its url.
 */
public class MoreGamesCanvas extends BaseCanvas {
    private static final int LIST_X = 16;
    private static final int LIST_WIDTH = 448;
    private static final int FIRST_Y = 16;
    private static final int ICON_GAP = 12;

    private static final int BACK_COLOR = 0x101830;
    private static final int BAR_COLOR = 0x3050a0;

    private Object[][] entries;
    private byte font;
    private int rowHeight;
    private int iconWidth;
    private int selected;
    private String[] descLines;

    public boolean startMenu(Object[] argv) {
        Vector found = new Vector();
        Object entry;
        int id = 0;
        // Ids are read from 0 up to the first one with no entry, so a gap ends the list; an empty
        // file gives no entries.
        while ((entry = MainCanvas.findResourceById(id, "/gs_moregames.bin", MainCanvas.language)) != null) {
            found.addElement(entry);
            id++;
        }
        entries = new Object[found.size()][];
        found.copyInto(entries);

        // Images 100 (normal) and 101 (highlight) and info 102 of the shared file, then the
        // localized file's alternative glyphs.
        font = MainCanvas.instance.loadFont(new int[] {100, 101}, 102);
        MainCanvas.instance.loadAltFont(new int[] {100, 101}, 102, font);

        // Rows fit the tallest icon or the font, whichever is higher.
        rowHeight = MainCanvas.instance.fontHeight[font];
        iconWidth = 0;
        for (int i = 0; i < entries.length; i++) {
            Image icon = (Image) entries[i][1];
            if (icon != null) {
                rowHeight = Math.max(rowHeight, icon.getHeight());
                iconWidth = Math.max(iconWidth, icon.getWidth());
            }
        }
        // The 8 px are shared above and below, since icons and text are centred in the row.
        rowHeight += 8;

        // With no entries, row 0 fails the bounds check, so no description is wrapped.
        select(0);
        return true;
    }

    public void handleAction(int action) {
        switch (action) {
            case 5:
                if (selected > 0) {
                    select(selected - 1);
                }
                break;
            case 6:
                // With no entries the limit is -1, so down does nothing.
                if (selected < entries.length - 1) {
                    select(selected + 1);
                }
                break;
            case 1:
                open(selected);
                break;
            case 2:
                MainCanvas.instance.showScreen(1, null);
                break;
        }
    }

    public void onPointerPressed(int x, int y) {
        int row = rowAt(y);
        if (row < 0) {
            return;
        }
        // The first press highlights an entry and a second press on it opens it.
        if (row == selected) {
            open(row);
        } else {
            select(row);
        }
    }

    public void onPointerDragged(int x, int y) {
        int row = rowAt(y);
        if (row >= 0 && row != selected) {
            select(row);
        }
    }

    public void releaseResources() {
        MainCanvas.instance.clearFonts();
    }

    public void paintScreen(Graphics g) {
        int fontHeight = MainCanvas.instance.fontHeight[font];
        // Names start after the widest icon plus the gap, so they line up; with no icons they
        // start at LIST_X + 8.
        int textX = LIST_X + 8 + (iconWidth > 0 ? iconWidth + ICON_GAP : 0);

        g.setColor(BACK_COLOR);
        g.fillRect(0, 0, 480, 480);

        for (int i = 0; i < entries.length; i++) {
            int y = FIRST_Y + i * rowHeight;
            if (i == selected) {
                g.setColor(BAR_COLOR);
                g.fillRect(LIST_X, y, LIST_WIDTH, rowHeight);
            }
            Image icon = (Image) entries[i][1];
            if (icon != null) {
                g.drawImage(icon, LIST_X + 8, y + rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
            }
            MainCanvas.instance.drawText(g, font, (byte) (i == selected ? 1 : 0), (String) entries[i][0],
                    textX, y + (rowHeight - fontHeight) / 2, Graphics.TOP | Graphics.LEFT, 0, 0, 480, 480);
        }

        if (descLines != null) {
            int y = FIRST_Y + entries.length * rowHeight + 16;
            for (int i = 0; i < descLines.length; i++) {
                MainCanvas.instance.drawText(g, font, (byte) 0, descLines[i], LIST_X + 8, y,
                        Graphics.TOP | Graphics.LEFT, 0, 0, 480, 480);
                y += fontHeight;
            }
        }
    }

    /** Highlights an entry and wraps its description. */
    private void select(int row) {
        selected = row;
        descLines = null;
        if (row < entries.length) {
            // 432 px keeps the same 8 px margins as the list.
            descLines = MainCanvas.instance.wrapText((String) entries[row][3], LIST_WIDTH - 16, font);
        }
    }

    private void open(int row) {
        if (row < entries.length) {
            GameMidlet.launchUrl((String) entries[row][2], true);
        }
    }

    /** The entry under a y of the back buffer, or -1. */
    private int rowAt(int y) {
        if (y < FIRST_Y || y >= FIRST_Y + entries.length * rowHeight) {
            return -1;
        }
        // Example: with 40 px rows, y 100 gives (100 - 16) / 40 = entry 2.
        return (y - FIRST_Y) / rowHeight;
    }
}
