package net.norvalix.boulderdash;

/**
 * One menu entry: index identifies it and enabled controls whether it can be chosen.
 */
final class MenuItem {

    public int index;
    public String label;
    public boolean enabled;

    public MenuItem(int index, String text) {
        this.index = index;
        this.label = text;
        this.enabled = true;
    }

    /**
     * Same as the two-argument form, but sets enabled from active instead of true.
     */
    public MenuItem(int index, String text, boolean active) {
        this.index = index;
        this.label = text;
        this.enabled = active;
    }
}
