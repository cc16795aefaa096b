/*
 * Stand-in for the Lakala terminal's device service (the device itself, which can't be had here).
 * It hands out a system service with a serial number, a card reader that reports the swipes,
 * track failures and time-outs a test makes, and a printer whose state a test can set and which
 * keeps a line for each print call.
 */
package com.lkl.cloudpos.aidl;

import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.lkl.cloudpos.aidl.magcard.AidlMagCard;
import com.lkl.cloudpos.aidl.magcard.MagCardListener;
import com.lkl.cloudpos.aidl.magcard.TrackData;
import com.lkl.cloudpos.aidl.printer.AidlPrinter;
import com.lkl.cloudpos.aidl.printer.AidlPrinterListener;
import com.lkl.cloudpos.aidl.printer.PrintItemObj;
import com.lkl.cloudpos.aidl.system.AidlSystem;
import com.lkl.cloudpos.data.PrinterConstant;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInDeviceService extends AidlDeviceService.Stub {
    public final SystemStandIn system;
    public final MagCardStandIn magCard = new MagCardStandIn();
    public final PrinterStandIn printer = new PrinterStandIn();

    public StandInDeviceService(String serialNo) {
        system = new SystemStandIn(serialNo);
    }

    @Override
    public IBinder getSystemService() {
        return system;
    }

    @Override
    public IBinder getMagCardReader() {
        return magCard;
    }

    @Override
    public IBinder getPrinter() {
        return printer;
    }

    public static class SystemStandIn extends AidlSystem.Stub {
        private final String serialNo;

        SystemStandIn(String serialNo) {
            this.serialNo = serialNo;
        }

        @Override
        public String getSerialNo() {
            return serialNo;
        }
    }

    public static class MagCardStandIn extends AidlMagCard.Stub {
        private MagCardListener listener;

        public boolean isSearching() {
            return listener != null;
        }

        /**
         * The timeout argument is ignored in this stub, so no time-out is reported unless a test
         * calls timeOut, whereas a device reader given a timeout ends the search by itself.
         */
        @Override
        public void searchCard(int timeout, MagCardListener listener) {
            this.listener = listener;
        }

        @Override
        public void stopSearch() throws RemoteException {
            take().onCanceled();
        }

        public void swipe(String cardNo) throws RemoteException {
            take().onSuccess(new TrackData(cardNo));
        }

        public void failTrack() throws RemoteException {
            take().onGetTrackFail();
        }

        public void timeOut() throws RemoteException {
            take().onTimeout();
        }

        private MagCardListener take() {
            MagCardListener current = listener;
            listener = null;
            if (current == null) {
                throw new IllegalStateException("no card search running");
            }
            return current;
        }
    }

    /**
     * Each print call adds a line to printed ("text:a@16|b@24", "barcode:123", "bmp:360x360") and
     * then reports onPrintFinish, or onError(errorCode) for the calls a test has set failing.
     */
    public static class PrinterStandIn extends AidlPrinter.Stub {
        public final List<String> printed = new CopyOnWriteArrayList<>();
        public volatile int state = PrinterConstant.PrinterState.PRINTER_STATE_NORMAL;
        public volatile int failingCalls = 0;
        public static final int ERROR_PRINT = 1;

        @Override
        public int getPrinterState() {
            return state;
        }

        @Override
        public void printText(List<PrintItemObj> items, AidlPrinterListener listener) throws RemoteException {
            StringBuilder line = new StringBuilder("text:");
            for (PrintItemObj item : items) {
                line.append(line.length() == 5 ? "" : "|").append(item);
            }
            finish(line.toString(), listener);
        }

        /**
         * Alignment, width, height and font size are ignored in this stub and only the code is
         * recorded, where the device uses them to lay out the barcode.
         */
        @Override
        public void printBarCode(int align, int width, int height, int fontSize, String code,
                                 AidlPrinterListener listener) throws RemoteException {
            finish("barcode:" + code, listener);
        }

        /**
         * The bitmap and offset are ignored and nothing is drawn; only the given width and height
         * are recorded.
         */
        @Override
        public void printBmp(int offset, int width, int height, Bitmap bitmap, AidlPrinterListener listener)
                throws RemoteException {
            finish("bmp:" + width + "x" + height, listener);
        }

        private void finish(String line, AidlPrinterListener listener) throws RemoteException {
            printed.add(line);
            if (failingCalls > 0) {
                failingCalls--;
                listener.onError(ERROR_PRINT);
            } else {
                listener.onPrintFinish();
            }
        }
    }
}
