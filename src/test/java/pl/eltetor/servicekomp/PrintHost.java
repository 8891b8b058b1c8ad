package pl.eltetor.servicekomp;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The system's print framework as the host gives it: takes the job's adapter for the test to run. */
@Implements(PrintManager.class)
public class PrintHost {
    static String name;
    static PrintDocumentAdapter adapter;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        name = printJobName;
        adapter = documentAdapter;
        return null;
    }
}
