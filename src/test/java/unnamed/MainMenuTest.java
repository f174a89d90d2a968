/*
 * Drives each main-menu entry with key presses and checks the menu fields, global game fields and
 * printed text that each one changes. A @Before step waits at the main menu. Helpers pick an entry
 * by pressing down until the selection index matches, read private fields by reflection, and
 * reload the save record after filling its fields with wrong values. Several tests put shared
 * statics back before returning, because later tests in the same JVM start from that state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

import com.ea.sdk.SDKMIDlet;

/**
 * Every main-menu entry driven with keys in the headless host. Each test starts and ends on the
 * main menu; the exit confirm quits the MIDlet, so its test runs last (names in order).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @Before
    public void atMainMenu() {
        // Only the first call starts the MIDlet and answers the sound question with sound on;
        // later calls just wait, so every test shares one running game.
        Host.startToMenu(true);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    /** Moves down the main menu to the entry at index (mainMenuIds order) and selects it. */
    private static void choose(int index) {
        // Capped at ten presses, so an index that is never reached fails the assert below instead
        // of looping forever.
        for (int i = 0; i < 10 && GameMenu.selection != index; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(index, GameMenu.selection);
        Host.press(Host.FIRE);
    }

    private static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** Reads the save record back as a fresh start does: loadGame with the read position at 0. */
    private static void reload() throws Exception {
        // Each field the save record holds gets a value it could not have saved, so the asserts
        // after reloading pass only if loadGame wrote the saved values back.
        Game.savedProgress = -7;
        Game.lastCompletedLevel = 99;
        MenuScreen.barrelKillCount = -7;
        Host.reloadSave();
    }

    @Test
    public void aboutShowsTheMidletVersionAndHelpScrollsAndBothGoBack() throws Exception {
        // Copying System.out starts before the entry is chosen, because the about body can only be
        // seen through the text the drawing code prints.
        ByteArrayOutputStream seen = Host.tee();
        choose(6);
        assertEquals(14, GameMenu.screen);
        Host.sleep(300);
        // drawMessagePanel prints the body it draws: text 330 followed by the JAD's MIDlet-Version.
        String about = TextRenderer.loadString(330, null).toString();
        assertTrue(seen.toString("UTF-8").contains(about + "1.0.0"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);

        // Forty extra pieces make the help text longer than one screen, so holding DOWN has
        // something to scroll; the finally block puts the original string back for later tests.
        String help = TextRenderer.strings[329];
        StringBuilder longHelp = new StringBuilder(help);
        for (int i = 0; i < 40; i++) {
            longHelp.append('|').append(i);
        }
        TextRenderer.strings[329] = longHelp.toString();
        try {
            choose(5);
            assertEquals(17, GameMenu.screen);
            Host.hold(Host.DOWN, 700);
            // menuScrollY is private, so it is read by reflection; any positive value shows that
            // the hold scrolled.
            int scrolled = (Integer) field(GameMenu.class, null, "menuScrollY");
            assertTrue(scrolled > 0);
            // The shorter UP hold only has to bring the offset below the recorded value, not all
            // the way back to zero.
            Host.hold(Host.UP, 300);
            assertTrue((Integer) field(GameMenu.class, null, "menuScrollY") < scrolled);
            Host.press(Host.RIGHT_SOFT);
            assertEquals(0, GameMenu.screen);
        } finally {
            TextRenderer.strings[329] = help;
        }
    }

    @Test
    public void continueIsHiddenWithoutASavedMissionAndStartsItsBriefingWithOne() {
        // With no completed level, Continue is hidden: UP from New game (index 1) wraps to index
        // 7, the last entry, and DOWN returns to 1 without stopping at 0.
        Game.lastCompletedLevel = -1;
        Host.press(Host.UP);
        assertEquals(7, GameMenu.selection);
        Host.press(Host.DOWN);
        assertEquals(1, GameMenu.selection);

        // Level 0 shows Continue again, so UP now stops at index 0. selectedIndex and isReplay are
        // reset first, so the asserts after FIRE show only what Continue itself set.
        Game.lastCompletedLevel = 0;
        SequencePlayer.isReplay = false;
        Board.selectedIndex = -1;
        Host.press(Host.UP);
        assertEquals(0, GameMenu.selection);
        Host.press(Host.FIRE);
        // the code starts the saved mission's briefing sequence as a replay, then opens the mode select
        assertEquals(0, Board.selectedIndex);
        assertTrue(SequencePlayer.isReplay);
        assertEquals(15, GameMenu.screen);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 0);
        // Puts back the no-save state and the New game selection, so later tests start from the
        // same menu.
        Game.lastCompletedLevel = -1;
        GameMenu.selection = 1;
    }

    @Test
    public void extrasOpensChallengesAndTheUnlockedGalleryAndComesBack() {
        Game.savedProgress = 0;
        choose(4);
        // The first extras entry opens challenges (game state 12, MenuScreen.state 2), and back
        // returns to the extras screen 11, not to the main menu.
        assertEquals(11, GameMenu.screen);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Game.state == 12);
        assertEquals(2, MenuScreen.state);
        Host.press(Host.DOWN);
        assertEquals(1, GameMenu.selection);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Game.state == 6);
        assertEquals(11, GameMenu.screen);
        // the gallery stays locked until a campaign mission is won
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(6, Game.state);
        assertEquals(11, GameMenu.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);

        // With savedProgress 1, the second entry now opens game state 12 with MenuScreen.state 0
        // instead of being ignored.
        Game.savedProgress = 1;
        choose(4);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.waitFor(() -> Game.state == 12);
        assertEquals(0, MenuScreen.state);
        assertEquals(0, GameMenu.selection);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> Game.state == 6);
        assertEquals(11, GameMenu.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);
        Game.savedProgress = 0;
    }

    @Test
    public void moreGamesAsksThePlatformToOpenTheLink() {
        StringBuffer messages = new StringBuffer();
        // Collects the text of every message the emulator reports, so the test can see the URL
        // handed to the platform request.
        Message.addListener((level, title, text, error) -> messages.append(text));
        String link = GameMenu.canvas.link;
        assertNotNull(link);
        choose(2);
        // the headless host answers false and reports the URL; the game stays in the menu
        Host.waitFor(() -> messages.toString().contains(link));
        assertEquals(6, Game.state);
        assertEquals(0, GameMenu.screen);
    }

    @Test
    public void newGamesLongQuestionScrollsWithTapsEitherSideOfTheLabelRowsMiddle() throws Exception {
        String title = GameMenu.appTitle;
        StringBuilder longTitle = new StringBuilder(title);
        for (int i = 0; i < 40; i++) {
            longTitle.append('\n').append(i);
        }
        // Forty extra lines make the question taller than its panel so it can scroll; the real
        // title is put back right after the selection, before any assert can fail.
        GameMenu.appTitle = longTitle.toString();
        choose(1);
        GameMenu.appTitle = title;
        Host.waitFor(() -> GameMenu.dialog.visible);
        GameCanvas2 view = (GameCanvas2) Display.getDisplay(SDKMIDlet.a).getCurrent();
        Host.sleep(300);
        try {
            // taps in the label row right of its middle scroll down, left of it up
            view.pointerPressed(170, 238);
            view.pointerPressed(170, 238);
            // Two taps right of the middle at x 170 give scrollOffset 2, and one tap left at x 150
            // brings it back to 1, so each tap moves one step.
            assertEquals(2, field(GameCanvas2.class, view, "scrollOffset"));
            view.pointerPressed(150, 238);
            assertEquals(1, field(GameCanvas2.class, view, "scrollOffset"));
        } finally {
            // Closing in finally keeps the dialog from staying open for later tests even when an
            // assert fails.
            view.keyPressed(Host.RIGHT_SOFT);
            Host.waitFor(() -> !GameMenu.dialogOpen);
        }
        assertEquals(0, GameMenu.screen);
    }

    @Test
    public void optionsSoundTogglesTheMusicAndBackReturns() throws Exception {
        choose(3);
        assertEquals(7, GameMenu.screen);
        Player player = Player.getInstance();
        // track is a private Player field: 31 while sound is on, and -1 once FIRE switches the
        // sound off.
        assertEquals(31, field(Player.class, player, "track"));
        Host.press(Host.FIRE);
        assertFalse(Game.sfxOn);
        assertEquals(-1, field(Player.class, player, "track"));
        Host.press(Host.FIRE);
        assertTrue(Game.sfxOn);
        assertEquals(31, field(Player.class, player, "track"));
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);
    }

    @Test
    public void resetProgressAsksThenClearsProgressAndCountersAndSavesThem() throws Exception {
        // Nonzero progress, campaign level and barrel count give the reset something visible to
        // clear.
        Game.savedProgress = 0x30003;
        Game.maxLevelFirstCampaign = 3;
        MenuScreen.barrelKillCount = 5;
        choose(3);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(20, GameMenu.screen);
        // RIGHT_SOFT on the question (screen 20) declines and returns to options with progress
        // untouched; LEFT_SOFT below confirms.
        Host.press(Host.RIGHT_SOFT);
        assertEquals(7, GameMenu.screen);
        assertEquals(0x30003, Game.savedProgress);

        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(20, GameMenu.screen);
        Host.press(Host.LEFT_SOFT);
        assertEquals(7, GameMenu.screen);
        assertEquals(0, Game.savedProgress);
        assertEquals(0, Game.maxLevelFirstCampaign);
        assertEquals(0, MenuScreen.barrelKillCount);
        reload();
        assertEquals(0, Game.savedProgress);
        // lastCompletedLevel reads -1 rather than the 99 set before reloading, which shows the
        // reset also saved the cleared record.
        assertEquals(-1, Game.lastCompletedLevel);
        assertEquals(0, MenuScreen.barrelKillCount);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);
    }

    @Test
    public void zExitBackReturnsAndConfirmSavesProgressAndQuits() throws Exception {
        // CLEAR on the main menu opens the exit question (screen 13), which back leaves.
        Host.press(Host.CLEAR);
        assertEquals(13, GameMenu.screen);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(0, GameMenu.screen);

        Game.savedProgress = 0x10005;
        Game.lastCompletedLevel = 4;
        MenuScreen.barrelKillCount = 9;
        // Confirming exit saves before quitting, so the values set above come back from reload
        // once the bridge no longer reports this MIDlet as current.
        choose(7);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> MIDletBridge.getCurrentMIDlet() != SDKMIDlet.a);
        reload();
        assertEquals(0x10005, Game.savedProgress);
        assertEquals(4, Game.lastCompletedLevel);
        assertEquals(9, MenuScreen.barrelKillCount);
    }
}
