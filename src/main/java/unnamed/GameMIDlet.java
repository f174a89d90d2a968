package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

/**
 * The start: shows the canvas, creates the game and runs the frame loop at 14 ticks per second.
 * Pause, resume and destroy are handed to the game.
 */
public final class GameMIDlet extends SDKMIDlet implements Runnable {

    private GameScreen screen;
    private volatile boolean running;

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen();
            Display.getDisplay(this).setCurrent(screen);
            screen.initGame();
            running = true;
            new Thread(this).start();
        } else {
            a();
        }
    }

    protected void pauseApp() {
        b();
    }

    protected void destroyApp(boolean unconditional) {
        if (running && screen.game != null) {
            screen.game.saveState();
        }
        running = false;
    }

    public void a() {
        if (c) {
            c = false;
            if (screen != null && screen.game != null) {
                screen.game.resume();
            }
        }
    }

    public void b() {
        if (!c) {
            c = true;
            if (screen != null && screen.game != null) {
                screen.game.pause();
            }
        }
    }

    /**
     * One frame: keys, then the game tick with the absolute time Game compares against
     * System.currentTimeMillis(), then paint and flush.
     */
    public void run() {
        while (running) {
            long now = System.currentTimeMillis();
            screen.updateKeys();
            if (!c) {
                screen.game.update(now);
            }
            screen.renderFrame();
            screen.flushGraphics();
            long wait = 71 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }
}
