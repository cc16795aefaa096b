/*
 * Stand-in for the Lakala magnetic card reader's binder interface (AIDL on the device).
 */
package com.lkl.cloudpos.aidl.magcard;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface AidlMagCard {
    void searchCard(int timeout, MagCardListener listener) throws RemoteException;

    void stopSearch() throws RemoteException;

    abstract class Stub extends Binder implements AidlMagCard {
        /** A local binder is returned as itself. */
        public static AidlMagCard asInterface(IBinder binder) {
            return binder instanceof AidlMagCard ? (AidlMagCard) binder : null;
        }
    }
}
