package net.norvalix.boulderdash;

public interface TileFlags {

    /**
     * Indexed by tile type; entries 4 and 6 are the only ones not passable.
     */
    boolean[] passable = new boolean[]{
        true,
        true,
        true,
        true,
        false,
        true,
        false,
        true,
    };
}
