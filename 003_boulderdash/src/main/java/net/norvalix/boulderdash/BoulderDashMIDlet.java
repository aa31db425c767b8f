package net.norvalix.boulderdash;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Runs the menu and the game in turn. Each canvas calls advanceState at the end of its run, on its
 * own thread, and the next screen starts from there.
 */
public final class BoulderDashMIDlet extends MIDlet implements Runnable {

    private Lifecycle screen;
    private BoulderDashCanvas menu;
    private BoulderDashCanvas2 game;
    private boolean started;
    private boolean running;
    /**
     * When true, the next menu gets no score from the game before it (bonus, secret or saved
     * games).
     */
    public static boolean discardScore = true;

    public void startApp() {
        // A resumed MIDlet keeps the screen it has.
        if (!started) {
            started = true;
            running = true;
            new Thread(this).start();
        }
    }

    public void pauseApp() {
        // Only a cave is stopped: it saves itself, and the menu that follows offers Continue.
        if (screen == game && null != game) {
            discardScore = true;
            game.stop();
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException();
        }
        running = false;
        if (null != screen) {
            screen.stop();
        }
    }

    public void quit() {
        running = false;
        try {
            destroyApp(true);
        } catch (MIDletStateChangeException mex) {
        }
        notifyDestroyed();
    }

    /**
     * Menu first, then the game (or quit) that the menu chose, then the menu again.
     */
    public void advanceState() {
        if (!running) {
            return;
        }
        if (null == menu) {
            screen = null;
            int carryOverScore = -1;
            if (!discardScore) {
                carryOverScore = game.getScore();
            }
            game = null;
            Renderer.unloadImages();
            menu = new BoulderDashCanvas();
            BoulderDashCanvas.pendingScore = carryOverScore;
            menu.init(this);
            Display.getDisplay(this).setCurrent(menu);
            // The menu draws before it is first painted: wait for a paint to set the graphics.
            while (null == Renderer.graphics) {
                menu.repaint();
                menu.serviceRepaints();
                Thread.yield();
            }
            screen = menu;
            menu.startThread();
        } else {
            int state = menu.getState();
            screen = null;
            menu = null;
            // Low byte: 0 new cave, 1 continue the save, anything else quits. Bits 8-15 hold the
            // cave and bit 16 marks a bonus cave.
            boolean newGame = 0 == (state & 0xff);
            boolean resumeSaved = 1 == (state & 0xff);
            if (!newGame && !resumeSaved) {
                quit();
                return;
            }
            Renderer.loadTileImages();
            int level = (state >> 8) & 0xff;
            boolean bonus = ((state >> 16) & 1) != 0;
            discardScore = bonus | level > 16;
            game = new BoulderDashCanvas2();
            // startGame sets the game current itself.
            game.startGame(this, Display.getDisplay(this), level, bonus, resumeSaved);
            screen = game;
            game.startThread();
        }
    }

    public void run() {
        Renderer.loadImages();
        advanceState();
    }
}
