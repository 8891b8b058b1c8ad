/*
 * Barcode capture screen that sets FLAG_SECURE before the base class builds its views, so
 * screenshots of the camera screen are blocked.
 */
package pl.eltetor.servicekomp;

import android.os.Bundle;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.CaptureActivity;

/** Ekran skanera zachowujący zasady ochrony ekranów aplikacji. */
public class ProtectedScan extends CaptureActivity {
    @Override
    public void onCreate(Bundle state) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        super.onCreate(state);
    }
}
