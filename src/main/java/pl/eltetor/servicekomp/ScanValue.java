/*
 * Classifies one scanned string as a serial number, an order number or a plain code, or returns
 * null when it fits none of them. Every result passes through checked, which trims the value and
 * rejects it unless it matches VALID. URL text is accepted only when its path ends in /status and
 * it has an nr parameter. Any other text that contains a scheme separator, a #pair= fragment or a
 * question mark is rejected before the label patterns run.
 */
package pl.eltetor.servicekomp;

import java.net.URI;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class ScanValue {
    final String type, value;
    private ScanValue(String type, String value) { this.type = type; this.value = value; }
    /**
     * The label must start the text or follow a line break or one of ; , |. The captured value has
     * 3 to 100 characters and must end at whitespace, at the end of the text or at a separator.
     * For example, "Model X; SN: AB123" captures "AB123".
     */
    private static final Pattern SERIAL = Pattern.compile("(?i)(?:^|[\\r\\n;,|])\\s*(?:S\\s*/?\\s*N|SERIAL(?:[ _-]?(?:NUMBER|NO\\.?))?|SERVICE[ _-]?TAG)\\s*(?:[:=#]\\s*|\\s+)([A-Za-z0-9][A-Za-z0-9._/-]{2,99})(?=\\s|$|[;,|])");
    /**
     * The whole text must be one prefix and then the value. After a keyword, at least one
     * whitespace character is required, so "ORDER: 55" matches but "ORDER:55" does not.
     */
    private static final Pattern ORDER = Pattern.compile("(?iu)^(?:#\\s*|(?:NR\\.?\\s+ZLECENIA|ZLECENIE|ORDER(?:\\s+NO\\.?)?|PUBLIC_NUMBER)\\s*[:=#]?\\s+)(.+)$");
    private static final Pattern VALID = Pattern.compile("[\\p{L}\\p{N}][\\p{L}\\p{N}._ /+-]{2,99}");
    /**
     * Returns null rather than throwing, so callers treat invalid values the same as unrecognised
     * scans.
     */
    private static ScanValue checked(String type, String value) {
        String clean = value.trim();
        return VALID.matcher(clean).matches() ? new ScanValue(type, clean) : null;
    }
    static ScanValue parse(String raw) {
        // Input longer than 2048 characters is rejected before any regex runs on it.
        if (raw == null || raw.length() > 2048) return null; String text = raw.trim();
        if (text.regionMatches(true, 0, "http://", 0, 7) || text.regionMatches(true, 0, "https://", 0, 8) || text.startsWith("/status?")) {
            try {
                URI u = URI.create(text);
                // Only the first nr key, matched without regard to case, counts. Its value is
                // URL-decoded before validation, so "/status?nr=SRV%2D7" gives the order "SRV-7".
                // Any parse or decode exception yields null.
                if (u.getPath() != null && u.getPath().matches("(?i).*/status/?") && u.getRawQuery() != null)
                    for (String p : u.getRawQuery().split("&")) { int eq = p.indexOf('='); if (eq > 0 && p.substring(0, eq).equalsIgnoreCase("nr")) return checked("order", URLDecoder.decode(p.substring(eq + 1), "UTF-8")); }
            } catch (Exception e) { return null; }
            // A URL without a matching path or nr parameter is never treated as a plain code.
            return null;
        }
        if (text.contains("://") || text.contains("#pair=") || text.contains("?")) return null;
        // Serial labels are searched for anywhere in the text, so they take precedence over order
        // prefixes.
        Matcher serial = SERIAL.matcher(text); if (serial.find()) return checked("serial", serial.group(1));
        Matcher order = ORDER.matcher(text); if (order.matches()) return checked("order", order.group(1));
        if (text.matches("(?i)SRV-[A-Z0-9-]+")) return checked("order", text);
        // The fallback still has to pass VALID, so text shorter than 3 characters gives null.
        return checked("code", text);
    }
}
