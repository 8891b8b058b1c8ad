/*
 * Sends a prepared PDF byte array to the system print service on A4 media. send creates the
 * adapter and starts the job. The framework then calls onLayout, which reports a single document
 * of unknown page count, then onWrite, which copies the bytes on its own thread. Last it calls
 * onFinish, which drops the array reference.
 */
package pl.eltetor.servicekomp;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;

import java.io.IOException;
import java.io.OutputStream;

final class ProtocolPrint extends PrintDocumentAdapter {
    private final String name;
    private byte[] pdf;

    private ProtocolPrint(String name, byte[] pdf) {
        this.name = name;
        this.pdf = pdf;
    }

    static void send(Activity activity, String name, byte[] pdf) {
        PrintManager manager = activity.getSystemService(PrintManager.class);
        // Thrown when no print manager is available, leaving the caller to handle it.
        if (manager == null) throw new IllegalStateException();
        manager.print(name, new ProtocolPrint(name, pdf),
                new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes attributes,
                         CancellationSignal cancellation, LayoutResultCallback callback,
                         Bundle metadata) {
        if (cancellation.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // false reports the content as unchanged across layout passes, since the PDF bytes do not
        // depend on the attributes.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name + ".pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build(), false);
    }

    @Override
    public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination,
                        CancellationSignal cancellation, WriteResultCallback callback) {
        // Read into a local before the thread starts, so onFinish clearing the field cannot break
        // a write already in progress.
        byte[] document = pdf;
        new Thread(() -> {
            try (OutputStream output = new ParcelFileDescriptor.AutoCloseOutputStream(destination)) {
                // Cancellation is checked between 16 KiB chunks, so a 40 KiB PDF is written as 16,
                // 16 and 8 KiB.
                for (int offset = 0; offset < document.length && !cancellation.isCanceled();
                     offset += 16 * 1024) {
                    output.write(document, offset, Math.min(16 * 1024, document.length - offset));
                }
            } catch (IOException e) {
                if (cancellation.isCanceled()) callback.onWriteCancelled();
                else callback.onWriteFailed("PDF");
                return;
            }
            // A cancel that ends the loop early is reported as cancelled, not finished.
            if (cancellation.isCanceled()) callback.onWriteCancelled();
            else callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        }, "Print PDF").start();
    }

    @Override
    public void onFinish() {
        // Kopia PDF nie powinna żyć dłużej niż zadanie drukowania.
        pdf = null;
    }
}
