/*
 * Robolectric tests of how start-up depends on the device lock. A passed unlock shows the welcome
 * screen and a failed one finishes the activity. Without a secure lock the app sends the user to
 * the security settings. Leaving for the QR scanner keeps the app unlocked only for a limited
 * time.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class StartTest {
    @Test
    public void unlockShowsWelcomeAndFailedUnlockCloses() {
        String shown = Host.screen(Host.unlocked());
        System.out.println(shown);
        assertTrue(shown, shown.contains("Connect your service desk"));

        // The controller comes back before the unlock is answered, so LockPrompt.fail can refuse
        // the pending prompt.
        ActivityController<MainActivity> locked = Host.launch();
        LockPrompt.fail();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.get().isFinishing());
    }

    @Test
    public void withoutAScreenLockSettingsAreOfferedAndAScannerTripOver90SecondsLocksAgain() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Robolectric's KeyguardManager is told that the device has no secure lock.
        org.robolectric.Shadows.shadowOf(context.getSystemService(android.app.KeyguardManager.class)).setIsDeviceSecure(false);
        ActivityController<MainActivity> open = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Host.screen(open.get()).contains("Android screen lock is required to protect customer data."));
        // Confirming the notice must start ACTION_SECURITY_SETTINGS.
        Host.confirm();
        assertEquals(android.provider.Settings.ACTION_SECURITY_SETTINGS,
                org.robolectric.Shadows.shadowOf(open.get()).getNextStartedActivity().getAction());

        ActivityController<MainActivity> app = Host.launch();
        LockPrompt.succeed();
        ShadowLooper.idleMainLooper();
        // While the scanner is open the app stays unlocked, for up to 90 seconds.
        Host.tap(app.get(), "Scan QR code");
        // After 30 seconds away, LockPrompt.callback stays null, so no new unlock was asked for.
        // After 91 seconds it is set, meaning a prompt is pending.
        app.pause().stop();
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        app.restart().resume();
        assertNull(LockPrompt.callback);
        app.pause().stop();
        ShadowLooper.idleMainLooper(91, java.util.concurrent.TimeUnit.SECONDS);
        app.restart().resume();
        assertNotNull(LockPrompt.callback);
    }
}
