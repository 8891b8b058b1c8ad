/*
 * Robolectric tests of the sign-in paths against a PanelServer. They cover pairing by QR code with
 * a PIN the operator approves in the panel, refusing scanned text that is not a code, and password
 * sign-in that first shows the panel's error. Successful paths end when the orders screen text
 * "Does not charge" appears.
 */
package pl.eltetor.servicekomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import pl.eltetor.servicekomp.stubs.PanelServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LockPrompt.class)
public class SignInTest {
    @Test
    public void pairByQrWaitsForTheOperatorThenOpensOrders() throws Exception {
        PanelServer panel = Host.panel();
        MainActivity app = Host.unlocked();
        Host.tap(app, "Scan QR code");
        Host.scanned(app, panel.signInCode("tech"));
        Host.confirm();
        // The PIN is the first line after "Enter these digits on your computer" in the screen
        // text.
        String pin = Host.waitFor(app, "Enter these digits").split("Enter these digits on your computer\n")[1].split("\n")[0];
        // Advancing two seconds and sleeping lets a waiting round run, and the same PIN must still
        // be on screen afterwards.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertTrue(Host.screen(app).contains(pin));
        assertTrue(panel.approve(pin));
        Host.waitFor(app, "Does not charge");
        // The token is looked up by the parsed Panel here, not by the URL string.
        assertNotNull(new Device(app).read(Panel.parse(panel.url())));
    }

    @Test
    public void scannedTextThatIsNoCodeIsRefused() throws Exception {
        MainActivity app = Host.unlocked();
        Host.tap(app, "Scan QR code");
        Host.scanned(app, "not a code");
        assertEquals("Invalid code", ShadowToast.getTextOfLatestToast());
        Host.tap(app, "Scan QR code");
        // A bare panel URL counts as a code: it is expected to lead to the address form instead of
        // the "Invalid code" toast.
        Host.scanned(app, Host.panel().url());
        assertTrue(Host.screen(app).contains("Service URL") || Host.screen(app).contains(Host.panel().url()));
    }

    @Test
    public void passwordSignInShowsThePanelsErrorThenOpensOrders() throws Exception {
        PanelServer panel = Host.panel();
        MainActivity app = Host.unlocked();
        Host.tap(app, "Sign in with password");
        // With every field still empty, the app's own "check address" toast is expected.
        Host.tap(app, "Sign in");
        assertEquals("Check address and credentials.", ShadowToast.getTextOfLatestToast());
        // Fields are addressed by index: 0 is the address, 1 the login, 2 the password.
        Host.type(app, 0, panel.url()); Host.type(app, 1, "tech"); Host.type(app, 2, "wrong");
        Host.tap(app, "Sign in");
        // The panel's rejection arrives after a network round, so the test waits for the toast
        // instead of reading it at once.
        Host.waitForToast("Wrong login or password.");
        Host.type(app, 2, "secret");
        Host.tap(app, "Sign in");
        Host.waitFor(app, "Does not charge");
    }
}
