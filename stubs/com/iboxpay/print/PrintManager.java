/*
 * Stand-in for the box terminal's print service (system service "iboxpay_print"). It prints
 * nothing: it keeps each job so that a test can read its items, and reports the job as done.
 */
package com.iboxpay.print;

import android.os.RemoteException;

import com.iboxpay.print.model.PrintJobInfo;

import java.util.ArrayList;
import java.util.List;

public class PrintManager {
    public static final int STATUS_DONE = 0;
    public final List<PrintJobInfo> jobs = new ArrayList<>();

    public void printLocaleJob(PrintJobInfo job, IPrintJobStatusCallback callback) {
        jobs.add(job);
        try {
            callback.onPrintJobStatusChange(STATUS_DONE, String.valueOf(jobs.size()));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
