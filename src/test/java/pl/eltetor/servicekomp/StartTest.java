package pl.eltetor.servicekomp;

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

        ActivityController<MainActivity> locked = Host.launch();
        LockPrompt.fail();
        ShadowLooper.idleMainLooper();
        assertTrue(locked.get().isFinishing());
    }
}
