/*
 * Stand-in for the Lakala system service's binder interface (AIDL on the device).
 */
package com.lkl.cloudpos.aidl.system;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlSystem {
    String getSerialNo() throws RemoteException;

    abstract class Stub extends Binder implements AidlSystem {
        /** A local binder is returned as itself. */
        public static AidlSystem asInterface(IBinder binder) {
            return binder instanceof AidlSystem ? (AidlSystem) binder : null;
        }
    }
}
