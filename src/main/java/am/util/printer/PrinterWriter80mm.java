package am.util.printer;

/**
 * 80 mm paper: 576 dots to a line.
 */
public class PrinterWriter80mm extends PrinterWriter {
    @Override
    protected int getLineWidth() {
        return 576;
    }
}
