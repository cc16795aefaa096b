/*
 * Stand-in for the Lakala device service's binder interface (AIDL on the device): it hands out the
 * binders of the system, card reader and printer services.
 */
package com.lkl.cloudpos.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlDeviceService {
    IBinder getSystemService() throws RemoteException;

    IBinder getMagCardReader() throws RemoteException;

    IBinder getPrinter() throws RemoteException;

    abstract class Stub extends Binder implements AidlDeviceService {
        /** A local binder is returned as itself. */
        public static AidlDeviceService asInterface(IBinder binder) {
            return binder instanceof AidlDeviceService ? (AidlDeviceService) binder : null;
        }
    }
}
