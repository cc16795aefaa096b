/*
 * Stand-in for the Landi A8 printer (the device itself, which can't be had here). It keeps a line
 * for each print call in printed ("text:LEFT:SC2x2:Big\n", "barcode:123", "qr:CENTER:text",
 * "image:CENTER:<bytes>") and the image data in images. A test can set status. A print session
 * needs a login to the device service.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.DeviceService;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.QrCode;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Printer {
    private static final Printer INSTANCE = new Printer();
    public static volatile int status = 0;
    public final List<String> printed = new CopyOnWriteArrayList<>();
    public final List<byte[]> images = new CopyOnWriteArrayList<>();
    private String scale = Format.ASC_SC1x1;

    public enum Alignment { LEFT, CENTER, RIGHT }

    public static Printer getInstance() {
        return INSTANCE;
    }

    public int getStatus() throws RequestException {
        return status;
    }

    /** Paper truncation is the device's concern: nothing to keep here. */
    public void setAutoTrunc(boolean autoTrunc) {
    }

    public void setFormat(Format format) {
        scale = format.ascScale;
    }

    public void printText(Alignment alignment, String text) {
        printed.add("text:" + alignment + ":" + scale + ":" + text);
    }

    public void printBarCode(String code) {
        printed.add("barcode:" + code);
    }

    public void printQrCode(Alignment alignment, QrCode qrCode, int height) {
        printed.add("qr:" + alignment + ":" + qrCode.text);
    }

    public void printImageNew(Alignment alignment, byte[] data) {
        images.add(data);
        printed.add("image:" + alignment + ":" + data.length);
    }

    public static class Format {
        public static final String ASC_SC1x1 = "SC1x1";
        public static final String ASC_SC2x2 = "SC2x2";
        public static final String ASC_DOT24x12 = "DOT24x12";
        public static final String HZ_SC1x1 = "SC1x1";
        public static final String HZ_SC2x2 = "SC2x2";
        public static final String HZ_DOT24x24 = "DOT24x24";
        /** Only the scale shows in printed lines; the dot sizes and Chinese scale are the device's concern. */
        private String ascScale = ASC_SC1x1;

        public void setAscScale(String ascScale) {
            this.ascScale = ascScale;
        }

        public void setAscSize(String ascSize) {
        }

        public void setHzScale(String hzScale) {
        }

        public void setHzSize(String hzSize) {
        }
    }

    /**
     * A print session: start() returns at once and the printer, on its own thread, runs doPrint,
     * then reports onFinish with its status, or onCrash when doPrint throws. Without a login it is
     * refused.
     */
    public abstract static class Progress {
        public abstract void doPrint(Printer printer) throws Exception;

        public abstract void onFinish(int error);

        public abstract void onCrash();

        public void start() throws RequestException {
            if (!DeviceService.loggedIn) {
                throw new RequestException("not logged in");
            }
            new Thread(() -> {
                try {
                    doPrint(INSTANCE);
                } catch (Exception e) {
                    onCrash();
                    return;
                }
                onFinish(status);
            }).start();
        }
    }
}
