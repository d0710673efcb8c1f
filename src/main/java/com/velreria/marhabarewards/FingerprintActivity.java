/*
 * Checks on every resume that the device can do fingerprint authentication and, if so, starts it
 * with a keystore-backed cipher. checkFingerprintState runs a fixed chain of checks (sensor,
 * permission, enrolled fingerprints, secure lock screen), stops at the first that fails, and shows
 * its reason in the status text. When all checks pass, createKey generates an AES key under the
 * alias that initCipher later reads, and initCipher loads that key into an encrypting cipher. The
 * cipher is wrapped in a CryptoObject and handed to a new FingerprintHandler. createKey must run
 * before initCipher because it assigns the keyStore field that initCipher uses, and onPause
 * cancels whatever authentication the handler started.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class FingerprintActivity extends Activity {

    private TextView statusText, cancelText;
    FingerprintManager fingerprintManager;
    KeyguardManager keyguardManager;
    private KeyStore keyStore;
    /**
     * Set by initCipher and then wrapped into cryptoObject. When init fails, no authentication is
     * started for this resume.
     */
    private Cipher cipher;
    /**
     * Kept between onResume and onPause so the running authentication can be cancelled. It stays
     * null until every check in checkFingerprintState has passed once.
     */
    FingerprintHandler fingerprintHandler;
    FingerprintManager.CryptoObject cryptoObject;
    Tracker tracker;
    AnalyticsApplication application;

    public void checkFingerprintState() {
        if (!fingerprintManager.isHardwareDetected()) {
            statusText.setText("Your Device does not have a Fingerprint Sensor");
            // Only a missing sensor closes the screen. The other failed checks leave their message
            // showing, and each later resume runs the whole chain again.
            finish();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                statusText.setText("Fingerprint authentication permission not enabled");
            } else {
                if (!fingerprintManager.hasEnrolledFingerprints()) {
                    statusText.setText("Go to 'Settings -> Security -> Fingerprint' and register at least one fingerprint");
                } else {
                    if (!keyguardManager.isKeyguardSecure()) {
                        statusText.setText("Secure lock screen hasn't set up.\n"
                                + "Go to 'Settings -> Security -> Fingerprint' to set up a fingerprint");
                    } else {
                        // Runs on every pass through here, always before initCipher, because
                        // initCipher reads the keyStore field that createKey assigns.
                        createKey();
                        // A false return means the key was permanently invalidated. In that case
                        // authentication is skipped and the status text is left unchanged.
                        if (initCipher()) {
                            cryptoObject = new FingerprintManager.CryptoObject(cipher);
                            fingerprintHandler = new FingerprintHandler(this, fingerprintManager);
                            fingerprintHandler.startAuthentication(fingerprintManager, cryptoObject);
                        }
                    }
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean initCipher() {
        try {
            // The transformation must match the CBC block mode and PKCS7 padding the key was
            // generated with, or init rejects the key with InvalidKeyException, which becomes a
            // RuntimeException below.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
            throw new RuntimeException("Failed to get Cipher", e);
        }

        try {
            // The AndroidKeyStore provider must be loaded, with a null parameter, before any entry
            // can be read. The key itself is fetched without a password.
            keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("familyclub", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
        } catch (KeyPermanentlyInvalidatedException e) {
            return false;
        } catch (KeyStoreException | CertificateException | UnrecoverableKeyException | IOException
                | NoSuchAlgorithmException | InvalidKeyException e) {
            throw new RuntimeException("Failed to init Cipher", e);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    protected void createKey() {
    	try {
			keyStore = KeyStore.getInstance("AndroidKeyStore");
		} catch (Exception e) {
			e.printStackTrace();
		}
        KeyGenerator keyGenerator;
        try {
            keyGenerator = KeyGenerator
                    .getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        } catch (NoSuchAlgorithmException |
                NoSuchProviderException e) {
            throw new RuntimeException("Failed to get KeyGenerator instance", e);
        }
        try {
            keyStore.load(null);
            // The key may both encrypt and decrypt, and uses CBC with PKCS7 padding.
            // setUserAuthenticationRequired ties its use to user authentication, which is why the
            // initialised cipher is passed to the fingerprint prompt.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("familyclub",
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            throw new RuntimeException(exc);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        application = (AnalyticsApplication) getApplication();
        tracker = application.getGlobalTracker();
        tracker.setScreenName("Fingerprint Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_fingerprint);

        keyguardManager = (KeyguardManager)
                getSystemService(KEYGUARD_SERVICE);
        fingerprintManager = (FingerprintManager)
                getSystemService(FINGERPRINT_SERVICE);
        statusText = findViewById(R.id.fingerprint_status);
        cancelText = findViewById(R.id.tvcancel);

        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with onResume: each resume may start a new authentication, so each pause cancels
        // the current one. The null check covers resumes where a check failed before the handler
        // was created.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && fingerprintHandler != null) {
            if (fingerprintHandler instanceof FingerprintHandler)
                fingerprintHandler.cancelAuthentication();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkFingerprintState();
    }
}
