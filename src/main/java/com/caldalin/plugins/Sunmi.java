package com.caldalin.plugins;

import android.os.Build;

/**
 * Sunmi M1 / V1 terminal: detected by its Build manufacturer, the model telling M1 from V1.
 */
public class Sunmi {
    public static String DeviceNo = "";
    public static int DeviceType = MposUtils.DEVICETYPE_SUNMI_M1;

    public static boolean isSunmi() {
        if (!"SUNMI".equalsIgnoreCase(Build.MANUFACTURER)) {
            return false;
        }
        DeviceType = Build.MODEL.toUpperCase().startsWith("V1") ? MposUtils.DEVICETYPE_SUNMI_V1 : MposUtils.DEVICETYPE_SUNMI_M1;
        return true;
    }

    public static void initDevice() {
        DeviceNo = Landicorp.getMSN();
    }
}
