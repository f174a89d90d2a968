/*
 * Static helpers shared across the game: four-int bounding boxes, a seeded 48-bit random
 * generator, a quicksort over parallel int arrays, integer square root and log approximations,
 * number formatting into cached TextBuffers, recursive lightning drawing, a pooled particle field
 * and screen fade bars. All state lives in public static fields, so callers share one random
 * sequence, one particle pool, one fade and one sort context. The bolt and particle code convert
 * positions to the screen through CameraController.curX and curY. Every random helper advances
 * randomSeed, so the order of calls changes every later value.
 */
package unnamed;

import java.io.IOException;
import java.util.Random;

public final class GameUtil {

    /**
     * Unit steps for eight directions, clockwise from index 0 = up (0,-1): index 2 is right, 4 is
     * down and 6 is left, with Y growing downward.
     */
    public static byte[] dirTableX = {0, 1, 1, 1, 0, -1, -1, -1};
    public static byte[] dirTableY = {-1, -1, 0, 1, 1, 1, 0, -1};
    // bounds[] layout: [0]=minX, [1]=minY, [2]=maxX, [3]=maxY
    public static final int BOUND_MIN_X = 0;
    public static final int BOUND_MIN_Y = 1;
    public static final int BOUND_MAX_X = 2;
    public static final int BOUND_MAX_Y = 3;
    /**
     * Shared scratch box in the layout above.
     */
    public static int[] bounds = new int[4];

    static {
        // Created and discarded
        new Random();
    }

    /**
     * Stays 0 until setRandomSeed is called, so without seeding every run produces the same
     * sequence.
     */
    public static long randomSeed = 0L;
    public static TextBuffer scratchText = new TextBuffer("");
    /**
     * Set by quickSortPairs for the recursive sort; sortTags may be null.
     */
    public static int[] sortValues = null;
    public static int[] sortTags = null;
    /**
     * Last text built by drawCachedText and drawTextLine, together with the inputs it was built
     * from; the text is reused while those inputs match.
     */
    public static TextBuffer cachedNumberText = new TextBuffer(64, 1);
    public static TextBuffer cachedPairText = new TextBuffer(64, 1);
    public static int cachedNumber = -1;
    public static int cachedFirstValue = -1;
    public static int cachedSecondValue = -1;
    public static int cachedSecondDigits = -1;

    /**
     * Tiles the width by height area in 24-pixel steps from (startX, startY).
     * The last tile in each direction can overrun the area.
     */
    public static final void fillGridTiles(GraphicsWrapper graphics, int unused0, int startX, int startY, int width, int height) {
        int tileX = 0;
        int tileY = 0;
        // With startX 0 and width 50, columns are drawn at 0, 24 and 48.
        for (tileX = startX; tileX < startX + width; tileX += 24) {
            for (tileY = startY; tileY < startY + height; tileY += 24) {
                GameData.sprites[42].draw(9, tileX, tileY, 0);
            }
        }
    }

    /**
     * Sets an inverted empty box (min 1024, max -1024). The first unionBounds with a real box
     * inside that range returns that box, and boundsContains and boundsIntersect report false
     * against it.
     */
    public static final void resetBounds(int[] bounds) {
        bounds[BOUND_MIN_X] = 1024;
        bounds[BOUND_MIN_Y] = 1024;
        bounds[BOUND_MAX_X] = -1024;
        bounds[BOUND_MAX_Y] = -1024;
    }

    /**
     * Max edges are inclusive, so (0,0,10,10) covers 0 to 10.
     */
    public static final int[] setBounds(int[] bounds, int x, int y, int width, int height) {
        bounds[BOUND_MIN_X] = x;
        bounds[BOUND_MIN_Y] = y;
        bounds[BOUND_MAX_X] = x + width;
        bounds[BOUND_MAX_Y] = y + height;
        return bounds;
    }

