/*
 * Runs fingerprint authentication for a hosting Activity and shows its progress in that Activity's
 * fingerprint_status text and fingerprint_icon image. The context must therefore be an Activity
 * whose layout has both views. Callers start a scan with startAuthentication and can stop it with
 * cancelAuthentication. The platform then calls the overridden callbacks. A failed match shows a
 * warning that resetStatusTask clears after 1600 ms. A success cancels any pending reset, stores
 * an access flag and updates the saved fingerprint key. After 1300 ms it closes the Activity and,
 * when the saved state is "L", opens LoginActivity.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private Context context;
    private CancellationSignal cancellationSignal;

    public FingerprintHandler(Context context, FingerprintManager fingerprintManager) {
        this.context = context;
    }

    /**
     * Casts the context to Activity, so it throws if the handler was built with any other kind of
     * context.
     */
    private void setStatus(String status) {
        ((TextView) ((Activity) context).findViewById(R.id.fingerprint_status)).setText(status);
    }

    public void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void startAuthentication(
            FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject
    ) {
        // Each start replaces the stored signal, so cancelAuthentication only reaches the most
        // recent scan.
        cancellationSignal = new CancellationSignal();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Passing a null handler makes the callbacks arrive on the main looper, which the view
        // updates in them depend on.
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Concatenating with "" turns the CharSequence into a String, and a null message becomes
        // the text "null".
        setStatus(errString + "");
    }

    @Override
    public void onAuthenticationFailed() {
        final TextView statusView = ((Activity) context).findViewById(R.id.fingerprint_status);
        final ImageView iconView = ((Activity) context).findViewById(R.id.fingerprint_icon);
        iconView.setImageResource(R.drawable.ic_error_black_24dp);
        statusView.setText("Fingerprint not recognized. Try again");
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.warning_color, null)
        );
        // Removing the pending reset before posting a new one leaves at most one queued, so each
        // failure restarts the full 1600 ms window.
        statusView.removeCallbacks(resetStatusTask);
        statusView.postDelayed(resetStatusTask, 1600);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        setStatus(helpString + "");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        final TextView statusView = ((Activity) context).findViewById(R.id.fingerprint_status);
        final ImageView iconView = ((Activity) context).findViewById(R.id.fingerprint_icon);
        // Cancels any reset still queued from an earlier failure so it cannot overwrite the
        // success message.
        statusView.removeCallbacks(resetStatusTask);
        iconView.setImageResource(R.drawable.ic_fingerprintsuccess);
        statusView.setTextColor(
                statusView.getResources().getColor(R.color.colorPrimaryDark, null)
        );
        statusView.setText("Fingerprint Confirmed");
        // The 1300 ms delay leaves the confirmation visible before the Activity is finished.
        iconView.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((Activity) context).finish();
                if (PrefsStore.getState(context).equals("L")) {
                    // Overwrites the "L" state before launching, so a later success does not open
                    // LoginActivity again.
                    PrefsStore.saveState(context, "state");
                    Intent i = new Intent(context, LoginActivity.class);
                    context.startActivity(i);
                }
            }
        }, 1300);
        SharedPreferences fingerPrefs = context.getSharedPreferences("spfingerkey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = fingerPrefs.edit();
        editor.putString("ACCESS", "true");
        // apply() writes to disk asynchronously, but the value is readable from these preferences
        // at once.
        editor.apply();
     // When the stored secret key matches this literal, the method stops here and the fingerprint
     // key is left unchanged.
     if (PrefsStore.getSecretKey(context).equals("!@#"))  return;

       // Alternates the stored value: "1" becomes "usrFinger", and any other value, including
       // "usrFinger", becomes "1".
       String fingerprintKey=(PrefsStore.getFingerprintKey(context).equals("1"))? "usrFinger":"1";
        PrefsStore.saveFingerprint(context,fingerprintKey);

    }

    /**
     * Restores the idle prompt, colour and icon. It is one shared instance so removeCallbacks can
     * find and drop it.
     */
    private Runnable resetStatusTask = new Runnable() {
        @Override
        public void run() {
            final TextView statusView = ((Activity) context).findViewById(R.id.fingerprint_status);
            final ImageView iconView = ((Activity) context).findViewById(R.id.fingerprint_icon);
            statusView.setTextColor(
                    statusView.getResources().getColor(R.color.tvcolor, null)
            );
            statusView.setText("Touch Sensor");
            iconView.setImageResource(R.drawable.ic_fingerprint_black_24dp);
        }
    };
}
