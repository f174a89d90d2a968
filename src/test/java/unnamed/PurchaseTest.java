package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * The SMS purchase gate with the README's JAD (cheats OFF): the second Soviet mission asks for the
 * purchase in its briefing, the billing stand-in answers unpaid and the mission stays locked. Only
 * the last test sets the stand-in to paid, from here, to see the briefing open.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    private static ByteArrayOutputStream seen;

    @Before
    public void atMainMenu() {
        Host.startToMenu(true);
        Host.waitFor(() -> GameMenu.screen == 0);
        if (seen == null) {
            seen = Host.tee();
        }
    }

    /** Waits until the game has printed the text (its debug lines name what it draws), then forgets the output. */
    private String waitPrinted(String text) throws Exception {
        Host.waitFor(() -> printed().contains(text));
        String s = printed();
        seen.reset();
        return s;
    }

    private String printed() {
        try {
            return seen.toString("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /** Main menu: New game, the Soviet campaign, its mission list. */
    static void openSovietMissions() {
        while (GameMenu.selection != 1) {
            Host.press(Host.DOWN);
        }
        Host.newGame();
        assertEquals(0, GameMenu.selection); // 369, the Soviet campaign
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 6);
    }

    @Test
    public void a_secondMissionAsksForThePurchaseAndTheUnpaidAnswerKeepsItLocked() throws Exception {
        Game.maxLevelFirstCampaign = 1; // progress as after winning the first mission
        openSovietMissions();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        assertEquals(1, GameMenu.mode);
        assertEquals(1, Board.selectedIndex);
        waitPrinted("2元第一次"); // the first SMS prompt is drawn
        // FIRE does not pass the prompt: only send or back work
        Host.press(Host.FIRE);
        assertEquals(8, GameMenu.screen);
        assertEquals(6, Game.state);

        Host.press(Host.LEFT_SOFT);
        // the wait screen is shown while the stand-in answers
        Host.waitFor(() -> Display.getDisplay(SDKMIDlet.a).getCurrent() == Game.sms);
        Host.waitFor(() -> GameMenu.screen == 22);
        Host.waitFor(() -> Display.getDisplay(SDKMIDlet.a).getCurrent() == GameScreen.getInstance());
        assertTrue(waitPrinted(GameMenu.textLabelJ + "Menu.txt_fail").contains("connectServer()"));
        assertEquals("短信发送中...", Game.sendingText); // the wait screen's text
        assertFalse(PayStatus.ok);
        assertEquals(0, SequencePlayer.purchaseCount);

        // retry goes back to the prompt, which still blocks (keys reach a screen once it is in)
        Host.pressUntil(Host.LEFT_SOFT, () -> GameMenu.screen == 8);
        waitPrinted("2元第一次");
        Host.pressUntil(Host.RIGHT_SOFT, () -> GameMenu.screen == 6);
        assertEquals(0, GameMenu.mode);

        // send and fail again, then back on the result leaves to the main menu
        if (GameMenu.selection != 1) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 22);
        waitPrinted("Menu.txt_fail");
        Host.pressUntil(Host.RIGHT_SOFT, () -> GameMenu.screen == 0);
        assertEquals(6, Game.state);
        assertEquals(0, SequencePlayer.purchaseCount);
    }

    @Test
    public void b_skirmishDoesNotStartUnpaid() throws Exception {
        openSkirmish();
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(9, GameMenu.screen);
        assertEquals(0, subState());
        assertEquals(6, Game.state);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 15);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    private static int subState() throws Exception {
        Field f = GameMenu.class.getDeclaredField("subState");
        f.setAccessible(true);
        return f.getInt(null);
    }

    private static void openSkirmish() {
        while (GameMenu.selection != 1) {
            Host.press(Host.DOWN);
        }
        Host.newGame();
        Host.press(Host.LEFT); // from 369 back to 334, the skirmish (370 is skipped while locked)
        assertEquals(2, GameMenu.selection);
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 9);
    }

    @Test
    public void c_typedCheatCodesDoNothingWithTheDefaultJad() {
        assertFalse(Game.cheatsEnabled);
        // the codes without a 5, which is also the select key here
        for (int key : new int[] {'1', '2', '3', '4', '1', '3', '3', '7', '4', '3', '2', '1'}) {
            Host.press(key);
        }
        assertEquals(0, Game.cheatMask);
        assertEquals(0, Game.cheatMessageTimer);
        assertFalse(Game.isCheatActive(0));
        assertFalse(Game.isCheatActive(5));
        assertEquals(1, Game.maxLevelFirstCampaign);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    @Test
    public void c2_theFirstMissionIsFreeAndItsBriefingShowsNoPrompt() throws Exception {
        openSovietMissions();
        while (GameMenu.selection != 0) {
            Host.press(Host.UP);
        }
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        assertEquals(0, GameMenu.mode);
        seen.reset();
        Host.waitFor(() -> printed().split("Index_M=").length > 3); // a few frames drawn
        assertFalse(printed().contains("2元"));
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 6);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 15);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    @Test
    public void d_whenTheTestSetsTheStandInToPaidTheBriefingOpensAndThePlayStarts() throws Exception {
        // what the billing service leaves after three paid SMS; set here only, never in main code
        PayStatus.ok = true;
        SequencePlayer.purchaseCount = 3;
        Game.maxLevelFirstCampaign = 1;
        openSovietMissions();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        assertEquals(1, GameMenu.mode);
        seen.reset();
        Host.waitFor(() -> printed().split("Index_M=").length > 3); // a few frames drawn
        assertFalse(printed().contains("2元")); // the briefing, not the prompt
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Game.state == 7);
        assertEquals(1, Board.selectedIndex);
    }
}
