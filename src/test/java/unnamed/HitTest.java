package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.ea.sdk.SDKMIDlet;

/**
 * Hits in the first mission, dealt with the game loop held as the units' own attacks deal them:
 * the hit that destroys a building lands where it stood, and a beam fired with no slot left for
 * its trail still hits.
 */
public class HitTest {

    @Test
    public void theLastHitOnABuildingAndABeamWithoutATrailSlotLand() {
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

        // the heavy unit's beam (weapon 6) takes the last free slot, leaving none for its trail
        Unit heavy = Host.unitOf(0, 1);
        Unit enemy = Host.unitOf(1, -1);
        short health = enemy.health;
        List<GameEntity> filler = new ArrayList<>();
        for (GameEntity e; (e = Board.allocateEntity(117)) != null;) {
            filler.add(e);
        }
        Board.removeEntity(filler.remove(0));
        heavy.launchAttack(heavy.team, heavy.upgradeId, -1, enemy.getId(), heavy.posX, heavy.posY);
        assertTrue(enemy.health < health);
        assertNull(Host.objectOf(e -> e.kind == 113));
        filler.forEach(Board::removeEntity);
        SDKMIDlet.a.c = false;
    }
}
