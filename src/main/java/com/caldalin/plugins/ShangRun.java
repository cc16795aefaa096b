package com.caldalin.plugins;

import android.os.Build;

/**
 * ShangRun terminal: detected by its Build manufacturer.
 */
public class ShangRun {
    public static String DeviceNo = "";

    public static boolean isShangRun() {
        return "SHANGRUN".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static void initDevice() {
        DeviceNo = Landicorp.getMSN();
    }
}