    public static final int[] copyBounds(int[] dst, int[] src) {
        dst[BOUND_MIN_X] = src[BOUND_MIN_X];
        dst[BOUND_MIN_Y] = src[BOUND_MIN_Y];
        dst[BOUND_MAX_X] = src[BOUND_MAX_X];
        dst[BOUND_MAX_Y] = src[BOUND_MAX_Y];
        return dst;
    }

    /**
     * out may be the same array as a or b, because each slot is read before it is written.
     */
    public static final void unionBounds(int[] out, int[] a, int[] b) {
        out[BOUND_MIN_X] = Math.min(a[BOUND_MIN_X], b[BOUND_MIN_X]);
        out[BOUND_MIN_Y] = Math.min(a[BOUND_MIN_Y], b[BOUND_MIN_Y]);
        out[BOUND_MAX_X] = Math.max(a[BOUND_MAX_X], b[BOUND_MAX_X]);
        out[BOUND_MAX_Y] = Math.max(a[BOUND_MAX_Y], b[BOUND_MAX_Y]);
    }

    /**
     * Edges are inclusive on all four sides.
     */
    public static final boolean boundsContains(int[] bounds, int x, int y) {
        if (x < bounds[BOUND_MIN_X] || y < bounds[BOUND_MIN_Y] || x > bounds[BOUND_MAX_X] || y > bounds[BOUND_MAX_Y]) {
            return false;
        }
        return true;
    }

    /**
     * Boxes that only share an edge count as intersecting: a with maxX 10 and b with minX 10 give
     * left = right = 10.
     */
    public static final boolean boundsIntersect(int[] a, int[] b) {
        int left = Math.max(a[BOUND_MIN_X], b[BOUND_MIN_X]);
        int top = Math.max(a[BOUND_MIN_Y], b[BOUND_MIN_Y]);
        int right = Math.min(a[BOUND_MAX_X], b[BOUND_MAX_X]);
        int bottom = Math.min(a[BOUND_MAX_Y], b[BOUND_MAX_Y]);
        if (left > right || top > bottom) {
            return false;
        }
        return true;
    }

    /**
     * Uses the same multiply-add and 48-bit mask as java.util.Random. The result is bits 16 to 47
     * of the state, so it can be negative.
     */
    public static final int nextRandom() {
        randomSeed = ((randomSeed * 25214903917L) + 11L) & 281474976710655L;
        return (int)(randomSeed >>> 16);
    }

    /**
     * Math.abs folds negative values into range; max must be non-zero or the modulo throws.
     */
    public static final int nextRandomBelow(int max) {
        return Math.abs(nextRandom()) % max;
    }

    /**
     * Gives min up to max - 1; drawBolt's nextRandomRange(0, 12) - 6 yields -6 to 5. max equal to
     * min throws ArithmeticException.
     */
    public static final int nextRandomRange(int min, int max) {
        return min + Math.abs(nextRandom()) % (max - min);
    }

    /**
     * Scrambles the seed with the multiplier the same way java.util.Random does, so one seed
     * always replays one sequence.
     */
    public static final void setRandomSeed(long seed) {
        randomSeed = (seed ^ 25214903917L) & 281474976710655L;
    }

    /**
     * Fills by doubling: after arr[0] is set, each pass copies the filled prefix forward. For
     * length 5 the copies are 1, 2 and 1 elements long. An empty array is left as is.
     */
    public static final void fillShorts(short[] arr, short value) {
        int len = 0;
        int copyLen = 0;
        int filled = 1;
        if ((len = arr.length) > 0) {
            arr[0] = value;
        }
        for (filled = 1; filled < len; filled += filled) {
            copyLen = len - filled < filled ? len - filled : filled;
            System.arraycopy(arr, 0, arr, filled, copyLen);
        }
    }

    /**
     * Reads count bytes, one read() each, into buf[0..count-1] and allocates buf when it is null.
     * A count of zero or less returns buf unchanged, possibly null.
     */
    public static final byte[] readBytes(DataReader dr, int count, byte[] buf, int offset) throws IOException {
        if (count > 0) {
            if (buf == null) {
                buf = new byte[count];
            }
            for (int i = 0; i < count; i++) {
                buf[i] = (byte)dr.read();
            }
            return buf;
        }
        return buf;
    }

