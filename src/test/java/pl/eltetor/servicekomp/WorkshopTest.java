/*
 * Robolectric tests of the order workshop against a fresh stub panel holding order SK/101. They
 * cover the repair timer and notes, photos taken from the gallery and the camera then uploaded and
 * paged, costs that take a part from stock and give it back, and the stock list's paging,
 * low-stock filter, scan search and quantity change.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class WorkshopTest {
    @Test
    public void repairTimerTicksAndNotesAreSaved() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.order(panel, "SK/101");
        Host.tap(app, "Repair");
        Host.waitFor(app, "00:00:00\nStart");
        assertTrue(Host.screen(app).contains("device serial\nSN1001"));
        Host.tap(app, "Start");
        Host.waitFor(app, "Pause");
        // The timer follows the main looper's clock: idling 3 seconds must show 00:00:03.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertTrue(Host.screen(app).contains("00:00:03"));
        Host.tap(app, "Pause");
        Host.waitFor(app, "Start");
        Host.type(app, 1, "Replaced the charging port");
        Host.tap(app, "Save");
        Host.waitFor(app, "Change status");
        // Reopening Repair must show the note saved before leaving the screen.
        Host.tap(app, "Repair");
        Host.waitFor(app, "Replaced the charging port");
    }

    /**
     * Writes a 64×48 single-colour JPEG at quality 90 into file and returns its file: Uri.
     */
    private static Uri jpeg(File file, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        return Uri.fromFile(file);
    }

    @Test
    public void photosFromCameraAndGalleryAreUploadedAndViewed() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.order(panel, "SK/101");
        Host.tap(app, "Photos");
        Host.waitFor(app, "On file · 0");
        Host.tap(app, "Choose from gallery");
        // The gallery is opened with ACTION_OPEN_DOCUMENT, and the result carries the picked
        // file's Uri. "1 / 10" counts the photos queued against a limit of 10.
        ShadowActivity.IntentForResult picker = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        File picked = new File(app.getCacheDir(), "picked.jpg");
        shadowOf(app).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(jpeg(picked, Color.RED)));
        Host.waitFor(app, "Photos · 1 / 10");

        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Host.tap(app, "Take photo");
        ShadowActivity.IntentForResult camera = shadowOf(app).getNextStartedActivityForResult();
        // The capture file is expected to exist in cacheDir/capture already when the camera intent
        // starts. The test writes the image into it as a camera app would, then returns an empty
        // result intent.
        File[] shot = new File(app.getCacheDir(), "capture").listFiles();
        jpeg(shot[0], Color.BLUE);
        shadowOf(app).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        Host.waitFor(app, "Photos · 2 / 10");

        Host.type(app, 0, "Charging port");
        Host.tap(app, "Share with customer");
        Host.tap(app, "Upload photos");
        Host.waitFor(app, "On file · 2");
        // The toast counts photos saved out of photos sent.
        assertEquals("Saved photos: 2 / 2", ShadowToast.getTextOfLatestToast());
        Host.tap(app, "Photo 1 Charging port");
        assertTrue(Host.screen(app).contains("1 / 2"));
        Host.tap(app, "Next");
        assertTrue(Host.screen(app).contains("2 / 2\nCharging port"));
        android.view.View photo = Host.first(Host.top(app), v -> "2 / 2 Charging port".equals(v.getContentDescription()));
        // A drag from x=100 to x=400 within 10 ms swipes right, which must page back from 2 / 2 to
        // 1 / 2.
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 100, 300, 0));
        photo.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_UP, 400, 310, 0));
        assertTrue(Host.screen(app).contains("1 / 2"));
    }

    @Test
    public void costsTakeAPartFromStockChangeLabourAndReturnThePart() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.order(panel, "SK/101");
        Host.tap(app, "Costs");
        Host.waitFor(app, "Due  0.00 PLN");
        Host.tap(app, "＋  Add from inventory");
        Host.waitFor(app, "Add part");
        Host.tap(app, "SSD 512GB");
        Host.confirm();
        Host.waitFor(app, "SSD 512GB · 1 × 30.00 PLN");
        // Taking the part lowers the quantity of the second stock entry (index 1) from 1 to "0".
        assertEquals("0", panel.stock.getJSONObject(1).getString("quantity"));
        // Entering 100 and saving makes the amount due 130.00, that is 100 plus the part's 30.00.
        Host.type(app, 0, "100");
        Host.tap(app, "Save price");
        Host.confirm();
        Host.waitFor(app, "Due  130.00 PLN");
        Host.tap(app, "SSD 512GB");
        Host.confirm();
        // Tapping the part and confirming returns it: the amount due drops to 100.00 and stock
        // goes back to "1".
        Host.waitFor(app, "Due  100.00 PLN");
        assertEquals("1", panel.stock.getJSONObject(1).getString("quantity"));
    }

    @Test
    public void stockSearchesFiltersPagesAndAdjusts() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.signedIn(panel);
        Host.tap(app, "Stock");
        String shown = Host.waitFor(app, "RAM DDR4 8GB");
        // The first page stops before "Screw kit", which only shows after Next.
        assertFalse(shown.contains("Screw kit"));
        Host.tap(app, "Next");
        Host.waitFor(app, "Screw kit");
        Host.tap(app, "Low stock");
        shown = Host.waitFor(app, "Thermal paste");
        assertFalse(shown.contains("HDMI port"));
        // A second tap on Low stock turns the filter off again, so "HDMI port" comes back.
        Host.tap(app, "Low stock");
        Host.waitFor(app, "HDMI port");
        Host.tap(app, "Scan item");
        Host.scanned(app, "P-104");
        shown = Host.waitFor(app, "CPU fan");
        assertFalse(shown.contains("RAM DDR4"));
        Host.tap(app, "CPU fan");
        Host.type(app, 0, "7");
        Host.confirm();
        // The first confirm only previews the change from 4 to 7; the second applies it, giving "7
        // pcs".
        assertTrue(Host.screen(app).contains("4 → 7"));
        Host.confirm();
        Host.waitFor(app, "7 pcs");
    }
}
