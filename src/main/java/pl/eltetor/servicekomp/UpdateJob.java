/*
 * Runs in the background every 15 minutes and, only while the app is not in the foreground and
 * notifications are enabled, calls Assignments.background and then Updates.download. If a newer,
 * verified APK results, it posts a notification that opens MainActivity with the UPDATE action.
 * The job shares Updates.foreground with the activity side. onStopJob clears running, which stops
 * the worker from notifying and from calling jobFinished.
 */
package pl.eltetor.servicekomp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public final class UpdateJob extends JobService {
    /**
     * Written by onStopJob on the main thread and read by the worker thread, hence volatile.
     */
    private volatile boolean running;

    /**
     * Creating the channel on every call is harmless, because Android keeps an existing channel
     * with the same id. The job is scheduled only when none with id NOTICE is pending, so repeated
     * calls do not restart the 15-minute period. The job persists across reboots and needs any
     * network.
     */
    static void schedule(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        String name = AppLanguage.polish(context) ? "Aktualizacje aplikacji" : "App updates";
        manager.createNotificationChannel(new NotificationChannel(Updates.CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.getPendingJob(Updates.NOTICE) == null) scheduler.schedule(new JobInfo.Builder(Updates.NOTICE,
                new ComponentName(context, UpdateJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPeriodic(15 * 60_000).setPersisted(true).build());
    }

    @Override
    public boolean onStartJob(JobParameters parameters) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Returning false reports that no work is in progress, so this run ends at once.
        if (Updates.foreground || !manager.areNotificationsEnabled()) return false;
        running = true;
        // Exceptions are swallowed. jobFinished is called without a reschedule request, and only
        // if the job was not stopped in the meantime.
        new Thread(() -> {
            try {
                // Passing manual as false makes download skip a version the user snoozed.
                if (running && !Updates.foreground) Assignments.background(this); File apk = Updates.download(this, false);
                // The flags are checked again because the download can take long enough for the
                // app to come forward or the job to be stopped.
                if (apk == null || !running || Updates.foreground) return;
                // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing
                // MainActivity instead of stacking a new one.
                PendingIntent open = PendingIntent.getActivity(this, 39, new Intent(this, MainActivity.class).setAction("pl.eltetor.servicekomp.UPDATE").addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                boolean polish = AppLanguage.polish(this);
                // NOTICE serves as both the job id and the notification id. A later notice
                // replaces this one, and Updates.check cancels it when it shows its dialog.
                manager.notify(Updates.NOTICE, new Notification.Builder(this, Updates.CHANNEL).setSmallIcon(android.R.drawable.stat_sys_download_done)
                        .setContentTitle(polish ? "ServiceKomp · Dostępna aktualizacja" : "ServiceKomp · Update available")
                        .setContentText(apk.getName().replace(".apk", "") + " · " + (polish ? "Dotknij, aby zaktualizować" : "Tap to update"))
                        .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(open).build());
            } catch (Exception ignored) {} finally { if (running) jobFinished(parameters, false); }
        }).start();
        // Returning true keeps the job alive while the thread runs.
        return true;
    }

    /**
     * Returning false asks for no retry of this run. The periodic schedule stays in place.
     */
    @Override public boolean onStopJob(JobParameters parameters) { running = false; return false; }
}
