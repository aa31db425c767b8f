package net.norvalix.boulderdash;

public interface TileFlags {
  /**
   * Indexed by tile type; entries 4 and 6 are the non-solid ones.
   */
  public static final boolean[] solidFlags = new boolean[] {
    true, true, true, true, false, true, false, true
  };
}
