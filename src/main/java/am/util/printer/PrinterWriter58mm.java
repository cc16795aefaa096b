package am.util.printer;

/**
 * 58 mm paper: 384 dots to a line.
 */
public class PrinterWriter58mm extends PrinterWriter {
    @Override
    protected int getLineWidth() {
        return 384;
    }
}
