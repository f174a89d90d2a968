/*
 * Hosts the game on a full-screen MIDP GameCanvas, turning platform key callbacks into per-frame
 * key bit masks and painting each frame through the game. Key callbacks record events in a 16-slot
 * ring buffer and OR translated bits into frame accumulators. updateKeys, called once per frame,
 * folds those into held, pressed and released masks and hands queued presses to game.keyPressed.
 * renderFrame paints through the shared GraphicsWrapper, which only exists after initGame. Key
 * state and the instance are static and shared, so the constructor must run before resetKeys is
 * called.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {

    private GraphicsWrapper buffer;
    public Game game;
    private Graphics graphics;
    private static GameScreen instance = null;
    private boolean initialized = false;
    private static String logPrefix = null;

    /**
     * Masks use the bits from translateKey: up 1, down 2, left 4, right 8, fire 16, soft keys 32
     * and 64, digits 128 to 65536, then star, pound and clear. heldKeys, pressedKeys and
     * releasedKeysPrev are the per-frame results; the ThisFrame fields and repeatedKeys gather
     * callback bits until the next updateKeys.
     */
    private static int heldKeys;
    private static int pressedKeys;
    private static int releasedKeysPrev;
    private static int pressedThisFrame;
    private static int repeatedKeys;
    private static int releasedThisFrame;

    /**
     * Number of updateKeys calls still to run before key callbacks are accepted again; set by
     * resetKeys.
     */
    private static int ignoreKeyFrames;

    private static final int EVENT_PRESS = 1;
    private static final int EVENT_RELEASE = 2;
    private static final int KEY_BUFSIZ = 16;

    /**
     * Parallel ring buffer of queued events. Equal read and write indices mean empty, so at most
     * 15 events can wait at once.
     */
    private int[] keyTypes = new int[KEY_BUFSIZ];
    private int[] keyCodes = new int[KEY_BUFSIZ];

    private long[] keyTimes = new long[KEY_BUFSIZ];

    private int keyWriteIndex = 0;
    private int keyReadIndex = 0;

    public static final GameScreen getInstance() {
        return instance;
    }

    public final long getUptime() {
        return System.currentTimeMillis() - SDKMIDlet.a.d;
    }

    public final int getWidth() {
        return Settings.getScreenWidth();
    }

    public final int getHeight() {
        return Settings.getScreenHeight();
    }

    /**
     * Meant to run once per frame before the game reads isHeld, isPressed or isReleased. It drains
     * the whole queue in arrival order, and only press events reach game.keyPressed, with the
     * translated code and the uptime at which the key went down.
     */
    public final void updateKeys() {
        if (ignoreKeyFrames > 0) {
            ignoreKeyFrames--;
        }
        int prevHeld = heldKeys;
        heldKeys &= ~releasedThisFrame;
        heldKeys |= pressedThisFrame;
        pressedKeys = heldKeys & ~prevHeld;
        releasedKeysPrev = releasedThisFrame;
        // Keeps releases of keys that were also pressed this frame, so those releases apply on the
        // next call. A key tapped between two frames (bit 4096 in both masks) is held and pressed
        // this frame, also reported as released, and cleared from heldKeys on the next call.
        releasedThisFrame = releasedThisFrame & pressedThisFrame;
        pressedThisFrame = 0;
        repeatedKeys = 0;
        while (keyWriteIndex != keyReadIndex) {
            int eventType = keyTypes[keyReadIndex];
            // Event types 3 and 4 carry an already translated code
            int keyCode = keyTypes[keyReadIndex] != 3 && keyTypes[keyReadIndex] != 4 ?
                    translateKey(keyCodes[keyReadIndex]) :
                    keyCodes[keyReadIndex];
            long eventTime = keyTimes[keyReadIndex];
            if (Settings.isDebug()) {
                TextRenderer.log(logPrefix + "updateKeys::processing key event type: " + eventType, 1);
            }
            keyReadIndex++;
            if (keyReadIndex == KEY_BUFSIZ) {
                keyReadIndex = 0;
            }
            if (eventType == EVENT_PRESS) {
                game.keyPressed(keyCode, eventTime);
            }
        }
    }

    // Maps a native key code to the game's key bit mask
    private static int translateKey(int k) {
        // Configured codes are tried before the standard numeric fallbacks, so a configured code
        // equal to a digit takes that key's bit. Unknown codes give 0, which sets no bit but is
        // still queued and passed to the game.
        if (k == Settings.getKeyCode0()) return 128;
        if (k == Settings.getKeyCode1()) return 256;
        if (k == Settings.getKeyCode2()) return 512;
        if (k == Settings.getKeyCode3()) return 1024;
        if (k == Settings.getKeyCode4()) return 2048;
        if (k == Settings.getKeyCode5()) return 4096;
        if (k == Settings.getKeyCode6()) return 8192;
        if (k == Settings.getKeyCode7()) return 16384;
        if (k == Settings.getKeyCode8()) return 32768;
        if (k == Settings.getKeyCode9()) return 65536;
        if (k == Settings.getKeyCodeStar()) return 131072;
        if (k == Settings.getKeyCodePound()) return 262144;
        if (k == Settings.getKeyCodeFire()) return 16;
        if (k == Settings.getKeyCodeLeft()) return 4;
        if (k == Settings.getKeyCodeRight()) return 8;
        if (k == Settings.getKeyCodeUp()) return 1;
        if (k == Settings.getKeyCodeDown()) return 2;
        if (k == Settings.getKeyCodeClear()) return 524288;
        if (k == Settings.getAltKeyCodeUp()) return 1;
        if (k == Settings.getAltKeyCodeDown()) return 2;
        if (k == Settings.getAltKeyCodeLeft()) return 4;
        if (k == Settings.getAltKeyCodeRight()) return 8;
        if (k == Settings.getAltKeyCodeFire()) return 16;
        if (k == Settings.getAltKeyCodeLeftSoft()) return 32;
        if (k == Settings.getAltKeyCodeClear()) return 524288;
        if (k == Settings.getAltKeyCodeRightSoft()) return 64;
        // Standard MIDP digit codes '0' to '9' map to one bit each; 51 ('3') gives 128 << 3 =
        // 1024.
        if (k >= 48 && k <= 57) {
            return 128 << (k - 48);
        }
        if (k == 42) return 131072;
        if (k == 35) return 262144;
        return 0;
    }

    /**
     * key may combine several bits; the result is true if any of them is held.
     */
    public static final boolean isHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static final boolean isPressed(int key) {
        if ((pressedKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Reports the releases seen by the latest updateKeys.
     */
    public static final boolean isReleased(int key) {
        if ((releasedKeysPrev & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Clears every key mask, discards queued events by moving the write index onto the read index,
     * and then ignores callbacks for duration calls of updateKeys. It reads instance, so a
     * GameScreen must already exist.
     */
    public static final void resetKeys(int duration) {
        ignoreKeyFrames = duration;
        pressedKeys = heldKeys = releasedKeysPrev = pressedThisFrame = repeatedKeys = releasedThisFrame = 0;
        instance.keyWriteIndex = instance.keyReadIndex;
    }

    /**
     * Platform callback. Stores the native code for updateKeys to translate later and marks the
     * bit, so the next updateKeys counts the key as held and pressed.
     */
    public final void keyPressed(int keyCode) {
        if (ignoreKeyFrames > 0) {
            return;
        }
        pushKeyEvent(EVENT_PRESS, keyCode, System.currentTimeMillis() - SDKMIDlet.a.d);
        pressedThisFrame |= translateKey(keyCode);
    }

    public final void keyReleased(int keyCode) {
        if (ignoreKeyFrames > 0) {
            return;
        }
        releasedThisFrame |= translateKey(keyCode);
        pushKeyEvent(EVENT_RELEASE, keyCode, System.currentTimeMillis() - SDKMIDlet.a.d);
    }

    /**
     * Repeat bits only collect here; updateKeys clears them every frame.
     */
    public final void keyRepeated(int keyCode) {
        if (ignoreKeyFrames > 0) {
            return;
        }
        repeatedKeys |= translateKey(keyCode);
    }

    /**
     * When the write index catches up with the read index, the buffer is full, so the read index
     * advances and the oldest event is lost.
     */
    private void pushKeyEvent(int eventType, int keyCode, long timestamp) {
        if (Settings.isDebug()) {
            TextRenderer.log(logPrefix + "updateKeys::push(event=" + eventType + ", nativeCode=" + keyCode + " (translatedCode=" + translateKey(keyCode) + "), time=" + timestamp + ")", 1);
        }
        keyTypes[keyWriteIndex] = eventType;
        keyCodes[keyWriteIndex] = keyCode;
        keyTimes[keyWriteIndex] = timestamp;
        keyWriteIndex++;
        if (keyWriteIndex == KEY_BUFSIZ) {
            keyWriteIndex = 0;
        }
        if (keyWriteIndex == keyReadIndex) {
            if (Settings.isDebug()) {
                TextRenderer.log(logPrefix + "key buffer is dropping one key", 1);
            }
            keyReadIndex++;
            if (keyReadIndex == KEY_BUFSIZ) {
                keyReadIndex = 0;
            }
        }
    }

    private long paintStartTime = 0;

    /**
     * Skips painting until initGame has created the game and buffer, and while SDKMIDlet.a.c is
     * true.
     */
    public final void renderFrame() {
        if (game == null || buffer == null) {
            return;
        }
        if (!isShown()) {
            SDKMIDlet.a.b();
            SDKMIDlet.a.a();
        }
        if (SDKMIDlet.a.c) {
            return;
        }
        if (Settings.isDebug()) {
            paintStartTime = System.currentTimeMillis();
        }
        // Points the shared wrapper at this canvas's graphics and resets the clip to the full
        // screen each frame, so a clip set during the previous paint does not carry over.
        buffer.setGraphics(graphics);
        buffer.setClip(0, 0, getWidth(), getHeight());
        // An exception from the game's paint is swallowed, so one failed frame does not end
        // rendering. It is logged only in debug builds.
        try {
            game.paint(buffer);
        } catch (Exception e) {
            if (Settings.isDebug()) {
                TextRenderer.log(logPrefix + "paint/myPaint::Exception thrown by client app while drawing: " + e.getMessage(), 4);
            }
        }
        // In debug builds the paint time in milliseconds is added to SDKMIDlet.a.b.
        if (Settings.isDebug()) {
            SDKMIDlet.a.b += System.currentTimeMillis() - paintStartTime;
        }
    }

    /**
     * super(false) keeps the standard key callbacks enabled, which keyPressed, keyReleased and
     * keyRepeated rely on. The Graphics is fetched once and reused for every frame.
     */
    public GameScreen() {
        super(false);
        setFullScreenMode(true);
        graphics = getGraphics();
        instance = this;
    }

    /**
     * Only the first call builds and starts the game; renderFrame does nothing until this has run.
     */
    public final void initGame() {
        if (initialized) {
            return;
        }
        game = new Game(this);
        game.start();
        buffer = Sprite.getInstance();
        initialized = true;
    }

    /**
     * Stops playback through Player when the canvas leaves the screen.
     */
    public final void hideNotify() {
        Player.getInstance().stop();
        SDKMIDlet.a.b();
    }

    public final void showNotify() {
        SDKMIDlet.a.a();
    }

    static {
        // logPrefix stays null otherwise. It is only read inside debug logging branches.
        if (Settings.isDebug()) {
            logPrefix = "SDKCanvas::";
        }
    }
}