    /**
     * count is the end index, so shorts fill buf[offset..count-1]. A null buf is sized to count.
     */
    public static final short[] readShorts(DataReader dr, int count, short[] buf, int offset) throws IOException {
        if (count > 0) {
            if (buf == null) {
                buf = new short[count];
            }
            for (int i = offset; i < count; i++) {
                buf[i] = dr.readShort();
            }
            return buf;
        }
        return buf;
    }

    /**
     * Sorts keys ascending over lo..hi inclusive and repeats every swap on values, which may be
     * null. The arrays are kept in sortValues and sortTags, which quickSortRange and
     * swapSortEntries read.
     */
    public static final void quickSortPairs(int[] keys, int[] values, int lo, int hi) {
        sortValues = keys;
        sortTags = values;
        quickSortRange(lo, hi);
    }

    /**
     * Lomuto partition with the first element as pivot, parked at hi during the scan. For [3,1,2]
     * over 0..2, pivot 3 moves to the end giving [2,1,3]. Both other values are <= 3, so store
     * reaches 2, the pivot stays at index 2, and the sort recurses on 0..1.
     */
    public static final void quickSortRange(int lo, int hi) {
        if (hi <= lo) {
            return;
        }
        int p = lo;
        int pivot = sortValues[p];
        swapSortEntries(p, hi);
        int store = lo;
        for (int i = lo; i < hi; i++) {
            if (sortValues[i] <= pivot) {
                swapSortEntries(store, i);
                store++;
            }
        }
        swapSortEntries(store, hi);
        quickSortRange(lo, store - 1);
        quickSortRange(store + 1, hi);
    }

    public static final void swapSortEntries(int i, int j) {
        int tv = sortValues[i];
        sortValues[i] = sortValues[j];
        sortValues[j] = tv;
        if (sortTags != null) {
            int tt = sortTags[i];
            sortTags[i] = sortTags[j];
            sortTags[j] = tt;
        }
    }

    /**
     * Newton iteration from (n+1)/2 that stops once a step no longer shrinks the change. For n =
     * 10 the values are 5, then 3 (change 2), then 3 (change 0); the next zero change ends it with
     * 3, the floor of the root.
     */
    public static final long integerSqrt(long n) {
        if (n == 0L) {
            return 0L;
        }
        long x = (1L + n) >> 1;
        long prev = x;
        do {
            long x1 = (x + n / x) >> 1;
            long diff = Math.abs(x1 - x);
            if (diff < prev) {
                prev = diff;
                x = x1;
            } else {
                return x;
            }
        } while (true);
    }

    /**
     * Evaluates 6(n-1)/(n+1+4√n), an approximation of ln n, in fixed point: shifting left by 16
     * before dividing and right by 10 after leaves 64 units per 1.0. For n = 4, 1179648 / 13 =
     * 90742, and 90742 >> 10 = 88; 88/64 = 1.375 against ln 4 ≈ 1.386.
     */
    public static final long logApprox(long n) {
        if (n == 0L) {
            return 0L;
        }
        long x = 6L * (n - 1L) << 16;
        x /= n + 1L + 4L * integerSqrt(n);
        return x >> 10;
    }

