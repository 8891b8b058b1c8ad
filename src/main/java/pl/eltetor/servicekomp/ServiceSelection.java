/*
 * Tracks the selected service codes with their prices in cents and keeps a free-text notes string
 * in step with them. Selecting a code appends its label as a line of the notes. Deselecting a code
 * removes that line only if this object added it and no remaining selection uses the same label.
 * The price text shown to the user comes from the sum of the prices unless manual is set.
 */
package pl.eltetor.servicekomp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ServiceSelection {
    final LinkedHashMap<String, Long> selected = new LinkedHashMap<>();
    /**
     * inserted holds only the labels this object appended itself, so labels the user typed are
     * never removed. labels maps each selected code to its label.
     */
    private final Set<String> inserted = new HashSet<>(); final Map<String, String> labels = new HashMap<>(); boolean manual;
    String toggle(String code, String label, long priceCents, String notes) {
        // The -1 limit keeps trailing empty lines, so "a\n" splits into "a" and "".
        List<String> out = new ArrayList<>(Arrays.asList(notes.split("\n", -1)));
        if (selected.remove(code) != null) {
            labels.remove(code);
            // If two codes share the label "Cleaning", deselecting one leaves the line in place.
            // Deselecting the second removes the last occurrence of the line.
            if (!labels.containsValue(label) && inserted.remove(label)) { int at = out.lastIndexOf(label); if (at >= 0) out.remove(at); }
        } else {
            labels.put(code, label); selected.put(code, Math.max(0L, priceCents));
            // A trailing empty line is dropped before appending, so "a\n" plus "Cleaning" becomes
            // "a\nCleaning". Negative prices are stored as 0.
            if (!out.contains(label)) { inserted.add(label); if (!out.isEmpty() && out.get(out.size() - 1).isEmpty()) out.remove(out.size() - 1); out.add(label); }
        }
        return String.join("\n", out);
    }
    long total() { long sum = 0; for (long v : selected.values()) sum += v; return sum; }
    /**
     * Counts selections stored at zero cents, which includes any that were given a negative price.
     */
    int pending() { return Collections.frequency(selected.values(), 0L); }
    /**
     * For example, 12345 gives "123.45". Locale.ROOT keeps the dot as the decimal separator.
     */
    static String amount(long cents) { return String.format(Locale.ROOT, "%d.%02d", cents / 100, cents % 100); }
    String price(String current) { return manual ? current : total() == 0 ? "" : amount(total()); }
}
