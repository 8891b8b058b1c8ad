/*
 * Checks one inbox snapshot against the last saved cursor. Valid events go to available. Events
 * above the cursor become fresh, and those plus still-listed pending ones become unread. A
 * negative saved cursor means there is no history, so nothing is fresh or unread and only the
 * cursor advances.
 */
package pl.eltetor.servicekomp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class AssignmentFeed {
    final String channel;
    final Map<Long, String> available = new LinkedHashMap<>();
    final List<Long> fresh = new ArrayList<>();
    final Set<String> unread = new LinkedHashSet<>();
    long cursor;

    AssignmentFeed(String channel, long savedCursor, Set<String> pending,
                   Map<Long, String> events) {
        this.channel = channel;
        cursor = Math.max(0L, savedCursor);
        for (Map.Entry<Long, String> event : events.entrySet()) {
            long id = event.getKey();
            String entry = Long.toString(id);
            // Example: saved cursor 10, events {9:"5", 11:"7"} and pending {"9"} give fresh [11],
            // unread {"9", "11"} and cursor 11.
            if (id <= 0L || !event.getValue().matches("[1-9][0-9]*")) continue;
            available.put(id, event.getValue());
            cursor = Math.max(cursor, id);
            if (savedCursor >= 0L && id > savedCursor) fresh.add(id);
            if (savedCursor >= 0L && (id > savedCursor || pending.contains(entry))) {
                unread.add(entry);
            }
        }
    }
}
