/*
 * Stand-in for the box terminal SDK's print job: an ordered list of items.
 */
package com.iboxpay.print.model;

import java.util.ArrayList;
import java.util.List;

public class PrintJobInfo {
    public final List<PrintItemJobInfo> items = new ArrayList<>();

    public void addPrintItemJobTask(PrintItemJobInfo item) {
        items.add(item);
    }
}
