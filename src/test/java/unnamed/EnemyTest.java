package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first mission's enemy AI in play, as its map records and script set it out: it builds its
 * radar on its build spot, sends a wave along its path, and calls power 3 once the player's units
 * set off the trigger around its base, an air attack that flies off again.
 */
public class EnemyTest {

    @Test
    public void theEnemyBuildsOnItsSpotSendsAWaveAlongItsPathAndCallsAPowerOnIntruders() {
        Host.startToMenu(false);
        Host.playFirstMission();

        // its placement check takes a tower's footprint where it is asked for, here beside the ore
        // object below the player's headquarters, not on the ore object itself
        GameEntity ore = Board.findNearestOre(Host.buildingOf(0, 0).posX, Host.buildingOf(0, 0).posY, 100);
        assertTrue(ResourceTable.canPlace(5, ore.posX + 40, ore.posY));

        // its first step: the radar (building 8, which power 3 needs) stands on the build spot, now
        // taken, and the wave, group 1, is sent to the path's first record
        Host.waitFor(() -> Board.getTypeCount(6, 8, 1) == 1 && SaveSlots.buildSpots[4] == 48 && ResourceTable.groups[1][3] > 0);
        Building radar = Host.buildingOf(1, 8);
        assertEquals(SaveSlots.buildSpots[1], radar.posX);
        assertEquals(SaveSlots.buildSpots[2], radar.posY);

        // the wave reaches the path's first record and is sent on to the next one
        int first = ResourceTable.groups[1][3];
        int next = SaveSlots.paths[SaveSlots.findPath(first) + 3];
        assertTrue(ResourceTable.groups[1][0] > 0 && next > 0);
        Host.waitFor(() -> ResourceTable.groups[1][3] == next);
        assertEquals(0, ResourceTable.cooldowns[3]);

        // the player's units walk into the area around the enemy base: the trigger fires, and the
        // enemy calls power 3 (an air attack, kind 111), which starts the power's cooldown
        Host.selectAround(Host.unitOf(0, -1));
        SelectionController.cursorX = (Triggers.areas[1] + Triggers.areas[3]) / 2;
        SelectionController.cursorY = Triggers.areas[4] - 20;
        Host.press(Host.FIRE);
        Host.waitFor(() -> ResourceTable.cooldowns[3] > 0);
        GameEntity strike = Host.objectOf(e -> e.kind == 111);
        int strikeId = strike.getId();
        int trailId = Board.entityAt(strike.shortData[13]).getId();
        // past the target it flies on to its exit point and leaves, its trail (kind 107) with it
        Host.waitFor(() -> Board.entityById(strikeId) == null);
        assertNull(Board.entityById(trailId));
    }
}
