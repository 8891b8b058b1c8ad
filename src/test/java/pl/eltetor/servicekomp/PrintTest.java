/*
 * Checks both ways of printing from an order. The intake protocol PDF goes to the system print
 * framework, which PrintHost captures so the test can run its adapter by hand. The equipment label
 * goes over Bluetooth LE to a B3Printer, and the test also covers the panel turning labels off.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.eltetor.servicekomp.stubs.B3Printer;
import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LockPrompt.class, PrintHost.class})
public class PrintTest {
    @Test
    public void protocolPdfGoesToTheSystemPrintFramework() throws Exception {
        PanelServer panel = Host.panel();
        MainActivity app = Host.order(panel, "SK/101");
        Host.tap(app, "PPS");
        Host.waitFor(app, "Change status");
        // PrintHost kept the job name and adapter instead of any system dialog opening.
        assertEquals("PPS 1", PrintHost.name);

        PrintDocumentInfo[] info = new PrintDocumentInfo[1];
        // The layout callback keeps the document info so its file name can be checked.
        PrintHost.adapter.onLayout(null, new PrintAttributes.Builder().build(), new CancellationSignal(),
                new PrintDocumentAdapter.LayoutResultCallback() {
                    @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) { info[0] = document; }
                }, null);
        assertEquals("PPS 1.pdf", info[0].getName());
        File out = new File(app.getCacheDir(), "printed.pdf");
        // The latch waits for onWriteFinished, from whichever thread calls it, for at most five
        // seconds.
        CountDownLatch written = new CountDownLatch(1);
        PrintHost.adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES},
                ParcelFileDescriptor.open(out, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE),
                new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                    @Override public void onWriteFinished(PageRange[] pages) { written.countDown(); }
                });
        assertTrue(written.await(5, TimeUnit.SECONDS));
        byte[] pdf = Files.readAllBytes(out.toPath());
        // ISO-8859-1 maps each byte to one char, so the raw PDF can be searched as text.
        String expected = new String(pdf, "ISO-8859-1");
        // The title is looked for as a PDF string literal in parentheses.
        assertTrue(expected.startsWith("%PDF-1.4") && expected.contains("(Intake report SK/101)"));
    }

    @Test
    public void labelIsPrintedOnTheChosenBlePrinterAndA409HidesTheLabelAction() throws Exception {
        PanelServer panel = Host.freshPanel();
        MainActivity app = Host.signedIn(panel);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // A device whose name matches no B3 model is found next to the printer, which is then
        // chosen by its name.
        new B3Printer(app, "11:22:33:44:55:66", "Speaker X");
        B3Printer printer = new B3Printer(app, "AA:BB:CC:DD:EE:01", "B3S_P-0042");
        Host.tap(app, "SK/101");
        Host.waitFor(app, "Change status");
        Host.tap(app, "Label");
        Host.waitFor(app, "Find via Bluetooth");
        Host.confirm();
        Host.choose("B3S_P-0042");
        Host.confirm();
        // Polls up to 200 times at 50 ms, idling the main looper each time so the printer's
        // replies reach the activity.
        for (int i = 0; i < 200 && !"Label printed.".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Label printed.", ShadowToast.getTextOfLatestToast());
        assertEquals(3, printer.density);
        // 240 rows of 400 dots at density 3, the same page size that B3PacketTest prints.
        assertEquals(240, printer.page.size());
        assertEquals(400, printer.width);
        String page = printer.printed();
        // Row 8 of the printed page starts with 8 '.' cells followed by 8 '#' cells.
        assertTrue(page.split("\n")[8].startsWith("........########"));
        // The chosen printer's address is stored under a key made from the panel URL.
        assertEquals("AA:BB:CC:DD:EE:01", Updates.prefs(app).getString("printer." + panel.url(), ""));

        // The panel now refuses labels with a 409, after which the toast shows and the Label
        // action is gone.
        panel.labels(false);
        Host.tap(app, "Label");
        Host.waitForToast("Equipment labels are turned off in the panel.");
        assertFalse(Host.screen(app).contains("Label\n"));
    }
}
