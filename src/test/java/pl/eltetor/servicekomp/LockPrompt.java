/*
 * The host's lock prompt under Robolectric: keeps the callback that MainActivity.gate hands to
 * BiometricPrompt, so a test answers it as the system would, on the executor it was given.
 */
package pl.eltetor.servicekomp;

import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(BiometricPrompt.class)
public class LockPrompt {
    static Executor executor;
    static BiometricPrompt.AuthenticationCallback callback;

    @Implementation
    protected void authenticate(CancellationSignal cancel, Executor executor, BiometricPrompt.AuthenticationCallback callback) {
        LockPrompt.executor = executor;
        LockPrompt.callback = callback;
    }

    static void succeed() {
        BiometricPrompt.AuthenticationCallback waiting = callback; callback = null;
        executor.execute(() -> waiting.onAuthenticationSucceeded(null));
    }

    static void fail() {
        BiometricPrompt.AuthenticationCallback waiting = callback; callback = null;
        executor.execute(() -> waiting.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled"));
    }
}
