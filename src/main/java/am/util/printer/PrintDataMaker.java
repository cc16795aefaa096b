package am.util.printer;

import java.util.List;

/**
 * Makes the bytes of a print job for a printer of the given paper type (58 or 80 mm).
 */
public interface PrintDataMaker {
    List<byte[]> getPrintData(int type);
}
