package net.norvalix.boulderdash;

/**
 * Screens run by BoulderDashMIDlet: startThread starts the screen's work and stop ends it.
 */
public interface Lifecycle {

    void startThread();

    void stop();
}
