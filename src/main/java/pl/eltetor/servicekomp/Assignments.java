/*
 * Keeps assignment notifications in step with the inbox carried in a server reply. sync parses the
 * inbox and builds an AssignmentFeed against the stored channel and cursor. It cancels
 * notifications for events no longer unread, saves the new channel, cursor and pending set, and
 * may post alerts for fresh events; seen and clear trim that same saved state. Notifications use
 * tag "sk" plus the event id with id 1, and clear, seen and sync are synchronized so their
 * preference read-modify-writes do not interleave.
 */
package pl.eltetor.servicekomp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Assignments {
    static final String ACTION = "pl.eltetor.servicekomp.ASSIGNMENT";
    private static final String CHANNEL = "assignments";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("assignments", Context.MODE_PRIVATE);
    }

    static synchronized void clear(Context context) {
        SharedPreferences preferences = prefs(context);
        for (String entry : preferences.getStringSet("pending", Collections.emptySet())) {
            context.getSystemService(NotificationManager.class).cancel("sk" + entry, 1);
        }
        // Clearing drops channel, cursor and pending, so the next sync starts from cursor -1 and
        // records the whole inbox without alerts.
        preferences.edit().clear().apply();
    }

    static synchronized void seen(Context context, AssignmentFeed feed, long id) {
        // A feed whose channel differs from the stored one leaves saved state and notifications
        // untouched.
        if (!feed.channel.equals(prefs(context).getString("channel", ""))) return;
        // Copied because the set returned by getStringSet must not be modified in place.
        Set<String> pending = new HashSet<>(prefs(context).getStringSet("pending", Collections.emptySet()));
        pending.remove(id + "");
        feed.unread.remove(id + "");
        prefs(context).edit().putStringSet("pending", pending).apply();
        context.getSystemService(NotificationManager.class).cancel("sk" + id, 1);
    }

    static synchronized AssignmentFeed sync(Context context, JSONObject reply,
                                            boolean notify) {
        JSONObject inbox = reply.optJSONObject("inbox");
        if (inbox == null) return null;
        String channel = inbox.optString("channel", "");
        JSONArray entries = inbox.optJSONArray("entries");
        // The reply yields null unless the channel is exactly 64 lowercase hex characters and
        // entries is an array.
        if (!channel.matches("[a-f0-9]{64}") || entries == null) return null;
        Map<Long, String> unread = new LinkedHashMap<>();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null) {
                // Keyed by event number. A missing event becomes 0, which AssignmentFeed later
                // drops, and a repeated event keeps the last id.
                unread.put(entry.optLong("event", 0L), entry.optString("id", ""));
            }
        }
        SharedPreferences preferences = prefs(context);
        boolean sameChannel = channel.equals(preferences.getString("channel", ""));
        Set<String> oldPending =
                preferences.getStringSet("pending", Collections.emptySet());
        // A changed channel passes -1, so its existing entries are recorded but none are fresh or
        // unread.
        AssignmentFeed feed = new AssignmentFeed(channel,
                sameChannel ? preferences.getLong("cursor", -1L) : -1L, oldPending, unread);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        for (String pending : oldPending) {
            if (!feed.unread.contains(pending)) manager.cancel("sk" + pending, 1);
        }
        preferences.edit()
                .putString("channel", channel)
                .putLong("cursor", feed.cursor)
                .putStringSet("pending", new HashSet<>(feed.unread))
                .apply();
        // The state above is saved even when notify is false, alerts are disabled or nothing is
        // fresh.
        if (!notify || !manager.areNotificationsEnabled() || feed.fresh.isEmpty()) {
            return feed;
        }
        boolean polish = AppLanguage.polish(context);
        NotificationChannel notifications = new NotificationChannel(
                CHANNEL,
                polish ? "Przydzielone zlecenia" : "Assigned orders",
                NotificationManager.IMPORTANCE_DEFAULT);
        manager.createNotificationChannel(notifications);
        int posted = 0;
        for (long id : feed.fresh) {
            // At most five alerts are posted per sync; later fresh events stay unread without an
            // alert.
            if (posted++ >= 5) break;
            // The event id, cast to int, is the request code, which separates intents of events
            // whose ids differ as ints, so FLAG_UPDATE_CURRENT does not overwrite another event's
            // extras.
            PendingIntent open = PendingIntent.getActivity(
                    context, (int) id,
                    new Intent(context, MainActivity.class).setAction(ACTION)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("event", id).putExtra("channel", channel),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Notification alert = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(R.drawable.ic_jobs)
                    .setContentTitle("ServiceKomp")
                    .setContentText(polish ? "Przypisano Ci zlecenie. Dotknij, aby otworzyć."
                            : "New assignment. Tap to open.")
                    .setVisibility(Notification.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true).setAutoCancel(true)
                    .setContentIntent(open).build();
            try {
                // A SecurityException skips only this alert; the loop goes on to the next event.
                manager.notify("sk" + id, 1, alert);
            } catch (SecurityException ignored) { }
        }
        return feed;
    }

    /**
     * Runs without the UI: it pings the configured endpoint with watch=1 and syncs the reply with
     * alerts. A missing endpoint or token, or any exception, ends it quietly.
     */
    static void background(Context context) {
        Device identity = new Device(context);
        String endpoint = identity.url();
        if (endpoint == null) return;
        try {
            String token = identity.read(endpoint);
            if (token == null) return;
            JSONObject reply = Device.send(endpoint, "ping", token,
                    Collections.singletonMap("watch", "1"), Collections.emptyList(),
                    AppLanguage.polish(context));
            // Never act on a reply requested before the user signed out or reconfigured.
            if (!Updates.foreground && endpoint.equals(identity.url())
                    && token.equals(identity.read(endpoint))) {
                sync(context, reply, true);
            }
        } catch (Exception ignored) {
            // Failures are silently ignored.
        }
    }
}
