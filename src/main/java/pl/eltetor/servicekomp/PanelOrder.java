/*
 * Helpers for ordering panel keys and wrapping a selection index.
 */
package pl.eltetor.servicekomp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class PanelOrder {
    /**
     * Keys from order that are present in rows come first, in that order; the remaining rows
     * follow in iteration order, duplicates collapse, and order keys missing from rows are
     * dropped.
     */
    static List<String> keys(List<String> order, Iterator<String> rows) {
        Set<String> remaining = new LinkedHashSet<>();
        rows.forEachRemaining(remaining::add);
        List<String> result = new ArrayList<>();
        for (String key : order) {
            if (remaining.remove(key)) result.add(key);
        }
        result.addAll(remaining);
        return result;
    }

    /**
     * Wraps in both directions: current 0, delta -1, size 4 gives 3; size 0 throws
     * ArithmeticException.
     */
    static int move(int current, int delta, int size) {
        return Math.floorMod(current + delta, size);
    }
}
