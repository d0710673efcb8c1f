/*
 * Walks the fingerprint unlock flow. LoginActivity's touch-ID icon starts FingerprintActivity, and
 * the fingerprint manager and keyguard shadows are configured between create() and start(), so the
 * activity finds enrolled hardware and a secure lock screen when it starts. A failed attempt and
 * then a successful one each update the status text. After 1.3 s of looper time the screen
 * finishes and starts LoginActivity again, and both stored fingerprint flags hold their enabled
 * values.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FingerprintActivityTest {

    @Test
    public void recognisedFingerFlipsTheFlagAndReturnsToLogin() {
        Context app = RuntimeEnvironment.getApplication();
        AndroidKeyStoreStandIn.install();
        // Without this permission, the fingerprint calls the screen makes would be refused.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        Backend.signIn();
        LoginActivity login = Backend.open(LoginActivity.class);
        login.findViewById(R.id.ivTouchID).performClick();

        // Only create() runs at this point; the sensor and keyguard must be set up before start
        // and resume consult them.
        ActivityController<FingerprintActivity> screen = Robolectric.buildActivity(FingerprintActivity.class,
                shadowOf(login).getNextStartedActivity()).create();
        FingerprintActivity finger = screen.get();
        ShadowFingerprintManager sensor = Shadow.extract(finger.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setDefaultFingerprints(1);
        shadowOf(finger.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        screen.start().postCreate(null).resume().visible();
        TextView status = finger.findViewById(R.id.fingerprint_status);

        // A failure must leave the screen open with a retry message; only success finishes it.
        sensor.authenticationFails();
        assertEquals("Fingerprint not recognized. Try again", status.getText().toString());

        sensor.authenticationSucceeds();
        assertEquals("Fingerprint Confirmed", status.getText().toString());
        // Advances the main looper by 1300 ms, so the delayed return to login runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(finger.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(finger).getNextStartedActivity().getComponent().getClassName());
        // The flag is checked in both places: PrefsStore's key and the ACCESS entry in the
        // spfingerkey preferences.
        assertEquals("1", PrefsStore.getFingerprintKey(app));
        assertEquals("true", app.getSharedPreferences("spfingerkey", Context.MODE_PRIVATE).getString("ACCESS", null));
    }
}
