package pl.eltetor.servicekomp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import pl.eltetor.servicekomp.stubs.AndroidKeystore;
import pl.eltetor.servicekomp.stubs.PanelServer;

/** Runs MainActivity in Robolectric as its host would, and reads and taps what the screen shows. */
final class Host {
    static PanelServer panel;

    /** The panel stand-in, started once and trusted by this JVM. */
    static PanelServer panel() throws Exception {
        if (panel == null) panel = new PanelServer(0);
        panel.trust();
        return panel;
    }

    /** Starts MainActivity from the launcher intent with the phone's screen lock set. */
    static ActivityController<MainActivity> launch() {
        Context context = RuntimeEnvironment.getApplication();
        return launch(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
    }

    /** Starts MainActivity from intent with the phone's screen lock set. */
    static ActivityController<MainActivity> launch(Intent intent) {
        AndroidKeystore.install();
        // FileProvider keeps the roots it parsed in a static map, which outlives a test's data
        // folders in a reused sandbox; a phone keeps its folders, so each test starts afresh.
        try {
            java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((java.util.Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A new panel stand-in with its seeded data, for a test that changes what the panel holds. */
    static PanelServer freshPanel() throws Exception {
        if (panel != null) panel.stop();
        panel = null;
        return panel();
    }

    /** Launches and passes the lock prompt. */
    static MainActivity unlocked() {
        MainActivity activity = launch().get();
        LockPrompt.succeed();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** The open dialog if any, else the activity's window. */
    static View top(MainActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) return dialog.getWindow().getDecorView();
        return activity.getWindow().getDecorView();
    }

    /** What the screen shows, one text a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static String screen(MainActivity activity) { return screen(top(activity)); }

    /** The first shown view, depth first, that passes test. */
    static View first(View view, java.util.function.Predicate<View> test) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (test.test(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = first(((ViewGroup) view).getChildAt(i), test);
                if (found != null) return found;
            }
        return null;
    }

    private static View find(View view, String text) {
        return first(view, v -> (v.hasOnClickListeners() || v instanceof android.widget.CompoundButton)
                && (screen(v).startsWith(text) || text.equals(v.getContentDescription())));
    }

    /** Taps the view, or card, whose text starts with text or which text describes, in the open dialog or on the screen. */
    static void tap(MainActivity activity, String text) {
        View view = find(top(activity), text);
        if (view == null) fail("No \"" + text + "\" on screen:\n" + screen(activity));
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Picks the item that starts with text in the open list dialog, such as the menu. */
    static void choose(String text) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++)
            if (items[i].toString().startsWith(text)) { shadowOf(dialog).clickOnItem(i); ShadowLooper.idleMainLooper(); return; }
        fail("No item \"" + text + "\" in " + java.util.Arrays.toString(items));
    }

    /** Signs in with the password form against panel and waits for the orders list. */
    static MainActivity signedIn(PanelServer panel) throws Exception {
        MainActivity app = unlocked();
        tap(app, "Sign in with password");
        type(app, 0, panel.url()); type(app, 1, "tech"); type(app, 2, "secret");
        tap(app, "Sign in");
        waitFor(app, "Does not charge");
        return app;
    }

    /** Signs in and opens the order with this number. */
    static MainActivity order(PanelServer panel, String number) throws Exception {
        MainActivity app = signedIn(panel);
        tap(app, number);
        waitFor(app, "Change status");
        return app;
    }

    /** Taps the positive button of the open alert dialog. */
    static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Lets background replies and timers run until no request runs and the screen shows text, for at most ten seconds. */
    static String waitFor(MainActivity activity, String text) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            String shown = screen(activity);
            if (shown.contains(text) && !busy(activity)) return shown;
            Thread.sleep(50);
        }
        fail("\"" + text + "\" never shown; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ":\n" + screen(activity));
        return null;
    }

    private static boolean busy(MainActivity activity) {
        try {
            java.lang.reflect.Field busy = MainActivity.class.getDeclaredField("busy");
            busy.setAccessible(true);
            return busy.getBoolean(activity);
        } catch (ReflectiveOperationException e) { throw new AssertionError(e); }
    }

    /** Delivers a scanner's result to the activity that started it, as the system does. */
    static void scanned(MainActivity activity, String contents) {
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
        ShadowLooper.idleMainLooper();
    }

    /** Types into the n-th text field of the screen. */
    static void type(MainActivity activity, int n, String text) {
        fields(top(activity)).get(n).setText(text);
    }

    /** The text fields under view, in screen order. */
    static java.util.List<android.widget.EditText> fields(View view) {
        java.util.List<android.widget.EditText> out = new java.util.ArrayList<>();
        if (view instanceof android.widget.EditText) out.add((android.widget.EditText) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(fields(((ViewGroup) view).getChildAt(i)));
        return out;
    }

    /** Lets background replies run until the latest toast says text. */
    static void waitForToast(String text) throws InterruptedException {
        for (int i = 0; i < 100 && !text.equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()); i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        org.junit.Assert.assertEquals(text, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
