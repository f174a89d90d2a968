package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * BattleScreen's text and HUD: the soft key text, which every screen draws through drawText in
 * the colour of its font selection (4, white, as the callers set it too). The tests run in name
 * order, the main menu first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScreenTest {

    @Test
    public void a_theSoftKeyTextIsDrawnInTheWhiteItsFontSelectionGives() throws Exception {
        Host.startToMenu(false);
        // the loop held, the canvas keeps the main menu's last frame: its left soft key, bottom left,
        // is light grey to white where the font smooths it, and nowhere blue
        SDKMIDlet.a.c = true;
        Host.sleep(300);
        Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        int[] pixels = new int[40 * 16];
        ((Image) buffer.get(GameScreen.getInstance())).getRGB(pixels, 0, 40, 0, 224, 40, 16);
        SDKMIDlet.a.c = false;
        int white = 0, blue = 0;
        for (int p : pixels) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            white += Math.min(r, Math.min(g, b)) > 128 ? 1 : 0;
            blue += b - Math.max(r, g) > 96 ? 1 : 0;
        }
        assertTrue(white > 20);
        assertEquals(0, blue);
    }
}
