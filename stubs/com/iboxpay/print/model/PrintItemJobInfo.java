/*
 * Stand-in for the box terminal SDK's print item: text with character or barcode parameters, or a
 * bitmap with graph parameters.
 */
package com.iboxpay.print.model;

import android.graphics.Bitmap;

public class PrintItemJobInfo {
    public final String text;
    public final Bitmap bitmap;
    public final Object params;

    public PrintItemJobInfo(String text, CharacterParams params) {
        this(text, null, params);
    }

    public PrintItemJobInfo(String barcode, BarCodeParams params) {
        this(barcode, null, params);
    }

    public PrintItemJobInfo(Bitmap bitmap, GraphParams params) {
        this(null, bitmap, params);
    }

    private PrintItemJobInfo(String text, Bitmap bitmap, Object params) {
        this.text = text;
        this.bitmap = bitmap;
        this.params = params;
    }
}
