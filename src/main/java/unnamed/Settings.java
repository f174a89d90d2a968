package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * Every value is fixed in code and never queries the device, so callers get the same answers
 * everywhere.
 */
public final class Settings {

  public static final boolean isLowMemory() {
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

  public static final byte getTileSize() {
    return 6;
  }

  public static final byte getCellSize() {
    return 8;
  }

  public static final int getScreenWidth() {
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

  public static final int getKeyCodeForMask1() {
    return -1;
  }

  public static final int getKeyCodeForMask2() {
    return -2;
  }

  public static final int getKeyCodeForMask4() {
    return -3;
  }

  public static final int getKeyCodeForMask8() {
    return -4;
  }

  public static final int getKeyCodeForMask16() {
    return -5;
  }

  public static final int getKeyCodeForMask524288() {
    return -8;
  }

  public static final int getAltKeyCodeForMask1() {
    return -1;
  }

  public static final int getAltKeyCodeForMask2() {
    return -2;
  }

  public static final int getAltKeyCodeForMask4() {
    return -3;
  }

  public static final int getAltKeyCodeForMask8() {
    return -4;
  }

  public static final int getAltKeyCodeForMask16() {
    return -5;
  }

  public static final int getAltKeyCodeForMask32() {
    return -6;
  }

  public static final int getAltKeyCodeForMask64() {
    return -7;
  }

  public static final int getAltKeyCodeForMask524288() {
    return -8;
  }

  public static final SDKMIDlet getMidlet() {
    return SDKMIDlet.a;
  }

}
