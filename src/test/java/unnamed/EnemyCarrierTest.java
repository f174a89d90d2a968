package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first map's enemy carrier, loaded with two enemy workers when the map starts, played with the
 * keys: the type-10 unit sent onto it empties it, its riders back on the map alive; after a restart,
 * the heavy units sent onto it hurt it and, through it, its riders.
 */
public class EnemyCarrierTest {

    /** The enemy's loaded carrier, once the unit has walked near enough to see it. */
    private static GameEntity carrierSeenBy(Unit unit) {
        GameEntity carrier = Host.objectOf(e -> e.kind == 11 && e.shortData[1] == 1);
        assertEquals(2, carrier.shortData[4]);
        Host.orderAlone(unit, carrier.posX - 72, carrier.posY);
        Host.waitFor(() -> Board.isRevealedAt(carrier.posX, carrier.posY));
        return carrier;
    }

    @Test
    public void theType10UnitEmptiesTheEnemyCarrierAndHeavyUnitsHurtItAndItsRiders() {
        Host.startToMenu(false);
        Host.playFirstMission();
        GameEntity carrier = carrierSeenBy(Host.unitOf(0, 10));
        Unit rider = (Unit) Board.entityById(carrier.intData[0]);
        assertEquals(carrier.getId(), rider.carrierId);
        // select over it: the type-10 unit empties it, which leaves it standing and neutral
        Host.clickAt(carrier.posX, carrier.posY);
        Host.waitFor(() -> carrier.shortData[4] == 0);
        assertSame(carrier, Board.entityById(carrier.getId()));
        assertEquals(2, carrier.shortData[1]);
        assertSame(rider, Board.entityById(rider.getId()));
        assertEquals(-1, rider.carrierId);
        assertTrue(rider.health > 0 && Math.abs(rider.posX - carrier.posX) + Math.abs(rider.posY - carrier.posY) < 60);

        // after a restart the heavy unit, alone, is sent onto it: its hits are shared with the riders
        Host.restartMission();
        Unit heavy = Host.unitOf(0, 1);
        GameEntity loaded = carrierSeenBy(heavy);
        Unit first = (Unit) Board.entityById(loaded.intData[0]);
        int health = first.health;
        Host.clickAt(loaded.posX, loaded.posY);
        // an attack order on it, not a move onto it
        assertEquals(3, heavy.orderType);
        assertEquals(loaded.getId(), heavy.targetId);
        Host.waitFor(() -> loaded.shortData[2] < 200 && first.health < health);
        assertEquals(loaded.getId(), first.carrierId);
    }
}
