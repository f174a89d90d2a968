package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

import com.ea.sdk.SDKMIDlet;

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
            waitFor(() -> Game.state == 4 && Game.loadingStage == 5 || Game.state >= 5);
            press(FIRE);
            waitFor(() -> Game.state == 5);
            press(sound ? LEFT_SOFT : RIGHT_SOFT);
            press(FIRE);
        }
        waitFor(() -> Game.state == 6);
    }

    /**
     * New game from the main menu: once a game has started it asks first, showing the question, and
     * its confirm soft key goes to the dialog's own view.
     */
    static void newGame() {
        for (int i = 0; i < 10 && !GameMenu.dialog.visible && GameMenu.screen != 15; i++) {
            press(FIRE);
        }
        waitFor(() -> GameMenu.dialog.visible || GameMenu.screen == 15);
        if (GameMenu.dialog.visible) {
            // the question, handed in as the title (line 2 of /xjoy.txt), is the panel's text
            try {
                Field panel = Dialog.class.getDeclaredField("panel");
                panel.setAccessible(true);
                org.junit.Assert.assertEquals(GameMenu.appTitle, String.join("", ((TextPanel) panel.get(GameMenu.dialog)).lines));
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
            ((GameCanvas2) Display.getDisplay(SDKMIDlet.a).getCurrent()).keyPressed(LEFT_SOFT);
        }
        waitFor(() -> GameMenu.screen == 15 && !GameMenu.dialog.visible);
    }

    /** Presses the key until the condition holds (menus ignore keys while they slide in). */
    static void pressUntil(int key, BooleanSupplier condition) {
        for (int i = 0; i < 10 && !condition.getAsBoolean(); i++) {
            press(key);
        }
        waitFor(condition);
    }

    /** From the briefing: start, then wait through the loading steps for play. */
    static void startFromBriefing() {
        org.junit.Assert.assertEquals(8, GameMenu.screen);
        pressUntil(LEFT_SOFT, () -> Game.state == 10 || Game.state == 7);
        waitFor(() -> Game.state == 7 && BattleScreen.state == 1);
        sleep(1000);
    }

    /** From play: the pause menu's restart, then wait through the loading steps for play again. */
    static void restartMission() {
        pressUntil(RIGHT_SOFT, () -> Game.state == 8 && GameMenu.screen == 3);
        pressUntil(DOWN, () -> GameMenu.selection == 4);
        press(FIRE);
        org.junit.Assert.assertEquals(21, GameMenu.screen);
        pressUntil(LEFT_SOFT, () -> Game.state == 10 || Game.state == 7);
        waitFor(() -> Game.state == 7 && BattleScreen.state == 1);
        sleep(1000);
    }

    /** Main menu, New game (confirming its question), first campaign, first mission, briefing, play. */
    static void playFirstMission() {
        waitFor(() -> GameMenu.screen == 0);
        newGame();
        pressUntil(FIRE, () -> GameMenu.screen == 6);
        pressUntil(FIRE, () -> GameMenu.screen == 8);
        startFromBriefing();
        org.junit.Assert.assertEquals(0, Board.selectedIndex);
    }

    /** The first living unit of the team and of the type (-1 for any), or null. */
    static Unit unitOf(int team, int type) {
        for (int idx = 0; idx < 64; idx++) {
            Unit u;
            if (Board.entityActive[idx] == 1 && (u = (Unit) Board.entities[idx]).team == team && u.health > 0 && (type < 0 || u.type == type)) {
                return u;
            }
        }
        return null;
    }

    /** The first building of the team and of the type, or null. */
    static Building buildingOf(int team, int type) {
        for (int idx = 64; idx < 160; idx++) {
            if (Board.entityActive[idx] == 1 && ((Building) Board.entities[idx]).team == team && ((Building) Board.entities[idx]).type == type) {
                return (Building) Board.entities[idx];
            }
        }
        return null;
    }

    /** The first object (slots 160-415: neither unit nor building) that matches, or null. */
    static GameEntity objectOf(Predicate<GameEntity> match) {
        for (int idx = 160; idx < 416; idx++) {
            if (Board.entityActive[idx] == 1 && match.test(Board.entities[idx])) {
                return Board.entities[idx];
            }
        }
        return null;
    }

    /** Moves the cursor to (x, y) and presses select: an order for the selection there. */
    static void clickAt(int x, int y) {
        SelectionController.cursorX = x;
        SelectionController.cursorY = y;
        sleep(300);
        press(FIRE);
    }

    /**
     * Selects the unit alone with a press on it, waits past the double-press time, then gives it the
     * order a press at (x, y) means.
     */
    static void orderAlone(Unit unit, int x, int y) {
        clickAt(unit.posX, unit.posY);
        org.junit.Assert.assertTrue(unit.isSelected);
        sleep(600);
        clickAt(x, y);
    }

    /**
     * Holds select over the unit: the growing box selects the units around it. Then waits past the
     * double-press time, so the next press gives an order.
     */
    static void selectAround(Unit unit) {
        SelectionController.cursorX = unit.posX;
        SelectionController.cursorY = unit.posY;
        hold(FIRE, 1500);
        org.junit.Assert.assertTrue(SelectionController.hasSelection);
        sleep(600);
    }

    /** Reads the save record back as a fresh start does: loadGame with the read position at 0. */
    static void reloadSave() throws Exception {
        Field pos = Game.class.getDeclaredField("saveBufferPos");
        pos.setAccessible(true);
        pos.setInt(null, 0);
        Game.loadGame();
    }

    /** Holds the game loop and waits out the frame in progress; SDKMIDlet.a.c = false lets it run again. */
    static void holdLoop() {
        SDKMIDlet.a.c = true;
        sleep(300);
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

    /** From now on, also copies what the game prints into the returned buffer (its debug lines name what it draws). */
    static ByteArrayOutputStream tee() {
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        PrintStream out = System.out;
        try {
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    seen.write(b);
                    out.write(b);
                }
            }, true, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return seen;
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in state " + Game.state + ", loading stage " + Game.loadingStage + ", screen " + GameMenu.screen);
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
