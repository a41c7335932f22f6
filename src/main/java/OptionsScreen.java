import javax.microedition.lcdui.Graphics;

/**
 * Screen 2: the settings. Up/down choose a row, left/right step its value; a value stops at its
 * ends. A pointer press on a row selects it and steps it down on the row's left half, up on its
 * right half; a drag only moves the highlight. Back saves the settings and returns to the menu
 * (opened from the menu: startMenu's argv is not null) or to the fight.
 */
public class OptionsScreen extends BaseCanvas {
    private static final int ROW_COUNT = 8;
    // Label string ids are 10..17; 18 and 19 are "On" and "Off".
    private static final int FIRST_LABEL = 10;
    private static final int TEXT_ON = 18;
    private static final int TEXT_OFF = 19;
    // Highest value of each row: music, vibration, difficulty, character, costume, training
    // guard, training action, training recovery. The lowest is 0.
    private static final int[] MAX_VALUE = {1, 1, 3, 7, 7, 2, 9, 4};

    private static final int BAR_X = 20;
    private static final int BAR_WIDTH = 440;
    private static final int FIRST_Y = 80;
    private static final int ROW_HEIGHT = 48;

    private static final int BACK_COLOR = 0x101830;
    private static final int BAR_COLOR = 0x3050a0;
    private static final int TEXT_COLOR = 0xffffff;

    /** Music on or off; RenderContext keeps it too but has no getter. */
    public static boolean musicOn = true;

    private boolean fromMenu;
    private String title;
    private String[] labels;
    private String textOn;
    private String textOff;
    private String[] names;
    private int selected;

    public boolean startMenu(Object[] argv) {
        fromMenu = argv != null;
        title = GameMidlet.getText(3);
        labels = new String[ROW_COUNT];
        for (int i = 0; i < ROW_COUNT; i++) {
            labels[i] = GameMidlet.getText(FIRST_LABEL + i);
        }
        textOn = GameMidlet.getText(TEXT_ON);
        textOff = GameMidlet.getText(TEXT_OFF);
        // One name for each character value 0..7.
        names = new String[MAX_VALUE[3] + 1];
        for (int c = 0; c < names.length; c++) {
            names[c] = GameMidlet.characterName(c);
        }
        return true;
    }

    public void handleAction(int action) {
        switch (action) {
            case 5:
                if (selected > 0) {
                    selected--;
                }
                break;
            case 6:
                if (selected < ROW_COUNT - 1) {
                    selected++;
                }
                break;
            // Action 4 steps down and 3 steps up.
            case 4:
                step(selected, -1);
                break;
            case 3:
                step(selected, 1);
                break;
            case 2:
                // Changes reach the record store on Back; a pointer press changes a value without
                // saving it.
                RenderContext.saveRecord("settings", 0, settingsRecord());
                if (fromMenu) {
                    MainCanvas.instance.showScreen(1, null);
                } else {
                    // Resumes the fight.
                    MainCanvas.instance.hideScreen(2, true);
                }
                break;
        }
    }

    public void onPointerPressed(int x, int y) {
        int row = rowAt(y);
        if (row >= 0) {
            selected = row;
            // x below 240 is the left half of the 480 px buffer.
            step(row, x < 240 ? -1 : 1);
        }
    }

    public void onPointerDragged(int x, int y) {
        int row = rowAt(y);
        if (row >= 0) {
            selected = row;
        }
    }

    public void paintScreen(Graphics g) {
        int textOffset = (ROW_HEIGHT - MainCanvas.instance.fontHeight[0]) / 2;

        g.setColor(BACK_COLOR);
        g.fillRect(0, 0, 480, 480);

        g.setColor(TEXT_COLOR);
        g.drawString(title, 240, 24, Graphics.TOP | Graphics.HCENTER);

        for (int i = 0; i < ROW_COUNT; i++) {
            int y = FIRST_Y + i * ROW_HEIGHT;
            if (i == selected) {
                g.setColor(BAR_COLOR);
                g.fillRect(BAR_X, y, BAR_WIDTH, ROW_HEIGHT);
            }
            g.setColor(TEXT_COLOR);
            g.drawString(labels[i], BAR_X + 20, y + textOffset, Graphics.TOP | Graphics.LEFT);
            g.drawString(valueText(i), BAR_X + BAR_WIDTH - 20, y + textOffset, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Reads the saved settings, if any, and applies them. A missing store keeps the defaults. */
    public static void loadSettings() {
        try {
            // A missing store throws and keeps the defaults. A record shorter than ROW_COUNT
            // throws partway, so the rows before that point keep their new values.
            applySettings(RenderContext.loadRecord("settings", 0));
        } catch (Throwable e) {
        }
    }

    /**
     * The settings as saved: music, vibration (0 or 1), aiSkillBase, playerCharacter, playerPalette,
     * trainingGuard, trainingAction, trainingRecovery.
     */
    static byte[] settingsRecord() {
        byte[] r = new byte[ROW_COUNT];
        for (int i = 0; i < ROW_COUNT; i++) {
            r[i] = (byte) getValue(i);
        }
        return r;
    }

    /** Applies a record made by settingsRecord; null is ignored. */
    static void applySettings(byte[] r) {
        if (r == null) {
            return;
        }
        for (int i = 0; i < ROW_COUNT; i++) {
            // Values are applied as stored; only step keeps them within 0..MAX_VALUE.
            setValue(i, r[i]);
        }
    }

    private static int getValue(int row) {
        switch (row) {
            case 0:
                return musicOn ? 1 : 0;
            case 1:
                return RenderContext.getVibrateEnabled() ? 1 : 0;
            case 2:
                return GameMidlet.aiSkillBase;
            case 3:
                return GameMidlet.playerCharacter;
            case 4:
                return GameMidlet.playerPalette;
            case 5:
                return GameMidlet.trainingGuard;
            case 6:
                return GameMidlet.trainingAction;
            default:
                return GameMidlet.trainingRecovery;
        }
    }

    private static void setValue(int row, int value) {
        switch (row) {
            case 0:
                musicOn = value != 0;
                // musicOn mirrors RenderContext, which has no getter.
                RenderContext.setMusicEnabled(musicOn);
                break;
            case 1:
                RenderContext.setVibrateEnabled(value != 0);
                break;
            case 2:
                GameMidlet.aiSkillBase = value;
                break;
            case 3:
                GameMidlet.playerCharacter = value;
                break;
            case 4:
                GameMidlet.playerPalette = value;
                break;
            case 5:
                GameMidlet.trainingGuard = value;
                break;
            case 6:
                GameMidlet.trainingAction = value;
                break;
            default:
                GameMidlet.trainingRecovery = value;
                break;
        }
    }

    /** Steps a row's value by delta; past either end it stays. */
    private static void step(int row, int delta) {
        int value = getValue(row) + delta;
        // Example: difficulty 3 plus 1 gives 4, which exceeds 3 and is ignored.
        if (value >= 0 && value <= MAX_VALUE[row]) {
            setValue(row, value);
        }
    }

    private String valueText(int row) {
        int value = getValue(row);
        switch (row) {
            case 0:
            case 1:
                return value != 0 ? textOn : textOff;
            case 2:
            case 4:
                // Difficulty and costume are shown from 1.
                return String.valueOf(value + 1);
            case 3:
                return names[value];
            default:
                return String.valueOf(value);
        }
    }

    /** The row under a y of the back buffer, or -1. */
    private int rowAt(int y) {
        if (y < FIRST_Y || y >= FIRST_Y + ROW_COUNT * ROW_HEIGHT) {
            return -1;
        }
        return (y - FIRST_Y) / ROW_HEIGHT;
    }
}
