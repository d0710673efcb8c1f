/*
 * Empty fingerprint authentication callback for API 23 and later that overrides none of the base
 * handlers.
 */
package com.velreria.marhabarewards;

import android.annotation.TargetApi;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
    }
