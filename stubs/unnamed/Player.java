/*
 * Stand-in for the vendor sound and vibration singleton, which is outside code and not to be had
 * here. It holds only the members the game calls. This host has no media API, so no sound is
 * played: it keeps the state it is given. Vibration goes to Display.vibrate.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class Player {

    private static Player instance;

    public Game game;

    /** Track last started by play, or -1 when stopped. */
    private int track = -1;
    /** -1 loops forever, n plays n times. */
    private int loop = 1;
    private int volume = 100;
    private boolean enabled = true;

    public static Player getInstance() {
        if (instance == null) {
            instance = new Player();
        }
        return instance;
    }

    public void play(int track) {
        if (this.enabled) {
            this.track = track;
        }
    }

    public void setLoop(int count) {
        this.loop = count;
    }

    public void setVolume(int percent) {
        this.volume = percent;
    }

    public void stop() {
        this.track = -1;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (!enabled) {
            stop();
        }
    }

    public void vibrate(int ms) {
        Display.getDisplay(Settings.getMidlet()).vibrate(ms);
    }
}
