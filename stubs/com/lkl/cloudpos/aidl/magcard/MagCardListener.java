/*
 * Stand-in for the Lakala card reader's listener (AIDL on the device).
 */
package com.lkl.cloudpos.aidl.magcard;

import android.os.Binder;
import android.os.RemoteException;

public interface MagCardListener {
    void onTimeout() throws RemoteException;

    void onSuccess(TrackData trackData) throws RemoteException;

    void onGetTrackFail() throws RemoteException;

    void onError(int error) throws RemoteException;

    void onCanceled() throws RemoteException;

    abstract class Stub extends Binder implements MagCardListener {
    }
}
