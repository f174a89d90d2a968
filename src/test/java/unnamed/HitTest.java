package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * Hits in the first mission, dealt with the game loop held as the units' own attacks deal them:
 * the hit that destroys a building lands where it stood.
 */
public class HitTest {

    @Test
    public void theLastHitOnABuildingLandsWhereItStood() {
        Host.startToMenu(false);
        Host.playFirstMission();
        SDKMIDlet.a.c = true;
        Host.sleep(300);

        // a light unit's instant hit (weapon 0) destroys the enemy tower: its spark shows on the ruin
        Unit light = Host.unitOf(0, 0);
        Building tower = Host.buildingOf(1, 5);
        int x = tower.posX, y = tower.posY;
        tower.supply = 1;
        light.launchAttack(light.team, light.upgradeId, -1, tower.getId(), light.posX, light.posY);
        assertNull(Board.entityById(tower.getId()));
        assertNotNull(Host.objectOf(e -> e.kind == 2 && e.spriteSetIndex == 12 && e.posX == x && e.posY == y - 5));
        SDKMIDlet.a.c = false;
    }
}
