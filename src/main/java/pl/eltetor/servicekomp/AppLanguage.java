/*
 * Stores the display-language choice in private preferences as "system", "pl" or "en", and decides
 * from it and the device's first locale whether Polish text is shown.
 */
package pl.eltetor.servicekomp;

import android.content.Context;

final class AppLanguage {
    private static final String PREFS = "display";
    private static final String KEY = "language";
    private static final String[] VALUES = {"system", "pl", "en"};

    private AppLanguage() { }

    static int selected(Context context) {
        String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, "system");
        // Unknown or missing values fall back to 0, the system choice.
        return "pl".equals(value) ? 1 : "en".equals(value) ? 2 : 0;
    }

    static boolean usePolish(int selection, String systemLanguage) {
        return selection == 1 || selection == 0 && "pl".equals(systemLanguage);
    }

    static boolean polish(Context context) {
        return usePolish(selected(context),
                context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    static void set(Context context, int value) {
        // value indexes VALUES, so it must be 0, 1 or 2, matching what selected returns.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY, VALUES[value]).apply();
    }
}
