package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;

/**
 * "More games": asks the platform to open the link GameMenu.canvas read from resource 20. When
 * the platform can open it only after the MIDlet has ended, the MIDlet quits.
 */
public final class PopupMenu {

    public PopupMenu(SDKMIDlet midlet, Canvas canvas, int type) {
        String link = GameMenu.canvas == null ? null : GameMenu.canvas.link;
        if (link == null) {
            return;
        }
        try {
            if (midlet.platformRequest(link)) {
                SDKMIDlet.c();
            }
        } catch (ConnectionNotFoundException e) {
        }
    }
}
