/*
 * A Runnable that holds an activity, a service selection, a text view and two buttons, and passes
 * all five to MainActivity.showServiceSummary when run.
 */
package pl.eltetor.servicekomp;

import android.widget.Button;
import android.widget.TextView;

public final class ServiceSummary implements Runnable {
    public final MainActivity activity;
    public final ServiceSelection selection;
    public final TextView total;
    public final Button useTotal;
    public final Button serviceButton;

    public ServiceSummary(MainActivity activity, ServiceSelection selection, TextView total, Button useTotal, Button serviceButton) {
        this.activity = activity;
        this.selection = selection;
        this.total = total;
        this.useTotal = useTotal;
        this.serviceButton = serviceButton;
    }

    @Override
    public final void run() {
        MainActivity.showServiceSummary(this.activity, this.selection, this.total, this.useTotal, this.serviceButton);
    }
}
