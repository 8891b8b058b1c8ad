package pl.eltetor.servicekomp;

import static org.junit.Assert.assertTrue;

import android.app.KeyguardManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class StartTest {
    /** Starts MainActivity as the launcher does, with the phone's screen lock set. */
    static ActivityController<MainActivity> launch() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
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

    @Test
    public void unlockShowsWelcomeAndFailedUnlockCloses() {
        ActivityController<MainActivity> app = launch();
        LockPrompt.succeed();
        ShadowLooper.idleMainLooper();
        String shown = screen(app.get().getWindow().getDecorView());
        System.out.println(shown);
        assertTrue(shown, shown.contains("Connect your service desk"));

        ActivityController<MainActivity> locked = launch();
        LockPrompt.fail();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.get().isFinishing());
    }
}
