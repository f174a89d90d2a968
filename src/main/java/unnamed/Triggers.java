package unnamed;

import java.io.IOException;

/**
 * Mission triggers. An area (map op 12) keeps one bit per unit slot for the living units of its
 * team inside its rectangle. A trigger (map op 4) is a record of 18 ints in slots: 0 area id (-1
 * for none), 1 lowest and 2 highest unit count that fire it, 3 script, 4 id, 5 value (0 armed, 1
 * fired; scripts read and set it), 6 delay in ticks, 7 ticks left (-1 idle); the rest is unused.
 * A fired trigger waits its delay, then its script is queued and started.
 */
public final class Triggers {

    private static final int RECORD = 18;

    public static int[] slots = new int[RECORD * 32];
    public static int triggerCount = 0;
    // Six shorts per area: id, left, top, right, bottom, team (-1 any)
    public static short[] areas = new short[6 * 32];
    public static long[] inside = new long[32];
    public static int areaCount = 0;
    public static int[] queue = new int[32];
    public static int queueCount = 0;

    /**
     * Drops the areas and the map's markers and paths.
     */
    public static final void reset() {
        areaCount = 0;
        SaveSlots.reset();
    }

    public static final void clearQueue() {
        queueCount = 0;
    }

    public static final void clearTriggers() {
        triggerCount = 0;
    }

    /**
     * Reads s16 id, area id, lowest count, highest count, script and delay.
     */
    public static final void readTrigger(DataReader reader) throws IOException {
        int offset = triggerCount * RECORD;
        slots[offset + 4] = reader.readShort();
        slots[offset + 0] = reader.readShort();
        slots[offset + 1] = reader.readShort();
        slots[offset + 2] = reader.readShort();
        slots[offset + 3] = reader.readShort();
        slots[offset + 6] = reader.readShort();
        slots[offset + 5] = 0;
        slots[offset + 7] = -1;
        triggerCount++;
    }

    /**
     * Reads s16 id, x, y, width, height and u8 team (255 for any).
     */
    public static final void readArea(DataReader reader) throws IOException {
        int offset = areaCount * 6;
        areas[offset + 0] = reader.readShort();
        areas[offset + 1] = reader.readShort();
        areas[offset + 2] = reader.readShort();
        areas[offset + 3] = (short)(areas[offset + 1] + reader.readShort());
        areas[offset + 4] = (short)(areas[offset + 2] + reader.readShort());
        int team = reader.read() & 255;
        areas[offset + 5] = (short)(team == 255 ? -1 : team);
        inside[areaCount] = 0L;
        areaCount++;
    }

    /**
     * Reads u8 n, then n pairs of s16 index and s16 value for the script table.
     */
    public static final void readVariables(DataReader reader) throws IOException {
        int n = reader.read() & 255;
        for (int i = 0; i < n; i++) {
            int index = reader.readShort();
            ScriptState.table[index] = reader.readShort();
        }
    }

    /**
     * Sets or clears the unit's bit in every area after it spawned, moved or died. The bit is
     * set while the unit lives inside the area, so oldX and oldY need not be looked at.
     */
    public static final void updateOccupancy(Unit unit, int oldX, int oldY) {
        long bit = 1L << unit.idLow;
        for (int i = 0; i < areaCount; i++) {
            int offset = i * 6;
            if (unit.health > 0 && (areas[offset + 5] == -1 || areas[offset + 5] == unit.team) && unit.posX >= areas[offset + 1] && unit.posX <= areas[offset + 3] && unit.posY >= areas[offset + 2] && unit.posY <= areas[offset + 4]) {
                inside[i] |= bit;
            } else {
                inside[i] &= ~bit;
            }
        }
    }

    /**
     * Counts down the delays of fired triggers and queues their scripts when they run out.
     */
    public static final void updateTimers() {
        for (int offset = 0; offset < triggerCount * RECORD; offset += RECORD) {
            if (slots[offset + 7] > 0 && --slots[offset + 7] == 0) {
                slots[offset + 7] = -1;
                if (queueCount < queue.length) {
                    queue[queueCount++] = offset;
                }
            }
        }
    }

    /**
     * Fires every armed trigger whose area count lies in its range, then starts the queued
     * scripts with the trigger id as first argument.
     */
    public static final void update() {
        for (int offset = 0; offset < triggerCount * RECORD; offset += RECORD) {
            if (slots[offset + 5] == 0) {
                int units = countInside(slots[offset + 0]);
                if (units >= slots[offset + 1] && units <= slots[offset + 2]) {
                    slots[offset + 5] = 1;
                    slots[offset + 7] = slots[offset + 6];
                    if (slots[offset + 6] <= 0 && queueCount < queue.length) {
                        slots[offset + 7] = -1;
                        queue[queueCount++] = offset;
                    }
                }
            }
        }
        for (int i = 0; i < queueCount; i++) {
            int offset = queue[i];
            ScriptState.startAutoScript(slots[offset + 3], slots[offset + 4], 0, 0, 0);
        }
        queueCount = 0;
    }

    /**
     * Units inside the area with this id; 0 when no area has it.
     */
    private static int countInside(int areaId) {
        for (int i = 0; i < areaCount; i++) {
            if (areas[i * 6] == areaId) {
                int n = 0;
                for (long bits = inside[i]; bits != 0L; bits &= bits - 1L) {
                    n++;
                }
                return n;
            }
        }
        return 0;
    }
}
