package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The terrain of a level on three grids: 24-pixel tiles (two bytes each in tileBytes: graphic, then
 * flags, where flag 8 means revealed and bits 0-2 are the draw transform), 6-pixel cells (one byte
 * each in cellTerrain: terrain class in the low 7 bits, 0x80 is PathFinder's closed mark) and 64-pixel
 * blocks for Board's draw lists. A tile covers 4 x 4 cells.
 */
public final class TileMap {

    /**
     * Tile graphics come from this sprite; a tile's graphic byte is the frame.
     */
    private static final int TILE_SPRITE = 3;
    /**
     * Tiles with this flag cycle through four frames from their graphic.
     */
    private static final int FLAG_ANIMATED = 16;

    public static int pixelWidth;
    public static int pixelHeight;
    public static int tileCols;
    public static int tileRows;
    public static byte[] tileBytes;
    public static int blockCols;
    public static int blockRows;
    public static int columns;
    public static int rows;
    public static byte[] cellTerrain;
    public static int cellCount;
    public static int foundX;
    public static int foundY;
    /**
     * Set when a level starts. Board.render draws nothing until update has redrawn the buffer.
     */
    public static boolean redrawPending = false;
    /**
     * Holds the tiles seen from bufferCol, bufferRow; Game sizes it one tile wider and higher
     * than the view.
     */
    public static Image buffer;
    public static Graphics bufferGraphics;
    private static GraphicsWrapper bufferWrapper;
    private static int bufferCol = -1;
    private static int bufferRow = -1;
    private static boolean bufferDirty = true;
    private static int animPhase = 0;
    private static int animTicks = 0;

    public static final void initialize() {
        pixelWidth = 0;
        pixelHeight = 0;
        tileCols = 0;
        tileRows = 0;
        blockCols = 0;
        blockRows = 0;
        columns = 0;
        rows = 0;
        cellCount = 0;
        foundX = 0;
        foundY = 0;
        redrawPending = false;
        bufferCol = -1;
        bufferRow = -1;
        bufferDirty = true;
        animPhase = 0;
        animTicks = 0;
    }

    public static final void clearTiles() {
        tileBytes = null;
        System.gc();
    }

    public static final void clearCells() {
        cellTerrain = null;
        System.gc();
    }

    /**
     * Reads u16 columns, u16 rows, then two bytes per tile (graphic, flags), row by row. Sets the
     * pixel, block and cell sizes from the tile count.
     */
    public static final void loadTiles(int resId) {
        DataReader reader = null;
        try {
            reader = new DataReader(resId);
            tileCols = reader.readUnsignedShort();
            tileRows = reader.readUnsignedShort();
            pixelWidth = tileCols * 24;
            pixelHeight = tileRows * 24;
            blockCols = (pixelWidth + 63) >> 6;
            blockRows = (pixelHeight + 63) >> 6;
            columns = tileCols * 4;
            rows = tileRows * 4;
            cellCount = columns * rows;
            tileBytes = new byte[tileCols * tileRows * 2];
            for (int idx = 0; idx < tileBytes.length && reader.available() > 0; idx++) {
                tileBytes[idx] = (byte) reader.read();
            }
        } catch (IOException ex) {
        }
        if (reader != null) {
            reader.close();
        }
        bufferDirty = true;
    }

    /**
     * Reads one byte per 6-pixel cell, row by row; loadTiles must have set the grid size.
     */
    public static final void loadCells(int resId) {
        cellTerrain = new byte[cellCount];
        DataReader reader = null;
        try {
            reader = new DataReader(resId);
            for (int idx = 0; idx < cellCount && reader.available() > 0; idx++) {
                cellTerrain[idx] = (byte) reader.read();
            }
        } catch (IOException ex) {
        }
        if (reader != null) {
            reader.close();
        }
    }

    public static final void setCell(int cx, int cy, int v) {
        if (cx >= 0 && cy >= 0 && cx < columns && cy < rows) {
            cellTerrain[cy * columns + cx] = (byte) v;
        }
    }

    /**
     * Terrain class of a cell. Cells off the map count as 127, blocked for everything.
     */
    public static final int getCellTerrain(int cx, int cy) {
        if (cx < 0 || cy < 0 || cx >= columns || cy >= rows) {
            return 127;
        }
        return cellTerrain[cy * columns + cx] & 0x7f;
    }

    public static final int terrainAt(int px, int py) {
        if (px < 0 || py < 0) {
            return 127;
        }
        return getCellTerrain(px / 6, py / 6);
    }

    /**
     * Searches rings of growing size around the cell for one of class 4 or less, the cell itself
     * first. The first cell found goes to foundX and foundY.
     */
    public static final boolean findFreeCell(int cx, int cy, int radius) {
        for (int r = 0; r <= radius; r++) {
            for (int dy = -r; dy <= r; dy++) {
                int step = (dy == -r || dy == r) ? 1 : r << 1;
                for (int dx = -r; dx <= r; dx += step) {
                    if (getCellTerrain(cx + dx, cy + dy) <= 4) {
                        foundX = cx + dx;
                        foundY = cy + dy;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Walks the straight line of cells from one entity to the other. False as soon as a cell's
     * class is above limit.
     */
    public static final boolean canReach(GameEntity from, GameEntity to, int limit) {
        int x0 = from.posX / 6;
        int y0 = from.posY / 6;
        int x1 = to.posX / 6;
        int y1 = to.posY / 6;
        int dx = Math.abs(x1 - x0);
        int dy = Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx - dy;
        while (true) {
            if (getCellTerrain(x0, y0) > limit) {
                return false;
            }
            if (x0 == x1 && y0 == y1) {
                return true;
            }
            int e2 = err << 1;
            if (e2 > -dy) {
                err -= dy;
                x0 += sx;
            }
            if (e2 < dx) {
                err += dx;
                y0 += sy;
            }
        }
    }

    /**
     * A stamp inside the buffered area makes update redraw the buffer. rect is min x, min y, max
     * x, max y in map pixels.
     */
    public static final void applyStamp(int[] rect) {
        int left = bufferCol * 24;
        int top = bufferRow * 24;
        if (rect[2] >= left && rect[0] < left + Game.gridWidth && rect[3] >= top && rect[1] < top + Game.gridHeight) {
            bufferDirty = true;
        }
    }

    /**
     * Copies the buffer to the view, shifted by the camera's offset inside its first tile.
     */
    public static final void draw(GraphicsWrapper g) {
        if (buffer == null) {
            return;
        }
        g.setClip(Game.offsetX, Game.topBarHeight, Game.usableWidth, Game.usableHeight);
        g.graphics.drawImage(buffer, Game.offsetX - (CameraController.curX - bufferCol * 24), Game.topBarHeight - (CameraController.curY - bufferRow * 24), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Redraws the buffer when the camera has moved into another tile, after a stamp or an
     * animation step, and at level start, which clears redrawPending.
     */
    public static final void update() {
        if (buffer == null) {
            return;
        }
        int col = CameraController.curX / 24;
        int row = CameraController.curY / 24;
        if (col < 0) {
            col = 0;
        }
        if (row < 0) {
            row = 0;
        }
        if (redrawPending || bufferDirty || col != bufferCol || row != bufferRow) {
            bufferCol = col;
            bufferRow = row;
            redrawBuffer();
            bufferDirty = false;
            redrawPending = false;
        }
    }

    /**
     * Every 8 ticks animated tiles move to their next frame; the buffer is redrawn only when one
     * of them is buffered.
     */
    public static final void updateAnimations() {
        if (tileBytes == null || ++animTicks < 8) {
            return;
        }
        animTicks = 0;
        animPhase = (animPhase + 1) & 3;
        int lastCol = bufferCol + Game.gridWidth / 24;
        int lastRow = bufferRow + Game.gridHeight / 24;
        for (int row = bufferRow; row < lastRow && row < tileRows; row++) {
            for (int col = bufferCol; col < lastCol && col < tileCols; col++) {
                if ((tileBytes[((row * tileCols + col) << 1) + 1] & FLAG_ANIMATED) != 0) {
                    bufferDirty = true;
                    return;
                }
            }
        }
    }

    /**
     * Draws the buffered tiles, then the decals Board keeps for the ground (flag 64), which it
     * draws relative to the camera.
     */
    private static void redrawBuffer() {
        if (bufferWrapper == null) {
            bufferWrapper = new GraphicsWrapper();
        }
        bufferGraphics = buffer.getGraphics();
        bufferWrapper.setGraphics(bufferGraphics);
        bufferWrapper.setClip(0, 0, Game.gridWidth, Game.gridHeight);
        bufferWrapper.setColor(0);
        bufferWrapper.fillRect(0, 0, Game.gridWidth, Game.gridHeight);
        Sprite.prepare(bufferWrapper);
        Sprite sprite = GameData.sprites[TILE_SPRITE];
        int colCount = Game.gridWidth / 24;
        int rowCount = Game.gridHeight / 24;
        for (int row = 0; row < rowCount && bufferRow + row < tileRows; row++) {
            for (int col = 0; col < colCount && bufferCol + col < tileCols; col++) {
                int idx = ((bufferRow + row) * tileCols + bufferCol + col) << 1;
                int flags = tileBytes[idx + 1];
                int frame = tileBytes[idx] & 255;
                if ((flags & FLAG_ANIMATED) != 0) {
                    frame += animPhase;
                }
                sprite.draw(frame, col * 24, row * 24, flags & 7);
            }
        }
        int shiftX = CameraController.curX - bufferCol * 24;
        int shiftY = CameraController.curY - bufferRow * 24;
        bufferWrapper.translate(shiftX, shiftY);
        Board.setRegionBounds(bufferCol * 24, bufferRow * 24, Game.gridWidth, Game.gridHeight);
        Board.renderGroundRecords(null);
        bufferWrapper.translate(-shiftX, -shiftY);
    }
}
