/*
 * Stand-in for the Landi A8 device API's session with the device service (the device itself,
 * which can't be had here). A test can make login fail with loginFailure.
 */
package com.landicorp.android.eptapi;

import android.content.Context;

import com.landicorp.android.eptapi.exception.ReloginException;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.exception.ServiceOccupiedException;
import com.landicorp.android.eptapi.exception.UnsupportMultiProcess;

public class DeviceService {
    public static volatile String loginFailure = null;
    public static volatile boolean loggedIn = false;

    public static void login(Context context)
            throws RequestException, ServiceOccupiedException, ReloginException, UnsupportMultiProcess {
        if (loginFailure != null) {
            throw new ServiceOccupiedException(loginFailure);
        }
        loggedIn = true;
    }

    public static void logout() {
        loggedIn = false;
    }
}
