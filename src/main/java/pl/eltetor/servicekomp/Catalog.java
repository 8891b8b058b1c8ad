/*
 * Loads a tab-separated catalog into categories grouped by brand and ranks entries against search
 * text. Matching works on normalized strings that keep only lowercase letters and digits, so
 * spacing and punctuation are ignored. options picks a category's brands or models, and search
 * orders them exact first, then prefix, then substring matches.
 */
package pl.eltetor.servicekomp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Catalog {
    /**
     * Example: "Note Book Pro" normalizes to "notebookpro" and yields "laptop"; a type with no
     * keyword yields "".
     */
    static String kind(String type) {
        String normalized = normalize(type);
        if (normalized.contains("laptop") || normalized.contains("notebook")
                || normalized.contains("macbook"))
            return "laptop";
        if (normalized.contains("konsol") || normalized.contains("console"))
            return "console";
        return "";
    }

    static String normalize(String value) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isLetterOrDigit(c)) out.append(Character.toLowerCase(c));
        }
        return out.toString();
    }

    static final class Entry {
        final String brand, name, detail;
        final String[] terms;

        Entry(String brand, String name, String detail, List<String> terms) {
            this.brand = brand;
            this.name = name;
            this.detail = detail;
            this.terms = new String[terms.size()];
            for (int i = 0; i < this.terms.length; i++)
                this.terms[i] = normalize(terms.get(i));
        }

        /**
         * Returns 3 for an exact term, 2 for a prefix, 1 for a substring and 0 for no match; an
         * empty query ranks 1. The query must already be normalized.
         */
        int rank(String query) {
            if (query.isEmpty()) return 1;
            int best = 0;
            for (String term : terms) {
                if (term.equals(query)) return 3;
                if (term.startsWith(query)) best = 2;
                else if (best == 0 && term.contains(query)) best = 1;
            }
            return best;
        }
    }

    /**
     * Maps category to brand to entries. Brands keep their file order through the LinkedHashMap.
     */
    private final Map<String, Map<String, List<Entry>>> categories = new HashMap<>();

    Catalog(InputStream stream) throws IOException {
        try (BufferedReader input = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8))) {
            String row;
            while ((row = input.readLine()) != null) {
                String[] fields = row.split("\t");
                // Each row is category, brand, name, then optional search terms; rows with fewer
                // than three fields are skipped.
                if (fields.length < 3) continue;
                String category = fields[0], brand = fields[1], name = fields[2];
                // The name and "brand name" are always searchable.
                List<String> terms = new ArrayList<>(Arrays.asList(name, brand + " " + name));
                String detail = brand;
                for (int i = 3; i < fields.length; i++) {
                    terms.add(fields[i]);
                    // Only the first two extra fields join detail, but every extra field becomes a
                    // search term.
                    if (i < 5) detail += "  ·  " + fields[i];
                }
                categories.computeIfAbsent(category, key -> new LinkedHashMap<>())
                        .computeIfAbsent(brand, key -> new ArrayList<>())
                        .add(new Entry(brand, name, detail, terms));
            }
        }
    }

    List<Entry> options(String category, boolean brands, String brand) {
        Map<String, List<Entry>> grouped = categories.get(category);
        if (grouped == null) return new ArrayList<>();
        // brand must not be null, even when brands is true. A blank brand keeps the entries of
        // every brand.
        String wanted = normalize(brand);
        List<Entry> out = new ArrayList<>();
        for (Map.Entry<String, List<Entry>> byBrand : grouped.entrySet()) {
            // Brand mode returns one synthetic entry per brand, whose detail is its model count.
            if (brands) out.add(new Entry(byBrand.getKey(), byBrand.getKey(),
                    "" + byBrand.getValue().size(), Collections.singletonList(byBrand.getKey())));
            else if (wanted.isEmpty() || normalize(byBrand.getKey()).equals(wanted))
                out.addAll(byBrand.getValue());
        }
        return out;
    }

    static List<Entry> search(List<Entry> entries, String raw) {
        String query = normalize(raw);
        // An empty query returns the input list itself; otherwise entries ranked 0 are dropped.
        if (query.isEmpty()) return entries;
        List<Entry> exact = new ArrayList<>(), starts = new ArrayList<>(), contains = new ArrayList<>();
        for (Entry entry : entries) {
            switch (entry.rank(query)) {
                case 3: exact.add(entry); break;
                case 2: starts.add(entry); break;
                case 1: contains.add(entry); break;
            }
        }
        exact.addAll(starts);
        exact.addAll(contains);
        return exact;
    }
}
