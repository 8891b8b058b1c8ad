/*
 * A Runnable that holds an activity, a service selection, a text view and two buttons, and passes
 * all five to a static MainActivity method when run.
 */
package pl.eltetor.servicekomp;

import android.widget.Button;
import android.widget.TextView;

public final class MainActivity$$ExternalSyntheticLambda40 implements Runnable {
    public final MainActivity activity;
    public final ServiceSelection selection;
    public final TextView view;
    public final Button button;
    public final Button button1;

    public MainActivity$$ExternalSyntheticLambda40(MainActivity mainActivity, ServiceSelection serviceSelection, TextView textView, Button button, Button button2) {
        this.activity = mainActivity;
        this.selection = serviceSelection;
        this.view = textView;
        this.button = button;
        this.button1 = button2;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity.$r8$lambda$0GfI0a5YGjyTnMRh_o9znF_kSdQ(this.activity, this.selection, this.view, this.button, this.button1);
    }
}
