package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cheats with a JAD that sets Enable-Cheats: ON (src/test/resources/cheats.jad): the digit codes typed
 * on the keypad toggle each cheat, the overlay lists them, and each has its effect. The purchase gate
 * stays in force. PurchaseTest checks that typing does nothing with the README's JAD (OFF).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatsTest {

    @Before
    public void atMainMenu() {
        Host.jad = "src/test/resources/cheats.jad";
        Host.startToMenu(true);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    private static void type(String code) {
        for (int i = 0; i < code.length(); i++) {
            Host.press(code.charAt(i));
        }
    }

    /** Soviet mission list, first mission (no purchase), its briefing, then play. */
    private static void playFirstMission() {
        PurchaseTest.openSovietMissions();
        while (GameMenu.selection != 0) {
            Host.press(Host.UP);
        }
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        assertEquals(0, GameMenu.mode);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> Game.state == 7);
        Host.sleep(1000);
    }

    private static Unit playerUnit() {
        StringBuilder seen = new StringBuilder();
        for (int idx = 0; idx < 64; idx++) {
            if (Board.entityActive[idx] == 1) {
                Unit u = (Unit) Board.entities[idx];
                seen.append(' ').append(u.team).append('/').append(u.type).append('/').append(u.health).append('/').append(u.shieldPoints);
                if (u.team == 0 && u.health > 0 && u.type != 11 && u.shieldPoints <= 0) {
                    return u;
                }
            }
        }
        throw new AssertionError("no player unit:" + seen);
    }

    @Test
    public void a_unlockAllOpensEveryMissionButTheSecondStillAsksForThePurchase() {
        assertTrue(Game.cheatsEnabled);
        type("1234");
        assertTrue(Game.isCheatActive(0));
        assertTrue(Game.cheatMessageTimer > 0); // the overlay lists the cheats
        assertEquals(7, Game.maxLevelFirstCampaign);
        assertEquals(14, Game.maxLevelSecondCampaign);
        PurchaseTest.openSovietMissions();
        for (int i = 0; i < 7; i++) {
            Host.press(Host.DOWN);
        }
        assertEquals(7, GameMenu.selection); // the last mission can be chosen
        while (GameMenu.selection != 1) {
            Host.press(Host.UP);
        }
        Host.press(Host.FIRE);
        Host.waitFor(() -> GameMenu.screen == 8);
        assertEquals(1, GameMenu.mode);
        assertFalse(PayStatus.ok);
        Host.press(Host.FIRE); // the prompt lets only send or back through
        assertEquals(8, GameMenu.screen);
        Host.press(Host.LEFT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 22);
        assertFalse(PayStatus.ok);
        Host.sleep(300);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 0);
        assertEquals(6, Game.state);
    }

    @Test
    public void b_godModeRevealMapAndAchievementsWorkInAMissionAndInstantLossLosesIt() {
        playFirstMission();

        type("1337");
        assertTrue(Game.isCheatActive(3));
        Unit unit = playerUnit();
        short health = unit.health;
        unit.applyDamage(64, 0, -1);
        assertEquals(health, unit.health);
        type("1337");
        assertFalse(Game.isCheatActive(3));
        unit.applyDamage(64, 0, -1);
        assertTrue(unit.health < health);

        assertTrue(Game.fogOfWar);
        type("4567");
        assertTrue(Game.isCheatActive(4));
        assertFalse(Game.fogOfWar);
        assertTrue(Board.isRevealedAt(0, 0));
        assertTrue(Board.isRevealedAt(TileMap.pixelWidth - 1, TileMap.pixelHeight - 1));

        int all = 0xFFF << 16;
        assertEquals(Board.unlockFlags, Board.getUnlockMask());
        type("4321");
        assertTrue(Game.isCheatActive(5));
        assertEquals(all | Board.unlockFlags, Board.getUnlockMask());

        type("3456");
        assertTrue(Game.isCheatActive(2));
        Host.waitFor(() -> GameMenu.screen == 5); // the lost mission's result
        assertFalse(Game.missionWon);
        Host.press(Host.RIGHT_SOFT);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    @Test
    public void c_instantWinWinsTheMission() {
        playFirstMission();
        assertFalse(Game.isCheatActive(1));
        type("2345");
        assertTrue(Game.isCheatActive(1));
        // the won mission: its story (18), then the scrolling summary (4)
        Host.waitFor(() -> Game.state == 9 && (GameMenu.screen == 18 || GameMenu.screen == 4));
        assertTrue(Game.missionWon);
        assertTrue((Game.savedProgress & 1) != 0);
        // select opens the unlock overview, whose title is its own text with the count of bonuses
        ByteArrayOutputStream seen = Host.tee();
        Host.pressUntil(Host.FIRE, () -> GameMenu.screen == 12);
        String title = "_stringTitleBonus" + TextRenderer.loadString(389, null) + " (1)";
        try {
            Host.waitFor(() -> new String(seen.toByteArray(), StandardCharsets.UTF_8).contains(title));
        } finally {
            Host.pressUntil(Host.RIGHT_SOFT, () -> GameMenu.screen == 0);
        }
    }

    @Test
    public void d_theFirstCampaignsLastWinRevealsItsStoryWholeAndSelectLeavesIt() {
        Game.maxLevelFirstCampaign = 7;
        PurchaseTest.openSovietMissions();
        Host.pressUntil(Host.DOWN, () -> GameMenu.selection == 7);
        Host.pressUntil(Host.FIRE, () -> GameMenu.screen == 8);
        Host.pressUntil(Host.LEFT_SOFT, () -> Game.state == 7);
        Host.sleep(1000);
        if (Game.isCheatActive(1)) {
            type("2345");
        }
        type("2345");
        // mission index 7 is won: its story is revealed a character a frame
        Host.waitFor(() -> GameMenu.screen == 18);
        int length = TextRenderer.loadString(93, null).length;
        Host.waitFor(() -> GameMenu.caretPos == length);
        Host.sleep(300);
        // every line shows, the last one too
        assertEquals(2, GameMenu.lineOffsets[0]);
        assertEquals(2, GameMenu.lineEnds[0]);
        assertEquals(length, GameMenu.lineEnds[2]);
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.screen);
        assertEquals(0, GameMenu.lineEnds[0]);
        assertEquals(0, GameMenu.lineEnds[1]);
    }
}
