/*
 * Stand-in for the Landi device API's image conversion: a bitmap as a 1-bit BMP file (dark
 * opaque pixels black, the rest white).
 */
package com.landicorp.android.eptapi.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class ImageTransformer {
    private static final int HEADER_SIZE = 14 + 40 + 8;

    public static ByteArrayOutputStream convert1BitBmp(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int rowSize = (width + 31) / 32 * 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('B');
        out.write('M');
        writeInts(out, HEADER_SIZE + rowSize * height, 0, HEADER_SIZE, 40, width, height);
        writeShorts(out, 1, 1);
        writeInts(out, 0, rowSize * height, 2835, 2835, 2, 2, 0x000000, 0xFFFFFF);
        // Rows run bottom-up; a set bit is palette entry 1, white.
        for (int y = height - 1; y >= 0; y--) {
            byte[] row = new byte[rowSize];
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) <= 127 || gray >= 128) {
                    row[x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
            out.write(row, 0, rowSize);
        }
        return out;
    }

    private static void writeInts(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            writeShorts(out, value & 0xFFFF, value >>> 16);
        }
    }

    private static void writeShorts(ByteArrayOutputStream out, int... values) {
        for (int value : values) {
            out.write(value & 0xFF);
            out.write((value >> 8) & 0xFF);
        }
    }
}
