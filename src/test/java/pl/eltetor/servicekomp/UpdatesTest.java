/*
 * Robolectric tests of the app updating itself from a stub panel that serves the files under
 * target/update. The installed package's versionCode and signing certificate are changed in place
 * in Robolectric's package manager. The app is then driven to check, download and verify a release
 * and hand the APK to the installer. A test also runs UpdateJob by hand and expects both an update
 * notification and an assignment notification. ArchiveParser is registered as a shadow next to
 * LockPrompt.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LockPrompt.class, ArchiveParser.class})
public class UpdatesTest {
    // A relative path, resolved from the working directory; it must hold release.cer for
    // installed() and the release files that source() serves.
    private static final File RELEASES = new File("target/update");

    /** The installed app, signed with the release key, at versionCode. */
    private static void installed(int versionCode) throws Exception {
        // Edits the live PackageInfo, so the app reads the new versionCode and certificate on its
        // next lookup without reinstalling.
        PackageInfo self = self();
        self.versionCode = versionCode;
        self.signatures = new Signature[]{new Signature(Files.readAllBytes(new File(RELEASES, "release.cer").toPath()))};
    }

    private static PanelServer source() throws Exception {
        PanelServer panel = Host.freshPanel();
        panel.serveUpdates(RELEASES.getAbsoluteFile());
        return panel;
    }

    private static void check(MainActivity app) {
        Host.tap(app, "⋮");
        Host.choose("Check for updates");
    }

    @Test
    public void newerReleaseIsDownloadedCheckedAndOfferedForInstall() throws Exception {
        PanelServer panel = source();
        try {
            // At 253 the unlock's automatic check finds nothing to offer and settled waits for it
            // to finish. At 252 the menu check offers ServiceKomp-2.5.3; 253 gives "up to date"
            // further down.
            installed(253);
            MainActivity app = Host.unlocked();
            settled(app);
            installed(252);
            check(app);
            Host.waitFor(app, "ServiceKomp-2.5.3\nDownloaded and signature verified.");
            Host.confirm();
            // Installing from unknown sources is not yet allowed, so Update first opens that
            // setting. Once it is allowed, onResume starts the install intent with the APK's
            // content URI and package-archive type.
            Intent settings = shadowOf(app).getNextStartedActivity();
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            app.onResume();
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("content://pl.eltetor.servicekomp.files/updates/ServiceKomp-2.5.3.apk", install.getData().toString());
            assertEquals("application/vnd.android.package-archive", install.getType());

            // Choosing Update snoozed this release for automatic checks, not for the menu's.
            ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
            settled(app);
            assertFalse(Host.screen(app).contains("Update available"));
            check(app);
            Host.waitFor(app, "Downloaded and signature verified.");
            Host.tap(app, "Later");

            installed(253);
            check(app);
            Host.waitForToast("Your app is up to date.");
            installed(252);
            // A certificate that differs from release.cer must make the check fail even though a
            // newer release exists.
            self().signatures = new Signature[]{new Signature(new byte[]{1, 2, 3})};
            check(app);
            Host.waitForToast("Update check failed.");
        } finally { panel.stop(); }
    }

    // Robolectric's own mutable PackageInfo for this app, so changes made to it are what the app
    // sees.
    private static PackageInfo self() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        return shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
    }

    /** Waits for the automatic check that unlocking starts. */
    private static void settled(MainActivity app) throws Exception {
        // Reads MainActivity's private field "updates" and Updates' boolean "running" by
        // reflection, so renaming either makes this throw NoSuchFieldException. Polls at most 200
        // times 50 ms, about 10 seconds, idling the main looper between sleeps.
        java.lang.reflect.Field updates = MainActivity.class.getDeclaredField("updates"), running = Updates.class.getDeclaredField("running");
        updates.setAccessible(true); running.setAccessible(true);
        for (int i = 0; i < 200 && running.getBoolean(updates.get(app)); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void backgroundJobPostsAssignmentsAndTheUpdate() throws Exception {
        PanelServer panel = source();
        try {
            installed(253);
            ActivityController<MainActivity> controller = Host.launch();
            MainActivity app = controller.get();
            LockPrompt.succeed();
            ShadowLooper.idleMainLooper();
            settled(app);
            Host.tap(app, "Sign in with password");
            Host.type(app, 0, panel.url()); Host.type(app, 1, "tech"); Host.type(app, 2, "secret");
            Host.tap(app, "Sign in");
            Host.waitFor(app, "Does not charge");
            // Updates.NOTICE is the scheduled job's id here and the notification id further down.
            assertTrue(app.getSystemService(JobScheduler.class).getPendingJob(Updates.NOTICE) != null);
            // The activity is stopped and the version lowered before the job runs, so any notice
            // comes from the job. Order 3 is assigned to give it an assignment to post.
            controller.pause().stop();
            installed(252);
            panel.assign("3", "tech");

            UpdateJob job = Robolectric.setupService(UpdateJob.class);
            // Under the JobService contract, true means the work goes on after the call returns,
            // hence the poll for the notification.
            assertTrue(job.onStartJob(null));
            NotificationManager manager = app.getSystemService(NotificationManager.class);
            for (int i = 0; i < 200 && shadowOf(manager).getNotification(Updates.NOTICE) == null; i++) Thread.sleep(50);
            Notification update = shadowOf(manager).getNotification(Updates.NOTICE);
            assertEquals("ServiceKomp-2.5.3 · Tap to update", shadowOf(update).getContentText().toString());
            boolean assigned = false;
            // The assignment notice is found by its "assignments" channel among all notifications,
            // not by an id.
            for (Notification notice : shadowOf(manager).getAllNotifications()) assigned |= "assignments".equals(notice.getChannelId());
            assertTrue(assigned);
        } finally { panel.stop(); }
    }
}
