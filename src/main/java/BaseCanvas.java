import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * A screen shown by MainCanvas. MainCanvas calls these on its own thread, drawing into its
 * 480x480 back buffer; actions are MainCanvas.mapKeyCode's codes.
 */
public abstract class BaseCanvas {
    /**
     * Called when the screen is shown; argv is the showScreen argument and may be null.
     */
    public abstract boolean startMenu(Object[] argv);

    public boolean canGoBack() {
        return true;
    }

    public void tick() {
    }

    public abstract void handleAction(int action);

    /** A key repeat; by default the same as a press. */
    public void dispatchAction(int action) {
        handleAction(action);
    }

    public abstract void onPointerPressed(int x, int y);

    public void onPointerDragged(int x, int y) {
    }

    public abstract void paintScreen(Graphics g);

    public void onCommand(Command cmd) {
    }

    /**
     * Called when the screen is left; it drops the commands or fonts that startMenu added.
     */
    public void releaseResources() {
    }
}
