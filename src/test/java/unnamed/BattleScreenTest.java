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
 * the colour of its font selection (4, white, as the callers set it too), and in the first
 * mission a power whose cooldown has run out. The tests run in name order, the main menu first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleScreenTest {

    @Test
    public void a_theSoftKeyTextIsDrawnInTheWhiteItsFontSelectionGives() throws Exception {
        Host.startToMenu(false);
        // the loop held, the canvas keeps the main menu's last frame: its left soft key, bottom left,
        // is light grey to white where the font smooths it, and nowhere blue
        Host.holdLoop();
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

    @Test
    public void b_aPowerWhoseCooldownRanOutStaysReadyWhileTheHudShowsIt() {
        Host.playFirstMission();
        // the radar (building 8, the build list's fifth entry) makes power 1 usable
        Building hq = Host.buildingOf(0, 0);
        Host.press('0');
        for (int i = 0; i < 4; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        assertEquals(8, BattleScreen.buildingType);
        Host.clickAt(hq.posX + 72, hq.posY - 48);
        Host.waitFor(() -> Host.buildingOf(0, 8) != null);
        Host.press('0');
        Host.waitFor(() -> BattleScreen.state == 1);
        Host.press('#');
        assertEquals(1, BattleScreen.optionIds[2][0]);
        Host.press('#');
        // its cooldown, a minute, cut to its last tick: it runs out while play shows it, and stays out
        BattleScreen.cooldowns[1] = 1;
        Host.sleep(1000);
        assertEquals(0, BattleScreen.cooldowns[1]);
        // the power list, opened, takes it to aiming at once
        Host.press('#');
        Host.press(Host.FIRE);
        assertEquals(3, BattleScreen.subMode);
    }
}
