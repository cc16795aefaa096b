/*
 * Stand-in for the fir.im crash reporter SDK, which no package registry serves: it only logs what
 * the app hands it.
 */
package im.fir.sdk;

import android.content.Context;
import android.util.Log;

public class FIR {
    private static final String TAG = "FIR";

    public static void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public static void sendCrashManually(Throwable throwable) {
        Log.e(TAG, "crash report", throwable);
    }

    public static void addCustomizeValue(String key, String value) {
        Log.i(TAG, key + "=" + value);
    }
}
