package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames cut from one of its images, and animations made of frames.
 * Data resource (read), big-endian, ids as in GameData.loadSlots:
 *   u16 frameCount, frameCount x { s16 sx, s16 sy, s16 w, s16 h, s16 ox, s16 oy }
 *   u16 animCount, animCount x { u16 stepCount, stepCount x { u16 frame, u16 duration } }
 * A frame is the rectangle (sx, sy, w, h) of the image, drawn with its top left at (x + ox, y + oy).
 * One frame table serves every image; each image id is a plain PNG (see DataReader). The extra
 * resource (readExtra, attribute 128) is one more frame table, appended to the frames. A duration
 * of 0 means a still step. Missing data or art leaves a blank sprite: nothing is drawn, and every
 * animation counts as one still step.
 * Draw flags: 1 flip x, 2 flip y, 4 rotate 90 degrees clockwise, flips applied first.
 */
public final class Sprite {

    public static final int[] TRANSFORMS = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    public static int[] scratchBounds = new int[4];
    public static int[] stampBounds = new int[4];
    public static GraphicsWrapper instance;
    public static GraphicsWrapper target;

    public int index;
    public int attributes;
    public int flags;
    /** Image used for drawing, clamped to the images there are. */
    public int imageIndex;
    /** XORed into the flip-x bit of every draw. */
    public int mirror;
    /** Step drawn by drawAnim. */
    public int animStep;
    public ImageHolder[] images;
    public short[][] rawFrames;
    public short[][] rawAnims;
    public short[][] rawExtraFrames;
    public short[] frames = new short[0];
    public int[] animStart = new int[] { 0 };
    public short[] animSteps = new short[0];

    public Sprite(int attributes, int index) {
        this.attributes = attributes;
        this.index = index;
    }

    /**
     * The one GraphicsWrapper all drawing shares.
     */
    public static final GraphicsWrapper getInstance() {
        if (instance == null) {
            instance = new GraphicsWrapper();
        }
        return instance;
    }

    /**
     * Sets where the sprites draw until the next call.
     */
    public static final void prepare(GraphicsWrapper g) {
        target = g;
    }

    private static short[][] readFrames(DataReader reader) throws IOException {
        short[][] table = new short[reader.readUnsignedShort()][6];
        for (int i = 0; i < table.length; i++) {
            for (int j = 0; j < 6; j++) {
                table[i][j] = reader.readShort();
            }
        }
        return table;
    }

    public final void read(DataReader reader) throws IOException {
        rawFrames = readFrames(reader);
        rawAnims = new short[reader.readUnsignedShort()][];
        for (int i = 0; i < rawAnims.length; i++) {
            short[] steps = rawAnims[i] = new short[reader.readUnsignedShort() * 2];
            for (int j = 0; j < steps.length; j++) {
                steps[j] = (short) reader.readUnsignedShort();
            }
        }
        flags |= 2048;
        if ((attributes & 64) == 0) {
            build();
        }
    }

    /**
     * The whole resource is one PNG.
     */
    public final void readImages(DataReader reader) throws IOException {
        byte[] data = new byte[reader.available()];
        reader.readFully(data);
        images = new ImageHolder[1];
        images[0] = new ImageHolder();
        images[0].setImage(Image.createImage(data, 0, data.length));
    }

    public final void readExtra(DataReader reader) throws IOException {
        rawExtraFrames = readFrames(reader);
    }

    /**
     * Packs the raw tables into the ones drawing uses, so the raw ones may be dropped.
     */
    public final void build() {
        int count = rawFrames == null ? 0 : rawFrames.length;
        int extra = rawExtraFrames == null ? 0 : rawExtraFrames.length;
        frames = new short[(count + extra) * 6];
        for (int i = 0; i < count + extra; i++) {
            System.arraycopy(i < count ? rawFrames[i] : rawExtraFrames[i - count], 0, frames, i * 6, 6);
        }
        count = rawAnims == null ? 0 : rawAnims.length;
        animStart = new int[count + 1];
        for (int i = 0; i < count; i++) {
            animStart[i + 1] = animStart[i] + rawAnims[i].length;
        }
        animSteps = new short[animStart[count]];
        for (int i = 0; i < count; i++) {
            System.arraycopy(rawAnims[i], 0, animSteps, animStart[i], rawAnims[i].length);
        }
    }

