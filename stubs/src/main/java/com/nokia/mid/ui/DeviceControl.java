// Stands in for the phone's Nokia UI API backlight control (com.nokia.mid.ui.DeviceControl):
// the emulated phone has no backlight, so nothing changes.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int num, int level) {
        if (level < 0 || level > 100)
            throw new IllegalArgumentException("level " + level);
    }
}
