/*
 * Shows a screenshot-protected dialog that previews a label bitmap, then asks for Bluetooth
 * permissions, scans over BLE for printers matching the chosen profile, and prints to the one the
 * user picks on a background thread. preview stores the bitmap, profile, density and a per-uid
 * preference key. The permission result starts search, a list tap leads to print, and each step
 * replaces the single current dialog through show. The scanner, scan callback and timeout are
 * shared state, and stopSearch tears them down together on dismiss, timeout, scan failure or
 * printer choice.
 */
package pl.eltetor.servicekomp;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog z podglądem etykiety i drukarkami przeskanowanymi leniwie przez Bluetooth.
 */
final class LabelPicker {
    private final MainActivity activity;
    private final ActivityResultLauncher<String[]> permission;
    /**
     * Main-thread handler used only for the scan timeout; stopSearch removes all of its pending
     * callbacks.
     */
    private final Handler timer = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private ScanCallback callback;
    private Bitmap label;
    private String profile, scope;
    private int density;
    /**
     * True while a print thread runs; it blocks new previews and prints and is reset on the UI
     * thread.
     */
    private boolean printing;
    /**
     * The one dialog on screen; show dismisses the previous one before replacing it.
     */
    private AlertDialog dialog;

    LabelPicker(MainActivity activity) {
        this.activity = activity;
        // Registered in the constructor because activity result launchers must be registered
        // before the activity is started.
        permission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), results -> {
                    // The result is ignored if dismiss cleared the label while the permission
                    // prompt was open, or if printing is no longer allowed.
                    if (label == null || !activity.canPrint()) return;
                    if (results.containsValue(false)) {
                        activity.toast(activity.tr("Zezwól na wyszukiwanie drukarek w ustawieniach aplikacji.",
                                "Allow printer discovery in app settings."));
                    } else {
                        search();
                    }
                });
    }

    private void stopSearch() {
        timer.removeCallbacksAndMessages(null);
        if (scanner != null && callback != null) {
            try {
                scanner.stopScan(callback);
            } catch (RuntimeException ignored) {
                // Nieudane zakończenie sesji nie może zatrzymać widoku.
            }
        }
        // Clearing callback makes late results from the old callback return early, since each one
        // compares the field with itself.
        scanner = null;
        callback = null;
    }

    void dismiss() {
        stopSearch();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        // With label null, a late permission result or print request does nothing.
        label = null;
    }

    private void show(AlertDialog.Builder builder) {
        if (dialog != null) dialog.dismiss();
        dialog = builder.create();
        // FLAG_SECURE blocks screenshots and display of this window on non-secure screens.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.setOnDismissListener(active -> {
            // Compares against the field when the listener runs, so a dialog that show has already
            // replaced does not stop a search started for its successor.
            if (active == dialog) stopSearch();
        });
        dialog.show();
    }

    void preview(Bitmap preview, int width, int height, String model, int density, String uid) {
        // Only b1, b3s and auto with density 1 to 5 are accepted, and b1 labels may be at most 50
        // mm wide; these checks throw even while printing.
        if (density < 1 || density > 5 || (!"b1".equals(model) && !"b3s".equals(model) && !"auto".equals(model))
                || ("b1".equals(model) && width > 50)) throw new IllegalArgumentException();
        if (printing) {
            activity.toast(activity.tr("Drukowanie w toku.", "Printing in progress."));
            return;
        }
        // The bitmap must have exactly 8 pixels per millimetre, so a 50 × 30 mm label needs a 400
        // × 240 bitmap.
        if (width < 30 || width > 75 || height < 20 || height > 80 || preview == null
                || preview.getWidth() != width * 8 || preview.getHeight() != height * 8)
            throw new IllegalArgumentException();
        label = preview;
        profile = model;
        this.density = density;
        // Preference key that holds the address of the last printer used for this uid.
        scope = "printer." + uid;
        ImageView image = new ImageView(activity);
        image.setImageBitmap(preview);
        image.setAdjustViewBounds(true);
        // 16 dp converted to pixels, so 32 px at density 2.0.
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 16.0F);
        image.setPadding(padding, padding, padding, padding);
        image.setMaxHeight(activity.getResources().getDisplayMetrics().heightPixels / 2);
        show(new AlertDialog.Builder(activity)
                .setTitle("NIIMBOT" + ("b1".equals(model) ? " B1" : "b3s".equals(model) ? " B3S_P" : "")
                        + "  ·  " + width + " × " + height + " mm")
                .setView(image)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(activity.tr("Szukaj przez Bluetooth", "Find via Bluetooth"),
                        (active, choice) -> {
                            try {
                                // API 31 and newer need the Bluetooth scan and connect
                                // permissions; older releases need fine location for BLE scanning.
                                permission.launch(Build.VERSION.SDK_INT >= 31
                                        ? new String[]{Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_CONNECT}
                                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                            } catch (RuntimeException e) {
                                activity.toast("Bluetooth");
                            }
                        }));
    }

    private void search() {
        try {
            BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
            BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
            // The scanner field is assigned inside the condition so that stopSearch can later stop
            // this scan.
            if (adapter == null || !adapter.isEnabled()
                    || (scanner = adapter.getBluetoothLeScanner()) == null) {
                activity.toast(activity.tr("Włącz Bluetooth i spróbuj ponownie.",
                                "Enable Bluetooth and try again."));
                return;
            }
            // printers and names stay index-aligned because every insert uses the same position in
            // both, so a tap at choice maps to printers.get(choice).
            List<BluetoothDevice> printers = new ArrayList<>();
            ArrayAdapter<String> names = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
            show(new AlertDialog.Builder(activity)
                    .setTitle(activity.tr("Szukam NIIMBOT…", "Finding NIIMBOT…"))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setAdapter(names, (active, choice) -> {
                        // Scanning stops before the confirmation dialog, so the list cannot shift
                        // while the user decides.
                        stopSearch();
                        BluetoothDevice selected = printers.get(choice);
                        show(new AlertDialog.Builder(activity)
                                .setTitle(names.getItem(choice))
                                .setMessage(activity.tr("Wydrukować jedną etykietę?",
                                        "Print one label?"))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(activity.tr("Drukuj", "Print"),
                                        (confirm, ignored) -> print(selected)));
                    }));
            callback = new ScanCallback() {
                @Override
                public void onScanResult(int type, ScanResult result) {
                    // Results delivered to a callback that has been cleared or replaced are
                    // ignored.
                    if (callback != this) return;
                    if (result.getScanRecord() == null) return;
                    String name = result.getScanRecord().getDeviceName();
                    if (name == null) name = result.getDevice().getName();
                    // Devices already listed are dropped, because a scan reports the same device
                    // repeatedly.
                    if (!B3Packet.matches(name, profile) || printers.contains(result.getDevice()))
                        return;
                    String address = result.getDevice().getAddress();
                    boolean remembered = address.equals(Updates.prefs(activity).getString(scope, ""));
                    // The remembered printer is inserted at index 0 with a star, and others are
                    // appended; if two printers are listed when it appears, they shift to indices
                    // 1 and 2.
                    int position = remembered ? 0 : printers.size();
                    printers.add(position, result.getDevice());
                    names.insert((remembered ? "★ " : "") + name, position);
                    dialog.setTitle(activity.tr("Wybierz drukarkę", "Select printer"));
                }

                @Override
                public void onScanFailed(int error) {
                    if (callback != this) return;
                    stopSearch();
                    dialog.setTitle(activity.tr("Błąd Bluetooth", "Bluetooth error")
                            + " · " + error);
                }
            };
            // A null filter list reports every advertising device; onScanResult does the
            // filtering.
            scanner.startScan(null, new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
            // After 14 s the scan stops, printers already found remain selectable, and an empty
            // list turns the title into a hint.
            timer.postDelayed(() -> {
                stopSearch();
                if (printers.isEmpty()) dialog.setTitle(activity.tr(
                        "Nie znaleziono zgodnej drukarki. Sprawdź zasilanie i rozłącz inne aplikacje.",
                        "No compatible printer found. Check power and disconnect other apps."));
            }, 14_000);
        } catch (RuntimeException e) {
            // Runtime failures, such as a denied permission, clear partial scan state before the
            // toast.
            stopSearch();
            activity.toast(activity.tr("Nie można wyszukać drukarki.",
                    "Could not search for printer."));
        }
    }

    private void print(BluetoothDevice device) {
        if (printing || label == null || !activity.canPrint()) return;
        // Captured locally so that dismiss clearing label cannot affect a running print.
        Bitmap artwork = label;
        printing = true;
        show(new AlertDialog.Builder(activity)
                .setTitle("NIIMBOT")
                .setMessage(activity.tr("Drukowanie…", "Printing…"))
                .setCancelable(false));
        // Held locally because the dialog field may be replaced before the print ends.
        AlertDialog progress = this.dialog;
        new Thread(() -> {
            String message;
            try (B3Ble ble = new B3Ble()) {
                ble.run(activity.getApplicationContext(), device, artwork, profile, density);
                // Only a successful print stores this address, which later puts the printer first
                // in the list.
                Updates.prefs(activity).edit().putString(scope, device.getAddress()).apply();
                message = activity.tr("Wydrukowano etykietę.", "Label printed.");
            } catch (Exception e) {
                // An exception with the message "model" gets a model and width hint; any other
                // failure is reported as unconfirmed.
                message = "model".equals(e.getMessage())
                        ? activity.tr("Sprawdź model i szerokość etykiety w panelu.",
                        "Check model and label width in the panel.")
                        : activity.tr("Brak potwierdzenia. Przed kolejną próbą sprawdź połączenie i rolkę.",
                        "Print unconfirmed. Check the connection and roll before retrying.");
            }
            String finalMessage = message;
            // printing is reset on the UI thread, where it is read; the dismiss and toast are
            // skipped once the activity is destroyed.
            activity.runOnUiThread(() -> {
                printing = false;
                if (!activity.isDestroyed()) {
                    progress.dismiss();
                    activity.toast(finalMessage);
                }
            });
        }, "NIIMBOT").start();
    }
}
