package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Wait screen shown while a purchase is sent (Game.sms): a GameCanvas2 over a TextPanel in mode 1,
 * which draws the text and the moving bar and no soft-key labels.
 */
public final class ScreenPainter extends GameCanvas2 {

    private final TextPanel panel;

    public ScreenPainter(SDKMIDlet midlet, GameScreen canvas, int width, int height) {
        this(new TextPanel(width, height, "", 0));
    }

    private ScreenPainter(TextPanel panel) {
        super(panel);
        this.panel = panel;
        panel.setMode(1);
    }

    public final void setText(String text) {
        panel.setText(text);
    }

    /** Repaints from its own thread while shown. */
    protected final void showNotify() {
        panel.repainting = true;
        new Thread(this).start();
    }

    protected final void hideNotify() {
        panel.repainting = false;
    }
}
