/*
 * Lets MainCanvas forward events to a screen, and the MIDlet start and pause it.
 */
package net.norvalix.boulderdash;

import javax.microedition.lcdui.Graphics;

public interface Screen {
  void startThread();
  void pause();
  void render(Graphics g);
  void onKeyPressed(int keyCode);
  void onKeyRepeated(int keyCode);
  void onKeyReleased(int keyCode);
  void onHide();
  void onShow();
}
