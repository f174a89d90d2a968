package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.ea.sdk.SDKMIDlet;

/**
 * The mission loop in the headless host: menu to play, building, orders and fights, victory with
 * its saved progress and the purchase the next mission asks for, Continue, pause with restart and
 * quit, and defeat. The tests build on each other, so they run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    private static int count(int kind, int team) {
        int n = 0;
        for (int type = 0; type < (kind == 5 ? 15 : 10); type++) {
            n += Board.getTypeCount(kind, type, team);
        }
        return n;
    }

    /** Destroys every unit and building of the team with the game loop held, as shots would. */
    private static void destroyTeam(int team) {
        Host.holdLoop();
        int killer = -1;
        for (int idx = 0; idx < 160; idx++) {
            if (Board.entityActive[idx] == 1 && (idx < 64 ? ((Unit) Board.entities[idx]).team : ((Building) Board.entities[idx]).team) == 1 - team) {
                killer = Board.entities[idx].getId();
            }
        }
        for (int idx = 0; idx < 160; idx++) {
            if (Board.entityActive[idx] == 1 && idx < 64 && ((Unit) Board.entities[idx]).team == team) {
                ((Unit) Board.entities[idx]).applyDamage(30000, 3, killer);
            } else if (Board.entityActive[idx] == 1 && idx >= 64 && ((Building) Board.entities[idx]).team == team) {
                ((Building) Board.entities[idx]).takeDamage(30000, 3, killer);
            }
        }
        SDKMIDlet.a.c = false;
    }

    /** Reads the save record back as a fresh start does. */
    private static void reload() throws Exception {
        Game.lastCompletedLevel = 99;
        Game.maxLevelFirstCampaign = 99;
        Host.reloadSave();
    }

    @Test
    public void a_newGameTakesTheFirstMissionFromTheListThroughBriefingAndLoadingToPlay() {
        Host.startToMenu(false);
        Host.playFirstMission();
        assertTrue(count(5, 0) > 0 && count(5, 1) > 0 && count(6, 0) > 0 && count(6, 1) > 0);
        // the headquarters gives power, so units can be trained and powers fired
        assertTrue(Board.hasPower(0));
        assertTrue(Board.hasPower(1));
    }

    @Test
    public void ab_theBuildListPlacesBuildingType2OnlyOnTheOreObjectBesideTheBaseWhichItDrawsOnAndItsRuinFreesAgain() {
        Building hq = Host.buildingOf(0, 0);
        GameEntity ore = Board.findNearestOre(hq.posX, hq.posY, 100);
        assertNotNull(ore);
        int money = Board.playerMoney;
        Host.press('0');
        assertEquals(2, BattleScreen.state);
        Host.press(Host.DOWN); // the list's second entry
        Host.press(Host.FIRE);
        assertEquals(2, BattleScreen.buildingType);
        // away from the object the box stays red and nothing is built
        SelectionController.cursorX = ore.posX + 120;
        SelectionController.cursorY = ore.posY - 20;
        Host.press(Host.FIRE);
        assertNull(Host.buildingOf(0, 2));
        // near it the box snaps onto the object and the building stands there
        SelectionController.cursorX = ore.posX + 16;
        SelectionController.cursorY = ore.posY - 8;
        Host.press(Host.FIRE);
        Building placed = Host.buildingOf(0, 2);
        assertEquals(ore.posX, placed.posX);
        assertEquals(ore.posY + 1, placed.posY);
        // its cost is charged, and it pays what it draws from the object, until the object runs dry
        Host.waitFor(() -> ore.intData[0] <= 4970);
        Host.holdLoop();
        assertEquals(money - Board.getBuildingStat(Board.playerFaction, 2, 15) + 5000 - ore.intData[0], Board.playerMoney);
        ore.intData[0] = 15;
        money = Board.playerMoney;
        SDKMIDlet.a.c = false;
        Host.waitFor(() -> ore.intData[0] == 0);
        Host.sleep(3500);
        assertEquals(money + 15, Board.playerMoney);
        // destroyed, it leaves the object's ground to build on again
        assertEquals(12, TileMap.terrainAt(placed.posX, placed.posY));
        placed.takeDamage(30000, 3, -1);
        assertEquals(6, TileMap.terrainAt(ore.posX, ore.posY + 1));
        Host.press('0');
        Host.waitFor(() -> BattleScreen.state == 1);
    }

    @Test
    public void b_aMoveOrderFindsAPathAndTheUnitWalksIt() {
        Unit unit = Host.unitOf(0, -1);
        Host.selectAround(unit);
        assertTrue(unit.isSelected);
        int goalX = unit.posX + 90, goalY = unit.posY - 40;
        SelectionController.cursorX = goalX;
        SelectionController.cursorY = goalY;
        boolean[] planned = new boolean[1];
        Host.press(Host.FIRE);
        Host.waitFor(() -> {
            // the path found comes back as waypoints, pathIndex on the last pair
            planned[0] |= unit.pathIndex >= 0;
            return Math.abs(unit.posX - goalX) + Math.abs(unit.posY - goalY) < 30;
        });
        assertTrue(planned[0]);
    }

    @Test
    public void c_anAttackOrderFightsAndDestroysTheTarget() {
        Unit own = Host.unitOf(0, -1);
        Host.selectAround(own);
        Unit enemy = Host.unitOf(1, -1);
        int enemyId = enemy.getId();
        SelectionController.cursorX = enemy.posX;
        SelectionController.cursorY = enemy.posY;
        Host.press(Host.FIRE);
        Host.waitFor(() -> Board.entityById(enemyId) == null || ((Unit) Board.entityById(enemyId)).health <= 0);
        Host.waitFor(() -> Board.entityById(enemyId) == null);
        assertNull(Board.entityById(enemyId));
    }

    @Test
    public void d_theScriptEndsTheMissionInVictoryUnlockingAndSavingTheNextOne() throws Exception {
        destroyTeam(1);
        Host.waitFor(() -> Game.state == 9);
        assertTrue(Game.missionWon);
        Host.waitFor(() -> GameMenu.screen == 4);
        assertEquals(1, Game.lastCompletedLevel);
        assertEquals(1, Game.maxLevelFirstCampaign);
        reload();
        assertEquals(1, Game.lastCompletedLevel);
        assertEquals(1, Game.maxLevelFirstCampaign);
        // continue goes on to the next mission's briefing, which asks for the purchase first;
        // the billing stand-in answers unpaid: the failed-purchase screen, then the main menu
        Host.pressUntil(Host.LEFT_SOFT, () -> GameMenu.screen == 8);
        assertEquals(1, Board.selectedIndex);
        assertEquals(1, GameMenu.mode);
        Host.pressUntil(Host.LEFT_SOFT, () -> GameMenu.screen == 22);
        assertEquals(6, Game.state);
        Host.pressUntil(Host.RIGHT_SOFT, () -> GameMenu.screen == 0);
    }

    @Test
    public void e_continueOpensTheMissionListAtTheSavedMission() {
        Host.pressUntil(Host.UP, () -> GameMenu.selection == 0);
        Host.press(Host.FIRE);
        assertEquals(1, Board.selectedIndex);
        assertEquals(15, GameMenu.screen);
        Host.pressUntil(Host.FIRE, () -> GameMenu.screen == 6);
        // the list wraps up to the last unlocked mission, the saved one
        Host.press(Host.UP);
        assertEquals(1, GameMenu.selection);
    }

    @Test
    public void f_pauseMenuRestartsTheMissionAndQuitsToTheMainMenu() {
        Host.press(Host.UP);
        Host.pressUntil(Host.FIRE, () -> GameMenu.screen == 8);
        assertEquals(0, Board.selectedIndex);
        Host.startFromBriefing();
        int money = Board.playerMoney;
        Board.playerMoney = 5;
        Host.restartMission();
        assertEquals(money, Board.playerMoney);

        Host.pressUntil(Host.RIGHT_SOFT, () -> Game.state == 8 && GameMenu.screen == 3);
        Host.pressUntil(Host.DOWN, () -> GameMenu.selection == 5);
        Host.press(Host.FIRE);
        assertEquals(19, GameMenu.screen);
        Host.pressUntil(Host.LEFT_SOFT, () -> Game.state == 6);
        Host.waitFor(() -> GameMenu.screen == 0);
    }

    @Test
    public void g_theScriptEndsTheMissionInDefeatWhenThePlayerHasNothingLeft() {
        Host.playFirstMission();
        destroyTeam(0);
        Host.waitFor(() -> Game.state == 9);
        assertFalse(Game.missionWon);
        Host.waitFor(() -> GameMenu.screen == 5);
        assertEquals(1, Game.maxLevelFirstCampaign);
    }
}
