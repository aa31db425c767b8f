/*
 * Single full-screen canvas that hands each paint, key and visibility event to the Screen in its
 * screen field, dropping the event when none is set.
 */
package net.norvalix.boulderdash;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class MainCanvas extends FullCanvas {
  /**
   * Set by the MIDlet and by IntroCanvas.attach; starts null.
   */
  public Screen screen = null;
  
  public void paint(Graphics g)
  {
    if (screen == null)
      return;
    screen.render(g);
  }
  
  public void keyPressed(int keyCode)
  {
    if (screen == null)
      return;
    
    screen.onKeyPressed(keyCode);
  }
  
  public void keyRepeated(int keyCode)
  {
    if (screen == null)
      return;
    
    screen.onKeyRepeated(keyCode);
  }
  
  public void keyReleased(int keyCode)
  {
    if (screen == null)
      return;
    
    screen.onKeyReleased(keyCode);
  }
  
  public void hideNotify()
  {
    if (screen == null)
      return;
    
    screen.onHide();
  }
  
  public void showNotify()
  {
    if (screen == null)
      return;

    screen.onShow();
  }

}
