/*
 * Robolectric tests of how MainActivity starts, keeps and ends a session against a PanelServer:
 * filling the sign-in form from a connect link, signing out with the panel up or down, the
 * periodic access check closing the app, and the overflow menu's privacy and language items. Each
 * test drives the screen through Host helpers and reads the saved device token back through
 * Device. The LockPrompt shadow lets a test pass or fail the unlock.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class SessionTest {
    @Test
    public void connectLinkFillsTheSignInForm() throws Exception {
        PanelServer panel = Host.panel();
        MainActivity app = Host.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("servicekomp://connect?url=" + Uri.encode("127.0.0.1:" + panel.port())))).get();
        // The form only shows once the unlock passes, and idling the main looper runs the UI work
        // that the unlock posts.
        LockPrompt.succeed();
        ShadowLooper.idleMainLooper();
        assertTrue(Host.screen(app).contains("Service URL\n" + panel.url()));
    }

    @Test
    public void signOutReturnsToWelcomeAndOffersLocalSignOutWhenTheServerIsDown() throws Exception {
        MainActivity app = Host.signedIn(Host.panel());
        Host.tap(app, "⋮");
        Host.choose("Sign out");
        Host.confirm();
        Host.waitFor(app, "Connect your service desk");
        // After a sign-out the panel accepts, no token may remain stored for that panel's URL.
        assertNull(new Device(app).read(Host.panel().url()));

        // A separate panel is stopped after sign-in, so the server sign-out fails and the app is
        // expected to ask about a local sign-out instead.
        PanelServer down = new PanelServer(0);
        down.trust();
        app = Host.signedIn(down);
        down.stop();
        Host.tap(app, "⋮");
        Host.choose("Sign out");
        Host.confirm();
        Host.waitFor(app, "Revoke this phone in the panel too.");
        Host.confirm();
        assertTrue(Host.screen(app).contains("Connect your service desk"));
    }

    /**
     * Moves the main looper clock 45 seconds ahead so timed checks due by then run. It then polls
     * up to 100 times at 50 ms, about 5 seconds, until the activity finishes, idling after each
     * sleep so results posted from other threads are handled.
     */
    private static void ping(MainActivity app) throws InterruptedException {
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS);
        for (int i = 0; i < 100 && !app.isFinishing(); i++) { Thread.sleep(50); ShadowLooper.idleMainLooper(); }
    }

    @Test
    public void accessPingForgetsTheDeviceOn401AndClosesOn403() throws Exception {
        PanelServer panel = new PanelServer(0);
        panel.trust();
        MainActivity app = Host.signedIn(panel);
        // Logging the token out directly makes the panel refuse it. The next check must then close
        // the app and delete the stored token.
        Device.send(panel.url(), "logout", new Device(app).read(panel.url()), Collections.emptyMap(), Collections.emptyList(), false);
        ping(app);
        assertTrue(app.isFinishing());
        assertNull(new Device(app).read(panel.url()));

        app = Host.signedIn(panel);
        String token = new Device(app).read(panel.url());
        // With the account suspended, the app must still close but keep the same token, unlike the
        // logout case above.
        panel.suspend("tech");
        ping(app);
        assertTrue(app.isFinishing());
        assertEquals(token, new Device(app).read(panel.url()));
        panel.stop();
    }

    @Test
    public void menuSwitchesLanguageAndOpensThePrivacyPolicy() throws Exception {
        MainActivity app = Host.unlocked();
        Host.tap(app, "⋮");
        Host.choose("Privacy policy");
        // The policy link carries the current language as lang=en.
        assertEquals("https://servicedesk.example/privacy.html?lang=en",
                shadowOf(app).getNextStartedActivity().getData().toString());
        Host.tap(app, "⋮");
        Host.choose("Język / Language");
        Host.choose("Polski");
        // After choosing Polski, the welcome text must appear in Polish and no longer in English.
        assertTrue(Host.screen(app).contains("Połącz swój serwis"));
        assertFalse(Host.screen(app).contains("Connect your service desk"));
    }
}
