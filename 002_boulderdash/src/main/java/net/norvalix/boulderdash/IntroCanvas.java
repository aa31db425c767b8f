/*
 * Runs an intro sequence on its own thread: it waits until Renderer has a back buffer, reveals a
 * logo image band by band in three steps, then shows thirteen text lines, and finally notifies
 * every waiter on BoulderDashMIDlet.lock so the MIDlet loop moves on. attach must come before
 * startThread, since it supplies the MIDlet and the strings and clears loading. Key events reach
 * this class through MainCanvas and only toggle keyHeld, which both shortens each wait and makes
 * the thread pause until the key is released.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows the logo in three panels, then credits; any held key cuts each wait short, and at
 * the end the MIDlet loop is notified.
 */
public final class IntroCanvas extends FullCanvas implements Runnable, Screen {

  private Image logo = null;

  private boolean active;
  
  private int logoWidth;

  /**
   * Written on the event thread and polled by the intro thread, hence volatile.
   */
  private volatile boolean keyHeld = false;
  
  /**
   * True until attach runs; paint skips the logo meanwhile.
   */
  private boolean loading = true;
  /**
   * While set, paint draws neither background nor logo and only flushes, so the credits already
   * drawn into the back buffer are what reaches the screen.
   */
  private boolean creditsShowing = false;
  private boolean blank = false;
  
  /**
   * Height of the current logo band and the logo row it starts at; panelTop grows by each band
   * once that band has been painted.
   */
  private int panelHeight;
  private int panelTop;

  private LanguageStrings texts = null;
  
  /**
   * Keeps paint and showCredits from drawing into the shared Renderer back buffer at the same
   * time.
   */
  private Object paintLock = new Object();
  
  private MainCanvas canvas;
  private MIDlet midlet;
  private Display display;
  
  public IntroCanvas(MainCanvas canvas) {
    super();
    this.canvas = canvas;
  }
  
  public void render(Graphics g) {
    paint(g);
  }
  
  private void requestRepaint() {
    canvas.repaint();
  }
  
  private void flushRepaints() {
    canvas.serviceRepaints();
  }
  
  public void onHide() {
  }
  
  public void onShow() {
  }
  
  public void attach(MIDlet midlet) {
    this.midlet = midlet;
    display = Display.getDisplay(midlet);
    // From here on MainCanvas sends paints and keys to this screen.
    canvas.screen = this;
    texts = LanguageStrings.getInstance();
    loading = false;
  }
  
  public void startThread() {
    (new Thread(this)).start();
  }
  
  public void pause() {
    active = false;
  }
  
