package am.util.printer;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Collects ESC/POS commands for a network receipt printer. Text is written in GBK, the encoding
 * Chinese ESC/POS printers read.
 */
public abstract class PrinterWriter {
    private static final int IMAGE_BAND_HEIGHT = 24;
    private ByteArrayOutputStream bos = new ByteArrayOutputStream();

    public PrinterWriter() {
        // ESC @: initialise the printer.
        write(0x1B, 0x40);
    }

    /**
     * Printable width of the paper in dots.
     */
    protected abstract int getLineWidth();

    private void write(int... command) {
        for (int b : command) {
            bos.write(b);
        }
    }

    public void setAlignCenter() {
        // ESC a 1
        write(0x1B, 0x61, 1);
    }

    /**
     * 0 is the normal size, 1 double width and height.
     */
    public void setFontSize(int size) {
        // GS ! n
        write(0x1D, 0x21, size == 1 ? 0x11 : 0x00);
    }

    public void print(String text) throws IOException {
        bos.write(text.getBytes("GBK"));
    }

    public void printLineFeed() {
        write(0x0A);
    }

    public void feedPaperCutPartial() {
        // GS V 66 0: feed to the cutter, then cut partially.
        write(0x1D, 0x56, 0x42, 0x00);
    }

    public void feedBuzz() {
        // ESC B n t: sound the buzzer twice.
        write(0x1B, 0x42, 0x02, 0x02);
    }

    public byte[] getDataAndReset() {
        byte[] data = bos.toByteArray();
        bos.reset();
        return data;
    }

    public byte[] getDataAndClose() throws IOException {
        byte[] data = bos.toByteArray();
        bos.close();
        return data;
    }

    /**
     * The bitmap as GS v 0 raster commands, one per band of rows, scaled down to the paper width.
     * Dark opaque pixels print black.
     */
    public ArrayList<byte[]> getImageByte(Bitmap bitmap) {
        int width = Math.min(bitmap.getWidth(), getLineWidth());
        int height = bitmap.getHeight() * width / bitmap.getWidth();
        int rowBytes = (width + 7) / 8;
        ArrayList<byte[]> bands = new ArrayList<>();
        for (int top = 0; top < height; top += IMAGE_BAND_HEIGHT) {
            int rows = Math.min(IMAGE_BAND_HEIGHT, height - top);
            byte[] band = new byte[8 + rowBytes * rows];
            byte[] header = {0x1D, 0x76, 0x30, 0x00, (byte) rowBytes, (byte) (rowBytes >> 8), (byte) rows, (byte) (rows >> 8)};
            System.arraycopy(header, 0, band, 0, header.length);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = bitmap.getPixel(x * bitmap.getWidth() / width, (top + y) * bitmap.getHeight() / height);
                    int gray = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (Color.alpha(pixel) > 127 && gray < 128) {
                        band[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
            }
            bands.add(band);
        }
        return bands;
    }
}
