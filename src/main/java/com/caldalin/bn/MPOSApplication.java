/*
 * At startup, initializes the FIR SDK, publishes the application context in CONTEXT, then sets
 * LogUtil's debug flag from it.
 */
package com.caldalin.bn;

import android.app.Application;
import android.content.Context;

import im.fir.sdk.FIR;

public class MPOSApplication extends Application {
    public static Context CONTEXT;

    @Override
    public void onCreate() {
        super.onCreate();
        FIR.init(this);
        CONTEXT = getApplicationContext();
        LogUtil.init(CONTEXT);
    }
}
