package net.norvalix.boulderdash;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Drives the app as a loop of screens: intro, then menu and game in turn, each screen waking the
 * loop through lock when it is done.
 */
public final class BoulderDashMIDlet extends MIDlet implements Runnable {

  private Screen currentScreen;
  private BoulderDashCanvas menu;
  private GameCanvas gameCanvas;
  
  private int state = -1;
  public static boolean discardScore = true;

  private boolean running;
  
  public static final Object lock = new Object();
  
  private MainCanvas canvas = new MainCanvas();
  
  public void startApp() {
    Display.getDisplay(this).setCurrent(canvas);
    // A resumed MIDlet keeps the loop and the screen it has.
    if (!running) {
      running = true;
      (new Thread(this)).start();
    }
  }
  
  public void pauseApp() {
    // Only a cave is stopped: it saves itself, and the menu that follows offers Continue with no
    // name entry.
    if (null != currentScreen && currentScreen == gameCanvas) {
      discardScore = true;
      currentScreen.pause();
    }
  }
  
  public void destroyApp(boolean unconditional)
    throws MIDletStateChangeException {
    if (!unconditional)
      throw new MIDletStateChangeException();
    
    // The run loop ends after the screen it waits on, so no screen follows a destroyed MIDlet.
    running = false;
    if (null != currentScreen)
      currentScreen.pause();
  }
  
  public void quit() {
    running = false;
    try {
      destroyApp(true);
    }
    catch (MIDletStateChangeException e) {
    }
    notifyDestroyed();
  }
  
  private void advance() {
    state++;
    // After the intro (state 0) the cycle is menu (1) and game (2), so state 3 wraps back to 1 and
    // the intro runs only once.
    if (state > 2) {
      state = 1;
    }
    
    switch (state) {
    case 0:
      Renderer.loadImages();
      IntroCanvas intro = new IntroCanvas(canvas);
      intro.attach(this);
      currentScreen = intro;
      break;
      
    case 1:
      currentScreen = null;
      Renderer.releaseImages();
      
      int lastScore = -1;

      // gameCanvas exists only after a game has run; on the first menu the score passed on stays
      // -1.
      if (!discardScore) {
        lastScore = gameCanvas.getScore();
      }

      gameCanvas = null;      
      menu = new BoulderDashCanvas(canvas);
      BoulderDashCanvas.pendingScore = lastScore;
      menu.initGame(this);
      currentScreen = menu;
      break;
      
    case 2:
      int menuState = menu.getState();
      
      currentScreen = null;      
      // The low byte of the menu state picks the action: 0 starts a new game, 1 resumes the saved
      // game, any other value quits.
      boolean newGame = 0 == (menuState & 0xFF);
      boolean resumeSaved = 1 == (menuState & 0xFF);
      menu = null;

      if (!newGame && !resumeSaved) {
        quit();
        return;
      }
      
      Renderer.loadGameImages();

      // Bits 8 to 15 hold the level and bit 16 the bonus flag, e.g. 0x10305 gives bonus level 3.
      int level = (menuState >> 8) & 0xFF;
      boolean bonus = ((menuState >> 16) & 1) != 0;
      discardScore = bonus | level > 16;      
      gameCanvas = new GameCanvas(canvas);
      gameCanvas.startGame(this, Display.getDisplay(this), level, bonus, resumeSaved);
      currentScreen = gameCanvas;
      break;
    }
    
    // MainCanvas routes paint and key events to this screen, so it must be set before the screen
    // starts its thread.
    canvas.screen = currentScreen;
    currentScreen.startThread();
  }  

  public void run() {
    running = true;
    while (running) {
      advance();
      synchronized(lock){
        try{
          // Waits until the current screen calls notifyAll on lock, then advances to the next
          // screen.
          lock.wait();
        } catch(InterruptedException ioe) {
        }
      }
    }
  }
}
