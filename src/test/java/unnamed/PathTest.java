package unnamed;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Path requests that no path can answer, on cell grids set up as TileMap.loadCells leaves them
 * (class 1 open, 13 rock), stepped as Board.tick steps them: the requester sees them freed.
 */
public class PathTest {

    /** An open grid with rock on the square of the radius around (cx, cy): all of it, or its ring only. */
    private static void grid(int columns, int rows, int cx, int cy, int radius, boolean ring) {
        TileMap.columns = columns;
        TileMap.rows = rows;
        TileMap.cellCount = columns * rows;
        TileMap.cellTerrain = new byte[columns * rows];
        Arrays.fill(TileMap.cellTerrain, (byte) 1);
        for (int y = cy - radius; y <= cy + radius; y++) {
            for (int x = cx - radius; x <= cx + radius; x++) {
                boolean edge = Math.max(Math.abs(x - cx), Math.abs(y - cy)) == radius;
                if (!ring || edge) {
                    TileMap.cellTerrain[y * columns + x] = 13;
                }
            }
        }
    }

    /** Queues a request from cell (1, 1) to (cx, cy) and steps until it is answered; its state. */
    private static int request(int cx, int cy) {
        PathFinder.reset();
        int id = PathFinder.enqueueRequest(6, 6, cx * 6, cy * 6);
        for (int i = 0; i < 200 && PathFinder.getRequestState(id) != 2 && PathFinder.getRequestState(id) != -1; i++) {
            PathFinder.step();
        }
        return PathFinder.getRequestState(id);
    }

    @Test
    public void aTargetInRockAndATargetCutOffPastTheNodeCapAreFreed() {
        // the target lies in rock with no open cell within 7 of it
        grid(80, 64, 60, 30, 9, false);
        assertEquals(-1, request(60, 30));
        // the target is open but walled in, on a grid of 10000 cells: the search reaches the cap
        // of 8000 nodes before it runs out of cells
        grid(100, 100, 80, 80, 2, true);
        assertEquals(-1, request(80, 80));
    }
}
