/*
 * Stand-in for the box terminal SDK's print-status callback (an AIDL interface on the device).
 */
package com.iboxpay.print;

import android.os.Binder;
import android.os.RemoteException;

public interface IPrintJobStatusCallback {
    void onPrintJobStatusChange(int status, String taskId) throws RemoteException;

    abstract class Stub extends Binder implements IPrintJobStatusCallback {
    }
}
