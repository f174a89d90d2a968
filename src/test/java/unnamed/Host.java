package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, as the README's start does,
 * and drives it with key presses as a user would.
 */
final class Host {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, CLEAR = -8;

    /** The JAD the host reads the application properties from; a test may point it elsewhere before the start. */
    static String jad = "src/main/jad/game.jad";

    private static boolean started;

    /**
     * Starts the MIDlet and waits for the main menu, answering the sound question with the left or right soft key.
     * Later calls only wait for the menus.
     */
    static synchronized void startToMenu(boolean sound) {
        if (!started) {
            started = true;
            Thread host = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                    "--propertiesjad", jad, "unnamed.GameMIDlet"}));
            host.setDaemon(true);
            host.start();
            waitFor(() -> Game.state == 4 && Game.level == 5 || Game.state >= 5);
            press(FIRE);
            waitFor(() -> Game.state == 5);
            press(sound ? LEFT_SOFT : RIGHT_SOFT);
            press(FIRE);
        }
        waitFor(() -> Game.state == 6);
    }

    /** Holds a key for the given time, for keys read while held. */
    static void hold(int keyCode, long ms) {
        GameScreen.getInstance().keyPressed(keyCode);
        sleep(ms);
        GameScreen.getInstance().keyReleased(keyCode);
        sleep(220);
    }

    /** Presses and releases a key, holding it for three frames. */
    static void press(int keyCode) {
        GameScreen.getInstance().keyPressed(keyCode);
        sleep(220);
        GameScreen.getInstance().keyReleased(keyCode);
        sleep(220);
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + Game.state + ", level " + Game.level + ", screen " + GameMenu.screen);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
