package net.norvalix.boulderdash;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Drives the screen sequence on its own thread: each pass advances one screen, then waits on lock
 * until that screen notifies it.
 */
public final class BoulderDashMIDlet extends MIDlet implements Runnable {

    private Lifecycle screen;
    private BoulderDashCanvas menu;
    private BoulderDashCanvas2 playCanvas;
    /**
     * Starts at -1 so the first advance lands on stage 0, the splash screen.
     */
    private int stage = -1;
    /**
     * When true, the next menu gets no score from the game before it (bonus, secret or saved
     * games).
     */
    public static boolean discardScore = true;
    private boolean running;
    /**
     * Screens call notifyAll on this to hand control back to run, which then advances to the next
     * stage.
     */
    public static final Object lock = new Object();

    public void startApp() {
        // A resumed MIDlet keeps the loop and the screen it has.
        if (!running) {
            running = true;
            Thread thread = new Thread(this);
            thread.start();
        }
    }

    public void pauseApp() {
        // Only a cave is stopped; a splash or menu stays as it is.
        if (null != screen && screen == playCanvas) {
            screen.stop();
        }
    }

    public void destroyApp(boolean unconditional)
            throws MIDletStateChangeException {
        if (!unconditional) {
            throw new MIDletStateChangeException();
        }
        // The run loop ends after the screen it waits on, so no screen follows a destroyed MIDlet.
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

    private void advanceScreen() {
        stage++;
        // Stage 0 (splash) runs once; after it the sequence cycles between 1 and 2.
        if (stage > 2) {
            stage = 1;
        }
        switch (stage) {
            case 0:
                Painter.loadImages();
                SplashCanvas splashCanvas = new SplashCanvas();
                splashCanvas.init(this);
                screen = splashCanvas;
                break;
            case 1:
                screen = null;
                Painter.unloadImages();
                int carryOverScore = -1;
                if (!discardScore) {
                    // Only safe after a stage 2 pass has built playCanvas; -1 means no score is
                    // carried.
                    carryOverScore = playCanvas.getScore();
                }
                playCanvas = null;
                menu = new BoulderDashCanvas();
                BoulderDashCanvas.pendingScore = carryOverScore;
                menu.initialize(this);
                screen = menu;
                break;
            case 2:
                int state = menu.getState();
                screen = null;
                // Low byte of the menu's result: 0 starts a new game, 1 resumes the saved game, and
                // any other value quits the application.
                boolean newGame = 0 == (state & 0xff);
                boolean resumeSaved = 1 == (state & 0xff);
                menu = null;
                if (newGame || resumeSaved) {
                    Painter.loadTileImages();
                    int level = (state >> 8) & 0xff;
                    boolean bonus = ((state >> 16) & 1) != 0;
                    // Bit 16 marks a bonus; with it, or with a level value above 16 (the secret
                    // cave), no score carries over.
                    discardScore = bonus | level > 16;
                    playCanvas = new BoulderDashCanvas2();
                    playCanvas.start(this, Display.getDisplay(this),
                            level, bonus, resumeSaved);
                    screen = playCanvas;
                } else {
                    quit();
                    return;
                }
                break;
            default:
                break;
        }
        // Screen is non-null here because the quit branch returns before reaching this.
        Display.getDisplay(this).setCurrent((Canvas) screen);
        screen.startThread();
    }

    public void run() {
        running = true;
        while (running) {
            advanceScreen();
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException iex) {
                }
            }
        }
    }
}
