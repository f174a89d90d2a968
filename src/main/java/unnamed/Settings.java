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

  public static final SDKMIDlet getMidlet() {
    return SDKMIDlet.a;
  }

}
