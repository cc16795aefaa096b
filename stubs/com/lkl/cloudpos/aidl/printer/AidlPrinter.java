/*
 * Stand-in for the Lakala printer's binder interface (AIDL on the device).
 */
package com.lkl.cloudpos.aidl.printer;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.List;

public interface AidlPrinter {
    int getPrinterState() throws RemoteException;

    void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException;

    void printBarCode(int align, int width, int height, int fontSize, String code, AidlPrinterListener listener)
            throws RemoteException;

    void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
            throws RemoteException;

    abstract class Stub extends Binder implements AidlPrinter {
        /** A local binder is returned as itself. */
        public static AidlPrinter asInterface(IBinder binder) {
            // A remote binder gives null here; generated AIDL code would wrap it in a proxy.
            return binder instanceof AidlPrinter ? (AidlPrinter) binder : null;
        }
    }
}
