package net.norvalix.boulderdash;

/**
 * One menu entry: index identifies it and enabled controls whether it can be chosen.
 */
final class MenuItem {

    public int index;
    public String label;
    public boolean enabled;
    private final BoulderDashCanvas owner;

    public MenuItem(BoulderDashCanvas owner, int index, String text) {
        this.owner = owner;
        this.index = index;
        this.label = text;
        this.enabled = true;
    }

    /**
     * Same as the three-argument form, but sets enabled from active instead of true.
     */
    public MenuItem(BoulderDashCanvas owner, int index, String text, boolean active) {
        this.owner = owner;
        this.index = index;
        this.label = text;
        this.enabled = active;
    }
}
