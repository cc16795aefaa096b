package com.caldalin.plugins;

import android.os.Build;

/**
 * WangPos terminal: detected by its Build model (WPOS-...).
 */
public class WangPos {
    public static String DeviceNo = "";

    public static boolean isWangPos() {
        return Build.MODEL.toUpperCase().startsWith("WPOS");
    }

    public static void initDevice() {
        DeviceNo = Landicorp.getMSN();
    }
}