    /**
     * Endpoints are in 1/64 pixel and become screen positions through Game.offsetX,
     * Game.topBarHeight and the camera. While iteration is at least detailLevel, the segment
     * splits at a randomly displaced midpoint and iteration halves, so recursion ends only when
     * detailLevel is positive. With iteration 8 and detailLevel 2, levels 8, 4 and 2 split and
     * level 1 draws.
     */
    public static final void drawBolt(GraphicsWrapper graphics, int startX, int startY, int endX, int endY, int detailLevel, int iteration, boolean flip, int coreColor, int glowColor) {
        if (iteration < detailLevel) {
            graphics.setColor(coreColor);
            graphics.drawLine((startX >> 6) + Game.offsetX - CameraController.curX, (startY >> 6) + Game.topBarHeight - CameraController.curY, (endX >> 6) + Game.offsetX - CameraController.curX, (endY >> 6) + Game.topBarHeight - CameraController.curY);
            graphics.setColor(glowColor);
            // Below the detail level, one core line is drawn with two glow lines one pixel off on
            // either side. The diagonal used for the offset depends on whether the segment runs
            // right or left.
            if (endX >= startX) {
                graphics.drawLine((startX >> 6) + Game.offsetX - CameraController.curX + 1, (startY >> 6) + Game.topBarHeight - CameraController.curY - 1, (endX >> 6) + Game.offsetX - CameraController.curX + 1, (endY >> 6) + Game.topBarHeight - CameraController.curY - 1);
                graphics.drawLine((startX >> 6) + Game.offsetX - CameraController.curX - 1, (startY >> 6) + Game.topBarHeight - CameraController.curY + 1, (endX >> 6) + Game.offsetX - CameraController.curX - 1, (endY >> 6) + Game.topBarHeight - CameraController.curY + 1);
            } else {
                graphics.drawLine((startX >> 6) + Game.offsetX - CameraController.curX + 1, (startY >> 6) + Game.topBarHeight - CameraController.curY + 1, (endX >> 6) + Game.offsetX - CameraController.curX + 1, (endY >> 6) + Game.topBarHeight - CameraController.curY + 1);
                graphics.drawLine((startX >> 6) + Game.offsetX - CameraController.curX - 1, (startY >> 6) + Game.topBarHeight - CameraController.curY - 1, (endX >> 6) + Game.offsetX - CameraController.curX - 1, (endY >> 6) + Game.topBarHeight - CameraController.curY - 1);
            }
        } else {
            int midX = startX + endX >> 1;
            int midY = startY + endY >> 1;
            // The midpoint moves by -6 to 5 times iteration on each axis; with flip, the Y shift
            // never increases Y.
            int deflectedX = midX + (nextRandomRange(0, 12) - 6) * iteration;
            int deflectedY = nextRandomRange(0, 12);
            deflectedY = flip ? midY - Math.abs(deflectedY - 6) * iteration : midY + (deflectedY - 6) * iteration;
            drawBolt(graphics, startX, startY, deflectedX, deflectedY, detailLevel, iteration >> 1, flip, coreColor, glowColor);
            drawBolt(graphics, endX, endY, deflectedX, deflectedY, detailLevel, iteration >> 1, flip, coreColor, glowColor);
            // Values 4 to 11 (8 of 12) redraw the second half with fresh randomness, and 10 or 11
            // draw it once more, adding extra strands from the end point.
            int branchRoll = nextRandomRange(0, 12);
            if (branchRoll > 3) {
                drawBolt(graphics, endX, endY, deflectedX, deflectedY, detailLevel, iteration >> 1, flip, coreColor, glowColor);
            }
            if (branchRoll > 9) {
                drawBolt(graphics, endX, endY, deflectedX, deflectedY, detailLevel, iteration >> 1, flip, coreColor, glowColor);
            }
        }
    }

    /**
     * particleMode 0 is idle. Mode 1 adds one particle per update until the pool holds 100 and
     * then becomes 2. Mode 2 respawns expired particles. Mode 3 removes expired particles until
     * none are left and then returns to 0. Positions and velocities are 16.16 fixed point.
     */
    private static final int PARTICLE_POOL_SIZE = 100;
    private static int particleMode = 0;
    private static int particleCount;
    private static int[] particleX;
    private static int[] particleY;
    private static int[] particleVelX;
    private static int[] particleVelY;
    private static int[] particleLife;

    public static final void setParticleMode(int mode) {
        particleMode = mode;
    }

