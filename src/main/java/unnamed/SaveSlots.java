package unnamed;

import java.io.IOException;

/**
 * Mission data placed on the map. Paths (map op 102) are chains of records of five shorts: id, x,
 * y, next id (0 or less ends the chain) and wait ticks. Markers (map op 101) are either build
 * spots, records of five shorts for the enemy AI (building type, x, y, preference flag, status 48
 * once built on), or notes, records of eight shorts for the notes screen (id, title text, body
 * text, 0 for a fixed point or 1 for a unit, x, y, unit key, status 0 hidden, 1 open, 2 done).
 */
public final class SaveSlots {

    public static short[] paths = new short[5 * 64];
    public static int pathCount = 0;
    public static short[] buildSpots = new short[5 * 32];
    public static int buildSpotCount = 0;
    public static short[] notes = new short[8 * 16];
    public static int noteCount = 0;

    /**
     * Called through Triggers.reset when a round starts.
     */
    public static final void reset() {
        pathCount = 0;
        buildSpotCount = 0;
        noteCount = 0;
    }

    /**
     * Reads u8 kind, then for a note (kind 1) eight s16 fields, otherwise a build spot: s16 type,
     * s16 x, s16 y and u8 flag.
     */
    public static final void readMarker(DataReader reader) throws IOException {
        if ((reader.read() & 255) == 1) {
            for (int i = 0; i < 8; i++) {
                notes[noteCount * 8 + i] = reader.readShort();
            }
            noteCount++;
            return;
        }
        int offset = buildSpotCount * 5;
        buildSpots[offset + 0] = reader.readShort();
        buildSpots[offset + 1] = reader.readShort();
        buildSpots[offset + 2] = reader.readShort();
        buildSpots[offset + 3] = (short)(reader.read() & 255);
        buildSpots[offset + 4] = 0;
        buildSpotCount++;
    }

    /**
     * Reads s16 id, x, y, next id and wait ticks.
     */
    public static final void readPath(DataReader reader) throws IOException {
        int offset = pathCount * 5;
        for (int i = 0; i < 5; i++) {
            paths[offset + i] = reader.readShort();
        }
        pathCount++;
    }

    /**
     * Returns the offset of the path record with this id, or -1.
     */
    public static final int findPath(int id) {
        for (int offset = 0; offset < pathCount * 5; offset += 5) {
            if (paths[offset] == id) {
                return offset;
            }
        }
        return -1;
    }

    /**
     * Returns the offset of the unused build spot for this building type nearest to x, y whose
     * flag equals preferred, or -1.
     */
    public static final int findBuildSpot(int type, int x, int y, boolean preferred) {
        int best = -1;
        int bestDist = 0;
        int flag = preferred ? 1 : 0;
        for (int offset = 0; offset < buildSpotCount * 5; offset += 5) {
            if (buildSpots[offset] == type && buildSpots[offset + 3] == flag && buildSpots[offset + 4] != 48) {
                int dist = Math.abs(buildSpots[offset + 1] - x) + Math.abs(buildSpots[offset + 2] - y);
                if (best == -1 || dist < bestDist) {
                    best = offset;
                    bestDist = dist;
                }
            }
        }
        return best;
    }

    /**
     * Number of notes that are not hidden.
     */
    public static final int countVisibleNotes() {
        int n = 0;
        for (int i = 0; i < noteCount; i++) {
            if (isNoteVisible(i)) {
                n++;
            }
        }
        return n;
    }

    public static final boolean isNoteVisible(int index) {
        return index >= 0 && index < noteCount && notes[index * 8 + 7] != 0;
    }

    public static final int getNoteField(int index, int field) {
        return notes[index * 8 + field];
    }
}
