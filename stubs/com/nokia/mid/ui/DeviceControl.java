/*
 * Stand-in for the phone maker's UI API (com.nokia.mid.ui), which no registry serves. Lights and
 * the vibra motor are a device's: this plain stand-in only records the last request.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;
    public static long vibraMillis;
    public static int vibraCount;

    public static void setLights(int light, int level) {
        lightLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        vibraMillis = duration;
        vibraCount++;
    }
}
