/*
 * Drives the intake form end to end against a freshly seeded PanelServer, then unit-tests the
 * Catalog and ServiceSelection classes behind it. The form test fills fields by their index in
 * screen order, picks brand and model through the catalog picker dialog, and feeds scanner and
 * gallery results back as the system would. It then checks both the created order's screen and
 * what the panel stored.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class IntakeTest {
    /**
     * Reads from the activity's own window even while a dialog is open, whereas Host.type writes
     * into the topmost window.
     */
    private static EditText field(MainActivity app, int n) {
        return Host.fields(app.getWindow().getDecorView()).get(n);
    }

    /** Taps a catalog field, types into the picker's search and presses Done. */
    private static void pick(MainActivity app, int n, String text) {
        field(app, n).performClick();
        // The picker dialog's first text field is its search box; pressing Done there fills the
        // catalog field that was tapped.
        EditText search = Host.fields(ShadowDialog.getLatestDialog().getWindow().getDecorView()).get(0);
        search.setText(text);
        search.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    @Test
    public void intakeCreatesAnOrderWithCatalogServicesAndPhotos() throws Exception {
        // Starts from the seed data, since the created order is checked as SK/113 under panel key
        // 13.
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.signedIn(panel);
        Host.tap(app, "Intake");
        Host.waitFor(app, "New intake");
        Host.type(app, 0, "Marek Zięba");
        Host.type(app, 1, "600700800");
        Host.tap(app, "Choose device *");
        Host.choose("Laptop");
        pick(app, 3, "lenovo");
        // Typing lower case fills the field with the catalog's own spelling.
        assertEquals("Lenovo", field(app, 3).getText().toString());
        field(app, 4).performClick();
        // With an empty search the model picker lists the chosen brand's models with their count.
        assertTrue(Host.screen(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("Models · 2"));
        ShadowDialog.getLatestDialog().dismiss();
        pick(app, 4, "t14");
        assertEquals("ThinkPad T14", field(app, 4).getText().toString());
        pick(app, 3, "dell");
        // Changing the brand clears a model chosen under the old one.
        assertEquals("", field(app, 4).getText().toString());
        pick(app, 4, "Latitude 7000");
        assertEquals("Latitude 7000", field(app, 4).getText().toString());

        Host.tap(app, "Scan serial number");
        // The "S/N: " prefix is dropped from the scanned text.
        Host.scanned(app, "S/N: DL7000X");
        assertEquals("DL7000X", field(app, 5).getText().toString());
        Host.tap(app, "Scan serial number");
        Host.scanned(app, "S/N: OTHER1");
        // A second scan over a filled serial field asks before it replaces the value.
        Host.confirm();
        assertEquals("OTHER1", field(app, 5).getText().toString());

        Host.tap(app, "Choose services");
        Host.tap(app, "Diagnosis");
        Host.tap(app, "Board repair");
        Host.confirm();
        String shown = Host.screen(app);
        // One of the two services is left to quote, so the 50.00 total covers only the priced one.
        assertTrue(shown, shown.contains("Services (2) · 50.00 PLN + 1 to quote"));
        assertEquals("Diagnosis\nBoard repair", field(app, 6).getText().toString());
        assertEquals("50.00", field(app, 9).getText().toString());
        Host.type(app, 9, "80");
        // The button overwrites the typed 80 with the services total again.
        Host.tap(app, "Use total as labour");
        assertEquals("50.00", field(app, 9).getText().toString());

        Host.tap(app, "Choose from gallery");
        File picked = new File(app.getCacheDir(), "intake.jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A real 40×30 JPEG is written to the cache and returned as the gallery result's data URI.
        try (FileOutputStream out = new FileOutputStream(picked)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        shadowOf(app).receiveResult(shadowOf(app).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        Host.waitFor(app, "Photos · 1 / 10");

        Host.tap(app, "Create order");
        // Creating the order is refused while the consent box is unticked.
        assertEquals("Complete required fields and confirm consent.", ShadowToast.getTextOfLatestToast());
        Host.tap(app, "Customer agreed to data processing *");
        Host.tap(app, "Create order");
        shown = Host.waitFor(app, "Order created");
        // The result lists the order number, the customer code and the saved photo count, followed
        // by the PPS action.
        assertTrue(shown, shown.contains("SK/113\nCustomer code\nK1001\nSaved photos\n1\nPPS"));
        assertEquals("Dell", panel.orders.get("13").getString("device_brand"));
        Host.tap(app, "View order");
        Host.waitFor(app, "Laptop Dell Latitude 7000");

        Host.tap(app, "Intake");
        Host.waitFor(app, "New intake");
        // Leaving a started intake with Back asks before discarding it, then returns to page 1 of
        // the orders.
        app.getOnBackPressedDispatcher().onBackPressed();
        Host.confirm();
        Host.waitFor(app, "Page 1");
    }

    @Test
    public void catalogSearchRanksExactThenPrefixThenSubstring() throws Exception {
        Catalog catalog = new Catalog(new java.io.ByteArrayInputStream(
                "laptop\tAcme\tBook 5\tB5\nlaptop\tAcme\tB5 Pro\nlaptop\tAcme\tSuperB5\nlaptop\tZeta\tOther\nshort\trow\n"
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        List<Catalog.Entry> models = catalog.options("laptop", false, "acme");
        assertEquals(3, models.size());
        StringBuilder order = new StringBuilder();
        for (Catalog.Entry entry : Catalog.search(models, "b5")) order.append(entry.name).append(';');
        // "Book 5" does not contain "b5" in its name, so it is found through its fourth column,
        // B5, as the exact hit, ahead of the prefix hit B5 Pro and the substring hit SuperB5.
        assertEquals("Book 5;B5 Pro;SuperB5;", order.toString());
        assertEquals(0, Catalog.search(models, "xyz").size());
        List<Catalog.Entry> brands = catalog.options("laptop", true, "");
        // Brand options carry their model count in detail: three laptop models for Acme, one for
        // Zeta.
        assertEquals("Acme 3 Zeta 1", brands.get(0).name + " " + brands.get(0).detail + " " + brands.get(1).name + " " + brands.get(1).detail);
        assertEquals("laptop", Catalog.kind("Note-book Pro"));
        assertEquals("", Catalog.kind("Phone"));
    }

    @Test
    public void servicePricingKeepsTypedLinesAndManualPrices() {
        ServiceSelection picker = new ServiceSelection();
        // Prices are in hundredths, so 12000 becomes 120.00; the name goes on its own line without
        // doubling the note's trailing newline.
        String notes = picker.toggle("1", "Cleaning", 12000, "Fan noise\n");
        // A negative price marks the service as to quote, and a second service with the same name
        // adds no second line.
        notes = picker.toggle("2", "Cleaning", -5, notes);
        assertEquals("Fan noise\nCleaning", notes);
        assertEquals(1, picker.pending());
        assertEquals("120.00", picker.price(""));
        notes = picker.toggle("1", "Cleaning", 12000, notes);
        // Dropping service 1 keeps the Cleaning line because service 2 still uses that name.
        assertEquals("Fan noise\nCleaning", notes);
        notes = picker.toggle("2", "Cleaning", -5, notes);
        assertEquals("Fan noise", notes);
        assertEquals("", picker.price(""));
        picker.toggle("3", "Fan noise", 3000, notes);
        // A line typed before its service was picked survives when that service is deselected.
        assertEquals("Fan noise", picker.toggle("3", "Fan noise", 3000, notes));
        picker.manual = true;
        // In manual mode the typed price is returned as given.
        assertEquals("99", picker.price("99"));
    }
}
