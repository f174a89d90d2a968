package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Medals 1, 3 and 7 in the first mission, played with the keys: a barrel the player's units
 * shoot kills the enemy units beside it (MenuScreen.barrelKillCount), and a heavy unit driven onto
 * an enemy light unit crushes it (crushKillCount) and hits with its beam (beamHitDone).
 */
public class MedalTest {

    @Test
    public void aBarrelKillACrushKillAndABeamHitEachCountTowardTheirMedal() {
        Host.startToMenu(false);
        Host.playFirstMission();

        // the barrel before the enemy base, 30 pixels from the two enemy units; out of sight at first
        int barrelId = Host.objectOf(e -> e.kind == 7 && e.posX == 350).getId();
        Host.selectAround(Host.unitOf(0, -1));
        // near enough to see the barrel, out of the enemy units' sight
        Host.clickAt(280, 240);
        Host.waitFor(() -> Board.isRevealedAt(350, 180));
        Host.clickAt(350, 180);
        Host.waitFor(() -> Board.entityById(barrelId) == null);
        assertEquals(2, MenuScreen.barrelKillCount);

        // restart from the pause menu; the heavy unit alone, sent just past an enemy light unit
        Host.restartMission();
        Unit heavy = Host.unitOf(0, 1);
        Unit enemy = Host.unitOf(1, -1);
        Host.orderAlone(heavy, enemy.posX, enemy.posY + 12);
        Host.waitFor(() -> enemy.health <= 0);
        assertEquals(1, MenuScreen.crushKillCount);
        // its beam (weapon 6) hitting the other enemy unit earns medal 7
        Host.waitFor(() -> MenuScreen.beamHitDone);
    }
}