    /**
     * Allocates a fresh pool and starts mode 1 with no particles, so the pool fills by one per
     * updateParticles call.
     */
    public static final void initParticles() {
        particleX = new int[PARTICLE_POOL_SIZE];
        particleY = new int[PARTICLE_POOL_SIZE];
        particleVelX = new int[PARTICLE_POOL_SIZE];
        particleVelY = new int[PARTICLE_POOL_SIZE];
        particleLife = new int[PARTICLE_POOL_SIZE];
        particleMode = 1;
        particleCount = 0;
        for (int i = 0; i < particleCount; i++) {
            spawnParticle(i);
        }
    }

    /**
     * Drops every particle at once and turns updates off, instead of letting mode 3 drain them.
     */
    public static final void stopParticles() {
        particleCount = 0;
        particleMode = 0;
    }

    /**
     * Places a particle anywhere on screen, with a horizontal speed from -1 to just under 1 pixel
     * per update, a downward speed from 0.125 to just under 2 pixels, and 50 to 99 updates to
     * live.
     */
    public static final void spawnParticle(int i) {
        particleX[i] = nextRandomRange(0, Game.screenWidth << 16);
        particleY[i] = nextRandomRange(0, Game.screenHeight << 16);
        particleVelX[i] = nextRandomRange(-65536, 65536);
        particleVelY[i] = nextRandomRange(8192, 131072);
        particleLife[i] = nextRandomRange(50, 100);
    }

    public static final void updateParticles() {
        if (particleMode == 0) {
            return;
        }
        if (particleMode == 1) {
            if (particleCount == PARTICLE_POOL_SIZE) {
                particleMode = 2;
            } else {
                spawnParticle(particleCount);
                particleCount++;
            }
        }
        // Each update jitters the velocity by under a quarter pixel sideways and under 1/64 pixel
        // vertically, then clamps it to the spawn ranges.
        for (int i = 0; i < particleCount; i++) {
            int vx = particleVelX[i];
            vx += nextRandomRange(-16384, 16384);
            if (vx < -65536) {
                vx = -65536;
            }
            if (vx > 65536) {
                vx = 65536;
            }
            int vy = particleVelY[i];
            vy += nextRandomRange(-1024, 1024);
            if (vy < 8192) {
                vy = 8192;
            }
            if (vy > 131072) {
                vy = 131072;
            }
            particleX[i] += vx;
            particleY[i] += vy;
            particleVelX[i] = vx;
            particleVelY[i] = vy;
            particleLife[i]--;
            // A particle expires when its life runs out or when it passes below the screen.
            if (particleLife[i] <= 0 || particleY[i] > Game.screenHeight << 16) {
                if (particleMode == 3) {
                    particleCount--;
                    if (particleCount == 0) {
                        particleMode = 0;
                    } else {
                        // In mode 3 the last live particle is moved into slot i; the loop then
                        // goes on to i+1, so the moved particle is not stepped in this update.
                        particleX[i] = particleX[particleCount];
                        particleY[i] = particleY[particleCount];
                        particleVelX[i] = particleVelX[particleCount];
                        particleVelY[i] = particleVelY[particleCount];
                        particleLife[i] = particleLife[particleCount];
                    }
                } else {
                    spawnParticle(i);
                }
            }
        }
    }

    public static final void drawParticles(GraphicsWrapper g) {
        g.setColor(-1);
        for (int i = 0; i < particleCount; i++) {
            // Positions are shifted by the camera and wrapped into the screen, so the field
            // repeats as the camera moves.
            int px = (particleX[i] >> 16) - CameraController.curX;
            while (px > Game.screenWidth) {
                px -= Game.screenWidth;
            }
            while (px < 0) {
                px += Game.screenWidth;
            }
            int py = (particleY[i] >> 16) - CameraController.curY;
            while (py > Game.screenHeight) {
                py -= Game.screenHeight;
            }
            while (py < 0) {
                py += Game.screenHeight;
            }
            // Particles draw as 2x2 through the middle of their life and as 1x1 near its start and
            // end.
            if (particleLife[i] >= 10 && particleLife[i] <= 90) {
                g.fillRect(px, py, 2, 2);
            } else {
                g.fillRect(px, py, 1, 1);
            }
        }
    }

