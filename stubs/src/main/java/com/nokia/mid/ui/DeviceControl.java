/*
 * Stand-in for the Nokia UI API's DeviceControl, which no registry serves. The phone's
 * backlight and vibrator are devices the host does not have: the last request is kept, nothing
 * lights or shakes.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    static int lights = -1;
    static int vibra = -1;

    private DeviceControl() {
    }

    public static void setLights(int num, int level) {
        lights = level;
    }

    public static void startVibra(int freq, long duration) {
        vibra = freq;
    }
}
