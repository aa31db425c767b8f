package net.norvalix.boulderdash;

/**
 * Screens run by BoulderDashMIDlet: start2 starts the screen's work and stop ends it.
 */
public interface Lifecycle {

    void start2();

    void stop();
}