    public static final void drawCachedText(int value, int x, int y, int anchor) {
        System.out.println("a444");
        // Text is rebuilt only when value changes; the string "100" is drawn two pixels further
        // left.
        if (cachedNumber != value) {
            cachedNumber = value;
            cachedNumberText.setLength(0);
            cachedNumberText = prependDigits(cachedNumberText, value, 0);
        }
        if (cachedNumberText.toString().equals("100")) {
            TextRenderer.drawText(cachedNumberText, x - 2, y, anchor);
        } else {
            TextRenderer.drawText(cachedNumberText, x, y, anchor);
        }
    }

    public static final void drawTextLine(int firstValue, int secondValue, String prefix, int x, int y, int anchor, int secondDigits) {
        // Builds firstValue, then prefix, then secondValue padded by secondDigits, and keeps that
        // text until one of the three numbers changes.
        if (cachedFirstValue != firstValue || cachedSecondValue != secondValue || cachedSecondDigits != secondDigits) {
            cachedFirstValue = firstValue;
            cachedSecondValue = secondValue;
            cachedSecondDigits = secondDigits;
            cachedPairText.setLength(0);
            cachedPairText = prependDigits(cachedPairText, firstValue, 0);
            cachedPairText.append(prefix);
            cachedPairText = prependDigits(cachedPairText, secondValue, secondDigits);
        }
        TextRenderer.drawText(cachedPairText, x, y, anchor);
    }

    public static final TextBuffer appendDigits(TextBuffer buf, int value, int width) {
        // Builds the same text as prependDigits, appending to buf. With language 3, 1234567
        // becomes "1.234.567": 1234 recurses to "1", ".", "234", then "." is added, then 567
        // padded to three digits.
        if (Game.language == 3 && value > 999 && width == 0) {
            TextBuffer result = appendDigits(buf, value / 1000, 0);
            result = result.append(".");
            return appendDigits(result, value % 1000, 3);
        }
        // Width 3 pads one zero below 100 and drops to width 2, which pads a second zero below 10,
        // so 42 gives "042".
        if (width == 3 & value < 100) {
            buf = buf.append(0);
            width--;
        }
        if (width == 2 && value < 10) {
            buf = buf.append(0);
        }
        return buf.append(value);
    }

    /**
     * With language 3, values above 999 get a "." before each group of three. For example,
     * 12005 gives "12.005". Width 3 pads to three digits and width 2 to two, so (5, 3) gives
     * "005".
     */
    public static final TextBuffer prependDigits(TextBuffer buf, int value, int width) {
        if (Game.language == 3 && value > 999 && width == 0) {
            TextBuffer result = prependDigits(buf, value / 1000, 0);
            result = result.append(".");
            return prependDigits(result, value % 1000, 3);
        }
        if (width == 3 & value < 100) {
            buf = buf.append(0);
            width--;
        }
        if (width == 2 && value < 10) {
            buf = buf.append(0);
        }
        return buf.append(value);
    }

    /**
     * Integer division truncates toward zero: (5, 3) gives 7 and (-5, 3) gives -7.
     */
    public static final int scaleByHalf(int value, int num) {
        return (value * num) / 2;
    }

