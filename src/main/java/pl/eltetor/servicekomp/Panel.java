/*
 * Normalizes a panel address to https with a lowercase host, a port only if it is not 443, and a
 * checked path, or returns null.
 */
package pl.eltetor.servicekomp;

import java.net.URI;
import java.util.Locale;

/** Normalizuje adres panelu; zwraca null dla adresów w niedozwolonej postaci. */
final class Panel {
    private Panel() {
    }

    static String parse(String raw) {
        if (raw == null || raw.length() > 1024) return null;
        try {
            String text = raw.trim();
            // Text without a scheme is treated as https.
            URI uri = URI.create(text.contains("://") ? text : "https://" + text);
            // Also rejects user info, a query, a fragment, port 0 and hosts containing a colon,
            // such as bracketed IPv6 literals.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null || uri.getPort() > 65535
                    || uri.getPort() == 0 || uri.getHost().contains(":")) return null;
            // Trailing slashes and a final /aplikacja segment are removed, so "/x/aplikacja/"
            // becomes "/x"; an empty path becomes /as_panel.
            String path = uri.getRawPath().replaceFirst("/+$", "").replaceFirst("/aplikacja$", "");
            if (path.isEmpty()) path = "/as_panel";
            if (!path.matches("(/[A-Za-z0-9_-]+)+")) return null;
            return "https://" + uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() < 0 || uri.getPort() == 443 ? "" : ":" + uri.getPort()) + path;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
