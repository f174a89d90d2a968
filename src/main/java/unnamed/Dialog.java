package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Confirm dialog. show puts a TextPanel on a GameCanvas2 in place of the canvas; the confirm key
 * or the back key closes it, gives the display back to the canvas and calls the listener.
 */
public final class Dialog implements Runnable {

    /** Called on the dialog's thread once the dialog is closed. */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    public boolean visible = false;
    /** Column of the TextPanel soft-key labels. */
    private final int labelColumn;
    private TextPanel panel;
    private Display display;
    private Canvas canvas;
    private Listener listener;

    public Dialog(int labelColumn) {
        this.labelColumn = labelColumn;
    }

    /**
     * A dialog can be shown while none is open.
     */
    public final boolean isReady() {
        return !visible;
    }

    /**
     * The key codes go into the panel fields GameCanvas2 reads: confirmKey, backKey, upKey and
     * downKey. swapKeys puts the confirm label on the right. A full-screen view shows
     * no title, so with no text the panel shows the title.
     */
    public final void show(Display display, Canvas canvas, int confirmKey, int backKey, String text,
            Listener listener, String title, boolean swapKeys, int width, int height, int upKey,
            int downKey) {
        this.display = display;
        this.canvas = canvas;
        this.listener = listener;
        panel = new TextPanel(width, height, text.length() == 0 ? title : text, labelColumn);
        panel.confirmKey = confirmKey;
        panel.backKey = backKey;
        panel.upKey = upKey;
        panel.downKey = downKey;
        panel.swapKeys = swapKeys;
        GameCanvas2 view = new GameCanvas2(panel);
        view.setTitle(title);
        visible = true;
        display.setCurrent(view);
        new Thread(view).start();
        new Thread(this).start();
    }

    /**
     * Returns 1 when keyCode is the confirm key and 2 when it is the back key; either closes the
     * dialog. Any other key, or no open dialog, gives 0.
     */
    public final int keyPressed(int keyCode) {
        if (!visible) {
            return 0;
        }
        if (keyCode == panel.confirmKey) {
            close();
            listener.onConfirm();
            return 1;
        }
        if (keyCode == panel.backKey) {
            close();
            listener.onCancel();
            return 2;
        }
        return 0;
    }

    private void close() {
        visible = false;
        panel.repainting = false;
        display.setCurrent(canvas);
    }

    /**
     * Takes the keys the view stored in the panel until the dialog is closed.
     */
    public final void run() {
        while (visible) {
            keyPressed(panel.consumeKey());
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }
}