    /**
     * Returns 16 inside a 5-unit dead zone. Otherwise it returns one of 16 sectors, using dx as the
     * X offset and rise - dy as the Y offset.
     */
    public static final int directionIndex(int dx, int dy, int rise) {
        int deltaY = -dy + rise;
        if (Math.abs(dx) <= 5 && Math.abs(deltaY) <= 5) {
            return 16;
        }
        // Scaling by 4096 under the root and dividing dx << 12 by the result leaves nx and ny as
        // the direction's components scaled to 64, so 4 is about 3.6 degrees and 32 is 30 degrees
        // off an axis. Each quadrant then splits into sectors: 0 points along +deltaY, 8 along
        // -deltaY, 4 along -dx and 12 along +dx.
        int mag = (int)Math.sqrt(((dx * dx) + (deltaY * deltaY)) << 12);
        int nx = Math.abs((dx << 12) / mag);
        int ny = Math.abs((deltaY << 12) / mag);
        // For dx = -10 and deltaY = 10, mag is 905 and nx = ny = 45; both are above 32, giving 2.
        if (dx <= 0 && deltaY > 0) {
            if (nx <= 4) {
                return 0;
            }
            if (nx <= 32) {
                return 1;
            }
            if (nx > 32 && ny > 32) {
                return 2;
            }
            if (ny >= 4) {
                return 3;
            }
            return 4;
        }
        if (dx < 0 && deltaY <= 0) {
            if (nx <= 4) {
                return 8;
            }
            if (nx <= 32) {
                return 7;
            }
            if (nx > 32 && ny > 32) {
                return 6;
            }
            if (ny >= 4) {
                return 5;
            }
            return 4;
        }
        if (dx >= 0 && deltaY < 0) {
            if (nx <= 4) {
                return 8;
            }
            if (nx <= 32) {
                return 9;
            }
            if (nx > 32 && ny > 32) {
                return 10;
            }
            if (ny >= 4) {
                return 11;
            }
            return 12;
        }
        if (nx <= 4) {
            return 0;
        }
        if (nx <= 32) {
            return 15;
        }
        if (nx > 32 && ny > 32) {
            return 14;
        }
        if (ny >= 4) {
            return 13;
        }
        return 12;
    }

    /**
     * fadeCounter sets the bar height between 0 and fadeLength. fadingIn makes it count up;
     * otherwise it counts down.
     */
    public static int fadeCounter = 0;
    public static boolean darkMode = false;
    public static int fadeLength = 20;
    public static boolean fadingIn = false;

    public static final void resetFade() {
        fadeCounter = 0;
        darkMode = false;
        fadeLength = 20;
        fadingIn = false;
    }

    /**
     * Ignored while Board.pauseState is 2. Counting up starts from 0 and counting down starts from
     * length, so a new fade begins from no bars or from full-length bars.
     */
    public static final void setFade(boolean fadingIn, int length, boolean darkMode) {
        if (Board.pauseState == 2) {
            return;
        }
        GameUtil.darkMode = darkMode;
        GameUtil.fadingIn = fadingIn;
        fadeLength = length;
        if (fadingIn) {
            fadeCounter = 0;
        } else {
            fadeCounter = fadeLength;
        }
    }

    /**
     * Adds one, then a second one while the counter is still at most fadeLength, so with length 20
     * a fade from 0 reaches 20 after 10 calls.
     */
    public static final void fadeIn() {
        fadeCounter++;
        if (fadeCounter <= fadeLength) {
            fadeCounter++;
        }
    }

    /**
     * Mirror of fadeIn: from 20 the counter reaches 0 after 10 calls, and any value at or below
     * zero draws nothing.
     */
    public static final void fadeOut() {
        fadeCounter--;
        if (fadeCounter > 0) {
            fadeCounter--;
        }
    }

    public static final void fadeStep() {
        if (fadingIn) {
            fadeIn();
        } else {
            fadeOut();
        }
    }

    public static final void drawFadeBars(GraphicsWrapper graphics) {
        if (fadeCounter <= 0) {
            return;
        }
        // Division happens before the multiply, so each step adds whole pixels. A 320-pixel screen
        // with length 20 gives 8 pixels per step and two 160-pixel bars at 20. With 300 pixels the
        // step is 7, and the bars stop 20 pixels apart.
        int barHeight = Game.screenHeight / 2 / fadeLength * fadeCounter;
        graphics.setColor(darkMode ? -16777216 : -1);
        graphics.fillRect(0, 0, Game.screenWidth, barHeight);
        graphics.fillRect(0, Game.screenHeight - barHeight, Game.screenWidth, barHeight);
    }
}
