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
 * the hit that destroys a building lands where it stood, a beam fired with no slot left for its
 * trail still hits, and a shot that outlives its shooter sets a barrel off.
 */
public class HitTest {

    @Test
    public void theLastHitOnABuildingABeamWithoutATrailSlotAndAShotOutlivingItsShooterAllLand() {
        Host.startToMenu(false);
        Host.playFirstMission();
        Host.holdLoop();

        // a light unit's instant hit (weapon 0) destroys the enemy tower: its spark shows on the ruin
        Unit light = Host.unitOf(0, 0);
        Building tower = Host.buildingOf(1, 5);
        int x = tower.posX, y = tower.posY;
        tower.health = 1;
        light.launchAttack(light.team, light.weaponId, -1, tower.getId(), light.posX, light.posY);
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
        heavy.launchAttack(heavy.team, heavy.weaponId, -1, enemy.getId(), heavy.posX, heavy.posY);
        assertTrue(enemy.health < health);
        assertNull(Host.objectOf(e -> e.kind == 113));
        filler.forEach(Board::removeEntity);

        // a light unit is destroyed; a shot it fired before (weapon 1, in flight) sets the barrel off
        Unit shooter = Host.unitOf(0, 0);
        int shooterId = shooter.getId();
        shooter.applyDamage(30000, 3, -1);
        SDKMIDlet.a.c = false;
        Host.waitFor(() -> Board.entityById(shooterId) == null);
        GameEntity barrel = Host.objectOf(e -> e.kind == 7 && e.posX == 350);
        int barrelId = barrel.getId();
        health = enemy.health;
        Host.holdLoop();
        Board.allocateEntity(103).startAttack(1, 0, barrel.posX - 40, barrel.posY, barrel.posX, barrel.posY, barrelId, 10, shooterId);
        SDKMIDlet.a.c = false;
        Host.waitFor(() -> Board.entityById(barrelId) == null);
        // its blast reaches the enemy unit 30 pixels away
        assertTrue(enemy.health < health);
    }
}
