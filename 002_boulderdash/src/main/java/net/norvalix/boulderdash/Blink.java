package net.norvalix.boulderdash;

public interface Blink {
  /**
   * Blink pattern, indexed by a frame counter: a blinking text or cursor is hidden on entries 4
   * and 6.
   */
  public static final boolean[] on = new boolean[] {
    true, true, true, true, false, true, false, true
  };
}
