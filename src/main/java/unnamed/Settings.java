/*
 * Returns fixed configuration values through static getters: display size and mode, feature
 * switches, tile and cell sizes, volume, the host's key codes, and a static field of SDKMIDlet.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class Settings {

  public static final boolean isDebug() {
    // Every getter returns a constant, so any branch a caller makes on these values always goes
    // the same way.
    return false;
  }

  public static final int getPlatformId() {
    return 0;
  }

  public static final boolean isSoundEnabled() {
    return false;
  }

  public static final boolean isTouchEnabled() {
    return true;
  }

  public static final boolean isFullScreen() {
    return false;
  }

  public static final boolean isColorDisplay() {
    return true;
  }

  public static final int getScreenCount() {
    return 14;
  }

  /**
   * Equals the literal 6 that PathFinder.initSearch divides request coordinates by.
   */
  public static final byte getTileSize() {
    return 6;
  }

  public static final byte getCellSize() {
    return 8;
  }

  public static final int getScreenWidth() {
    // 320 by 240, a landscape screen.
    return 320;
  }

  public static final int getScreenHeight() {
    return 240;
  }

  /**
   * At 100 the callers never change the player's volume.
   */
  public static final int getVolume() {
    return 100;
  }

  /**
   * Native key codes of the host (MicroEmulator's default device): digits and star/pound are their
   * characters, the direction keys -1 to -4, select -5, the soft keys -6 and -7, clear -8. The
   * alternative codes repeat the primary ones, as the device has no second key for a mask.
   */
  public static final int getKeyCode0() {
    return 48;
  }

  public static final int getKeyCode1() {
    return 49;
  }

  public static final int getKeyCode2() {
    return 50;
  }

  public static final int getKeyCode3() {
    return 51;
  }

  public static final int getKeyCode4() {
    return 52;
  }

  public static final int getKeyCode5() {
    return 53;
  }

  public static final int getKeyCode6() {
    return 54;
  }

  public static final int getKeyCode7() {
    return 55;
  }

  public static final int getKeyCode8() {
    return 56;
  }

  public static final int getKeyCode9() {
    return 57;
  }

  public static final int getKeyCodeStar() {
    return 42;
  }

  public static final int getKeyCodePound() {
    return 35;
  }

  public static final int getKeyCodeUp() {
    return -1;
  }

  public static final int getKeyCodeDown() {
    return -2;
  }

  public static final int getKeyCodeLeft() {
    return -3;
  }

  public static final int getKeyCodeRight() {
    return -4;
  }

  public static final int getKeyCodeFire() {
    return -5;
  }

  public static final int getKeyCodeClear() {
    return -8;
  }

  public static final int getAltKeyCodeUp() {
    return -1;
  }

  public static final int getAltKeyCodeDown() {
    return -2;
  }

  public static final int getAltKeyCodeLeft() {
    return -3;
  }

  public static final int getAltKeyCodeRight() {
    return -4;
  }

  public static final int getAltKeyCodeFire() {
    return -5;
  }

  /**
   * The soft keys appear only as alternative getters; there is no primary getter for them.
   */
  public static final int getAltKeyCodeLeftSoft() {
    return -6;
  }

  public static final int getAltKeyCodeRightSoft() {
    return -7;
  }

  public static final int getAltKeyCodeClear() {
    return -8;
  }

  public static final SDKMIDlet getMidlet() {
    // Reads the static field at each call rather than keeping a copy.
    return SDKMIDlet.a;
  }

}
