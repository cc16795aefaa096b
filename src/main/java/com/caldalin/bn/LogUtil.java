/*
 * Wraps android.util.Log so debug and verbose output is written only when the app is debuggable;
 * init must run first, since IS_DEBUG_MODE stays false until then.
 */
package com.caldalin.bn;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

public class LogUtil {
    private static final String TAG = "LogUtil";
    public static boolean IS_DEBUG_MODE;

    public static void init(Context context) {
        IS_DEBUG_MODE = isDebugable(context);
        Log.d(TAG, "is in debug: " + IS_DEBUG_MODE);
    }

    private static boolean isDebugable(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        // FLAG_DEBUGGABLE reflects the manifest's android:debuggable setting.
        return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Returns 0 without logging when debug mode is off; e, i and w log in every mode.
     */
    public static int d (String tag, String msg) {
        return IS_DEBUG_MODE ? Log.d(tag, msg) : 0;
    }

    public static int e (String tag, String msg) {
        return Log.e(tag, msg);
    }

    public static int i (String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int v (String tag, String msg) {
        return IS_DEBUG_MODE ? Log.v(tag, msg) : 0;
    }

    public static int w (String tag, String msg) {
        return Log.w(tag, msg);
    }
}