  public void run() {
    // paint draws through Renderer, which uses this Graphics, so nothing is painted until it is
    // set.
    while (null == Renderer.graphics) {
      refresh();
      Thread.yield();
    }
    
    active = true;
    
    try {
      logo = Image.createImage("/images/ic_fss.png");
      logoWidth = logo.getWidth();
      
      panelHeight = 0;
      panelTop = 0;
      
      // Bands of 60 and 62 rows: the first shows logo rows 0 to 59, the second rows 60 to 121,
      // leaving panelTop at 122.
      showPanel(60);
      waitMs(1500);
      waitForKeyRelease();
      
      showPanel(62);
      waitMs(1500);
      waitForKeyRelease();
      
      // The last panel is what remains of the logo height, so panelTop ends equal to it.
      showPanel(logo.getHeight() - panelTop);
      waitMs(1500);
      waitForKeyRelease();
      
      showCredits();  
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    
    logo = null;
    // lock is static; reading it through the cast instance gives the same object.
    Object lock = ((BoulderDashMIDlet)midlet).lock;
    synchronized (lock) {
      lock.notifyAll();
    }
  }
  
  /**
   * refresh paints synchronously, so the band is drawn with the old panelTop before it advances.
   */
  private void showPanel(int height) {
    panelHeight = height;
    refresh();
    panelTop += panelHeight;
  }
  
  /**
   * Sleeps in 100 ms steps and stops early once a key is held, e.g. 1500 ms is at most fifteen
   * sleeps.
   */
  private void waitMs(long ms) {
    while (ms > 0L && !keyHeld) {
      try {
        ms -= 100L;
        Thread.sleep(100L);
      }
      catch (InterruptedException e) {
      }
    }
  }
  
  /**
   * Spins with yield so one press skips only one wait; otherwise the still-held key would end the
   * next wait at once.
   */
  private void waitForKeyRelease() {
    while (keyHeld) {
      Thread.yield();
    }
  }
  
  /**
   * serviceRepaints blocks until the paint queued by repaint has run.
   */
  public void refresh() {
    requestRepaint();
    flushRepaints();
  }

  /**
   * Draws into the Renderer back buffer and lets flush copy it onto g.
   */
  public void paint(Graphics g) {
    synchronized (paintLock) {
      Renderer.setTarget(g);
      
      if (!creditsShowing && !blank) {
        Renderer.setColor(0xf0f0f0);
        Renderer.setClip(0, 0, 176, 208);
        Renderer.fillRect(0, 0, 176, 208);
      }
      
      if (!loading && !creditsShowing && null != logo) {//draw logo
        // The clip is a band panelHeight pixels high centred on the screen middle (y 104), showing
        // the logo slice starting at panelTop.
        Renderer.setClip(0, 104 - panelHeight/2, 176, panelHeight);
        // The image top sits panelTop rows above the band, e.g. band 62 at panelTop 60 gives clip
        // y 73 and image y 13, so logo rows 60 to 121 fall inside.
        Renderer.drawImage(logo, 88, (104 - panelHeight/2) - panelTop, Graphics.HCENTER | Graphics.TOP);
      }
      
      Renderer.flush();
    }
  }
  
  public void onKeyPressed(int keyCode) {
    keyHeld = true;
  }
  
  public void onKeyRepeated(int keyCode) {
  }
  
  public void onKeyReleased(int keyCode) {
    keyHeld = false;
  }
  
  /**
   * Renders all lines into a black offscreen image, copies it centred into the back buffer, then
   * shows it for up to 4 s.
   */
  private void showCredits() {
    Image offscreen;
    Graphics graphics;
    creditsShowing = true;
    try {
      final String[] lines = new String[] {
        texts.getString(125),
        texts.getString(126),
        texts.getString(127),
        texts.getString(128),
        texts.getString(129),
        texts.getString(130),
        texts.getString(131),
        texts.getString(132),
        texts.getString(133),
        texts.getString(134),
        texts.getString(135),
        texts.getString(136),
        texts.getString(137),
      };
     
      // Seven pixels per line: thirteen lines give an image 91 pixels high.
      offscreen = Image.createImage(176, lines.length * 7);
      graphics = offscreen.getGraphics();
      graphics.setColor(0x000000);
      graphics.setClip(0, 0, offscreen.getWidth(), offscreen.getHeight());
      graphics.fillRect(0, 0, offscreen.getWidth(), offscreen.getHeight());
      
      int y = 0;
      for (int i = 0; i < lines.length; i++) {
        String line = lines[i];
        // A null line is skipped but still takes its row.
        if (null != line)
          Renderer.drawTextBlockAt(graphics, line, 0, true, y);
        
        y += 7;
      }
      
      // Draws straight into the back buffer; creditsShowing makes the following paint only flush
      // it.
      synchronized (paintLock) {
        Renderer.setColor(0x000000);
        Renderer.setClip(0, 0, 176, 208);
        Renderer.fillRect(0, 0, 176, 208);
        Renderer.setClip(0, 0, 176, 207);
        Renderer.drawImage(offscreen, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
      }
      
      refresh();
      waitMs(4000L);
      waitForKeyRelease();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    graphics = null;
    offscreen = null;
    keyHeld = false;
    creditsShowing = false;
  }
}
