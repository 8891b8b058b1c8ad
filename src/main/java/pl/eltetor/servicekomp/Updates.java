/*
 * Reads release.json from a fixed source and compares its code with the installed versionCode. It
 * then downloads or reuses the APK cached under cache/updates and checks its size and SHA-256.
 * Before returning the file, it verifies the package name, the version and a single matching
 * signing certificate. The instance side follows MainActivity's lifecycle: resume sets foreground,
 * polls every minute and schedules UpdateJob. check runs download off the main thread and shows a
 * dialog, and install either starts the system installer or sends the user to the unknown-sources
 * setting first. Snoozes live in the "updates" preferences and apply to automatic checks only.
 */
package pl.eltetor.servicekomp;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class Updates {
    /**
     * foreground is static and volatile because UpdateJob reads it from its worker thread.
     */
    static final String CHANNEL = "releases"; static final int NOTICE = 7725; static volatile boolean foreground;
    private static final String SOURCE = "https://updates.example/_uAPK/";
    /**
     * ready is the APK offered by the most recent dialog, and install opens it. The Handler runs
     * poll on the main thread.
     */
    private final Handler timer = new Handler(Looper.getMainLooper()); private Runnable poll; private File ready;
    /**
     * running marks a check in flight, showing marks a visible dialog, and request marks a wait
     * for return from the install-permission settings. Any of them blocks a new check.
     */
    private boolean running, showing, request;
    static SharedPreferences prefs(Context context) { return context.getSharedPreferences("updates", Context.MODE_PRIVATE); }
    /**
     * Records the file name and a deadline. download then returns null for that same name until
     * the deadline passes, unless manual is set. For example, 21_600_000 ms is 6 hours.
     */
    static void snooze(Context context, File apk, long millis) { prefs(context).edit().putString("version", apk.getName()).putLong("after", System.currentTimeMillis() + millis).apply(); }
    /**
     * Needs a FileProvider registered under the package name plus ".files" that covers the cache
     * updates directory.
     */
    static Uri share(Context context, File apk) { return FileProvider.getUriForFile(context, context.getPackageName() + ".files", apk); }
    /**
     * Redirects and caches are disabled. A non-200 status, or a body that grows past max bytes,
     * throws an IOException.
     */
    private static byte[] fetch(String name, int max) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SOURCE + name).openConnection(); c.setConnectTimeout(9000); c.setReadTimeout(25000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
        try { if (c.getResponseCode() != 200) throw new IOException(); try (InputStream in = c.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[32768]; for (int r; (r = in.read(buf)) != -1;) { out.write(buf, 0, r); if (out.size() > max) throw new IOException(); } return out.toByteArray(); } } finally { c.disconnect(); }
    }
    /**
     * static synchronized, so the background job and the activity never download at the same time.
     * Returns null when the release is not newer or is snoozed.
     */
    static synchronized File download(Context context, boolean manual) throws Exception {
        JSONObject meta = new JSONObject(new String(fetch("release.json", 8192), "UTF-8")); PackageManager pm = context.getPackageManager(); PackageInfo self = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // The name pattern allows no slash, which keeps the file directly inside dir.
        int code = meta.getInt("code"); if (code <= self.versionCode) return null; String name = meta.getString("apk"); if (!name.matches("ServiceKomp-[0-9.]+\\.apk")) throw new IOException();
        File dir = new File(context.getCacheDir(), "updates"); dir.mkdirs(); File apk = new File(dir, name);
        // The snooze is checked only after the version test and before any download.
        if (!manual && apk.getName().equals(prefs(context).getString("version", "")) && prefs(context).getLong("after", 0) > System.currentTimeMillis()) return null;
        // A cached file whose length and hash already match is reused. Otherwise the bytes go to a
        // temporary .part file, which is hashed and then renamed. The finally block deletes the
        // part, which is a no-op once the rename has succeeded.
        if (!apk.isFile() || apk.length() != meta.getLong("bytes") || !checksum(apk).equalsIgnoreCase(meta.getString("sha256"))) {
            byte[] data = fetch(name, 32 * 1024 * 1024); File part = File.createTempFile("update", ".part", dir);
            try { try (FileOutputStream out = new FileOutputStream(part)) { out.write(data); } if (!meta.getString("sha256").equalsIgnoreCase(checksum(part)) || !part.renameTo(apk)) throw new IOException(); } finally { part.delete(); }
        }
        // Accept only an APK of this package, at the announced version, signed with the same single certificate.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        // A rejected file is deleted, so the next call downloads it again instead of reusing it.
        if (archive == null || !self.packageName.equals(archive.packageName) || archive.versionCode != code || self.signatures == null || self.signatures.length != 1 || !Arrays.equals(archive.signatures, self.signatures)) { apk.delete(); throw new IOException(); }
        return apk;
    }
    /**
     * Produces 64 lowercase hex digits, which callers compare without regard to case.
     */
    static String checksum(File file) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(file)) { byte[] buffer = new byte[32768]; for (int read; (read = in.read(buffer)) != -1;) md.update(buffer, 0, read); }
        StringBuilder out = new StringBuilder(); for (byte value : md.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff)); return out.toString();
    }

    /**
     * download runs on a new thread, and every result is handled on the UI thread. An automatic
     * check shows no dialog while activity.saving() is true.
     */
    void check(MainActivity activity, boolean manual) {
        if (running || showing || request || !activity.available()) return; running = true;
        new Thread(() -> {
            try {
                File apk = download(activity, manual);
                activity.runOnUiThread(() -> {
                    running = false; if (!activity.available()) return;
                    if (apk == null) { if (manual) activity.toast(activity.tr("Masz aktualną wersję.", "Your app is up to date.")); }
                    else if (manual || !activity.saving()) {
                        // Cancels the background notification because the dialog now offers the
                        // same update.
                        ready = apk; showing = true; activity.getSystemService(NotificationManager.class).cancel(Updates.NOTICE);
                        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(activity.tr("Dostępna aktualizacja", "Update available"))
                                .setMessage(apk.getName().replace(".apk", "") + "\n" + activity.tr("Pobrano i sprawdzono podpis. Zapisz pracę przed instalacją.", "Downloaded and signature verified. Save your work before installing."))
                                .setNegativeButton(activity.tr("Później", "Later"), (d, w) -> snooze(activity, apk, 21_600_000))
                                .setPositiveButton(activity.tr("Aktualizuj", "Update"), (d, w) -> { Updates.snooze(activity, apk, 15 * 60_000); install(activity); })
                                .setOnCancelListener(d -> snooze(activity, apk, 21_600_000)).create();
                        // Clearing showing only on dismiss keeps checks blocked for as long as the
                        // dialog is on screen.
                        dialog.setOnDismissListener(d -> showing = false); dialog.show();
                    }
                });
            } catch (Exception problem) {
                // Failures of automatic checks stay silent, and only manual checks show a toast.
                activity.runOnUiThread(() -> { running = false; if (manual && activity.available()) activity.toast(activity.tr("Nie można sprawdzić aktualizacji.", "Update check failed.")); });
            }
        }).start();
    }
    void pause() { foreground = false; if (poll != null) timer.removeCallbacks(poll); }
    void resume(MainActivity activity) {
        // Removing the earlier poll first prevents two loops. The loop reposts itself every 60
        // seconds and stops once the activity is no longer available.
        foreground = true; if (poll != null) timer.removeCallbacks(poll); poll = () -> { if (activity.available()) { check(activity, false); timer.postDelayed(poll, 60_000); } };
        timer.postDelayed(poll, 60_000); try { UpdateJob.schedule(activity); } catch (RuntimeException ignored) {}
        // On returning from the permission settings, the pending install resumes if permission was
        // granted, and no check runs this time. Because request is cleared here, later polls check
        // again.
        if (request) { request = false; if (activity.getPackageManager().canRequestPackageInstalls()) install(activity); }
        else check(activity, false);
    }
    void install(MainActivity activity) {
        try {
            // Without install permission, request is set and the system settings page opens.
            // resume finishes the install afterwards.
            if (!activity.getPackageManager().canRequestPackageInstalls()) { request = true; activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); return; }
            // The read grant lets the installer open the FileProvider URI.
            activity.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Updates.share(activity, ready), "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception problem) { activity.toast(activity.tr("Instalacja niedostępna.", "Installer unavailable.")); }
    }
}
