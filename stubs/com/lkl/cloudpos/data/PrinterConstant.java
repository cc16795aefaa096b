/*
 * Stand-in for the Lakala SDK's printer constants.
 */
package com.lkl.cloudpos.data;

public class PrinterConstant {
    public static class PrinterState {
        public static final int PRINTER_STATE_NORMAL = 0;
        public static final int PRINTER_STATE_NOPAPER = 2;
    }
}