    /**
     * Drops tables and images, so loadSlots reads the sprite again.
     */
    public final void unload() {
        flags &= ~2048;
        images = null;
        rawFrames = null;
        rawAnims = null;
        rawExtraFrames = null;
        frames = new short[0];
        animStart = new int[] { 0 };
        animSteps = new short[0];
    }

    /**
     * Writes {minX, minY, maxX, maxY} of frame f drawn at (x, y) with flags into bounds; a frame
     * that does not exist is an empty box at (x, y).
     */
    private void bounds(int f, int x, int y, int flags, int[] bounds) {
        int x0 = 0;
        int y0 = 0;
        int x1 = 0;
        int y1 = 0;
        if (f >= 0 && f * 6 < frames.length) {
            int i = f * 6;
            x0 = frames[i + 4];
            y0 = frames[i + 5];
            x1 = x0 + frames[i + 2];
            y1 = y0 + frames[i + 3];
            int t;
            if ((flags & 1) != 0) {
                t = x0;
                x0 = -x1;
                x1 = -t;
            }
            if ((flags & 2) != 0) {
                t = y0;
                y0 = -y1;
                y1 = -t;
            }
            if ((flags & 4) != 0) {
                t = x0;
                x0 = -y1;
                y1 = x1;
                x1 = -y0;
                y0 = t;
            }
        }
        bounds[GameUtil.BOUND_MIN_X] = x + x0;
        bounds[GameUtil.BOUND_MIN_Y] = y + y0;
        bounds[GameUtil.BOUND_MAX_X] = x + x1;
        bounds[GameUtil.BOUND_MAX_Y] = y + y1;
    }

    public final int[] measureFrame(int f, int x, int y, int flags) {
        bounds(f, x, y, flags ^ mirror, stampBounds);
        return stampBounds;
    }

    public final void placeBox(int f, int x, int y, int flags) {
        bounds(f, x, y, flags ^ mirror, scratchBounds);
    }

    public final void draw(int f, int x, int y, int flags) {
        if (images == null || images.length == 0 || f < 0 || f * 6 >= frames.length) {
            return;
        }
        ImageHolder image = images[imageIndex < images.length ? imageIndex : images.length - 1];
        if (image == null) {
            return;
        }
        flags ^= mirror;
        int[] box = new int[4];
        bounds(f, x, y, flags, box);
        int i = f * 6;
        target.drawRegion(image, frames[i], frames[i + 1], frames[i + 2], frames[i + 3], TRANSFORMS[flags & 7], box[GameUtil.BOUND_MIN_X], box[GameUtil.BOUND_MIN_Y], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Like draw, but the frame's box is placed by a Graphics anchor at (x, y) instead of by its
     * offset.
     */
    public final void drawAnchored(int f, int x, int y, int flags, int anchor) {
        int[] box = new int[4];
        bounds(f, 0, 0, flags ^ mirror, box);
        int width = box[GameUtil.BOUND_MAX_X] - box[GameUtil.BOUND_MIN_X];
        int height = box[GameUtil.BOUND_MAX_Y] - box[GameUtil.BOUND_MIN_Y];
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        draw(f, x - box[GameUtil.BOUND_MIN_X], y - box[GameUtil.BOUND_MIN_Y], flags);
    }

    public final int getFrameCount(int anim) {
        if (anim < 0 || anim + 1 >= animStart.length || animStart[anim + 1] == animStart[anim]) {
            return 1;
        }
        return animStart[anim + 1] - animStart[anim] >> 1;
    }

    /**
     * Index of the step's entry in animSteps, or -1.
     */
    private int step(int anim, int step) {
        if (anim < 0 || anim + 1 >= animStart.length || step < 0) {
            return -1;
        }
        int i = animStart[anim] + step * 2;
        return i < animStart[anim + 1] ? i : -1;
    }

    public final int getFrameDuration(int anim, int step) {
        int i = step(anim, step);
        return i < 0 ? 0 : animSteps[i + 1];
    }

    /**
     * Frame shown by that step of anim, or -1.
     */
    public final int getStepFrame(int anim, int step) {
        int i = step(anim, step);
        return i < 0 ? -1 : animSteps[i];
    }

    public final void drawAnimFrame(int anim, int step, int x, int y, int flags) {
        draw(getStepFrame(anim, step), x, y, flags);
    }

    public final void drawAnim(int anim, int x, int y, int flags) {
        drawAnimFrame(anim, animStep, x, y, flags);
    }
}
