package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The first map's carrier and switch, played with the keys: the two workers board the neutral
 * carrier, stay on the board hidden inside it and come back out beside it when it is unloaded; the
 * engineer uses the switch, which shuts the gate linked to it.
 */
public class CarrierTest {

    @Test
    public void workersBoardTheCarrierAndComeOutAliveAndTheSwitchShutsItsGate() {
        Host.startToMenu(false);
        Host.playFirstMission();
        GameEntity carrier = Host.objectOf(e -> e.kind == 11);
        Unit worker = Host.unitOf(0, 0);
        int workerId = worker.getId();
        // the box selects the group, workers and heavy units; the workers alone are sent in
        Host.selectAround(worker);
        Host.clickAt(carrier.posX, carrier.posY);
        Host.waitFor(() -> carrier.shortData[4] == 2);
        assertEquals(0, carrier.shortData[1]);
        assertSame(worker, Board.entityById(workerId));
        assertEquals(carrier.getId(), worker.carrierId);
        assertTrue(Host.unitOf(0, 1).isSelected);
        // with only the heavy units selected, select over the loaded carrier unloads it
        Host.clickAt(carrier.posX, carrier.posY);
        assertEquals(0, carrier.shortData[4]);
        assertEquals(2, carrier.shortData[1]);
        assertSame(worker, Board.entityById(workerId));
        assertEquals(-1, worker.carrierId);
        assertTrue(worker.health > 0 && Math.abs(worker.posX - carrier.posX) + Math.abs(worker.posY - carrier.posY) < 60);

        // the engineer, selected alone, is sent onto the switch: the gate's open cells shut
        GameEntity gate = Host.objectOf(e -> e.kind == 8);
        GameEntity toggle = Host.objectOf(e -> e.kind == 9);
        assertEquals(0, gate.actionStep);
        assertEquals(0, TileMap.terrainAt(gate.posX, gate.posY));
        Host.orderAlone(Host.unitOf(0, 4), toggle.posX, toggle.posY);
        Host.waitFor(() -> gate.actionStep == 1);
        assertEquals(12, TileMap.terrainAt(gate.posX, gate.posY));
    }
}
