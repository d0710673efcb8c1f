/*
 * Robolectric tests of LoginActivity against the backend that the @Before method starts. logIn
 * picks the mobile sub-code, fills the number and PIN, and taps login. The tests then read the
 * activity the screen starts, its dialogs and field errors, and what PrefsStore holds. They cover
 * a member reaching MainActivity, a member without a card sent to CardApproveActivity, a wrong
 * PIN, missing or short fields, and no network.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Before
    public void startBackend() throws Exception {
        // Each test needs the backend running so that login requests get replies.
        Backend.start();
    }

    /** Opened the way Home's and More's guest buttons open it. */
    private static LoginActivity open() {
        return Backend.open(LoginActivity.class);
    }

    /** Mobile 971 + sub-code (position in 50, 52, 54...) + number, and the PIN. */
    static void logIn(LoginActivity login, int subCode, String number, String pin) {
        ((Spinner) login.findViewById(R.id.sp_mob_sub_code)).setSelection(subCode);
        ((EditText) login.findViewById(R.id.etUsername)).setText(number);
        ((EditText) login.findViewById(R.id.etPassword)).setText(pin);
        // Field checks happen inside the click and show at once. The server's answer arrives
        // later, so callers wait for its effects.
        login.findViewById(R.id.btnLogin).performClick();
    }

    @Test
    public void memberLogsInWithNumberAndPinAndReachesMain() throws Exception {
        LoginActivity login = open();
        // Sub-code position 0 is 50, so the number 1234567 becomes the stored mobile 971 + 50 +
        // 1234567 = 971501234567, as checked below.
        logIn(login, 0, "1234567", "1234");
        // The login opens the next screen once Picasso, on its clock, has delivered the photo.
        Backend.awaitTicking(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // The assertions read index 0 as the full mobile, 2 as the member id, 7 as the card number
        // and 8 as the first name.
        String[] user = PrefsStore.getUserDetails(login);
        assertEquals("971501234567", user[0]);
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", user[1]);
        assertEquals("1", user[2]);
        assertEquals("4000123412341234", user[7]);
        assertEquals("Sara", user[8]);
    }

    @Test
    public void memberWithoutCardGoesOnToLinkACard() throws Exception {
        LoginActivity login = open();
        // Position 1 selects sub-code 52, giving mobile 971521112233, which is member 3 as the
        // userID extra shows.
        logIn(login, 1, "1112233", "1111");
        // This path gives no finishing flag to wait on, so the test waits for the started activity
        // itself.
        Backend.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(CardApproveActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("3", next.getStringExtra("userID"));
        // The secret key from the login reply is stored even though the member goes on to link a
        // card.
        assertEquals("!@#", PrefsStore.getSecretKey(login));
    }

    @Test
    public void wrongPinShowsLoginFailedAndClearsThePin() throws Exception {
        LoginActivity login = open();
        logIn(login, 0, "1234567", "9999");
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Login Failed", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // Pressing OK and idling runs the dialog's handler, which empties the PIN field. The login
        // screen stays open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) login.findViewById(R.id.etPassword)).getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void missingOrShortFieldsAreMarked() {
        LoginActivity login = open();
        EditText number = login.findViewById(R.id.etUsername);
        EditText pin = login.findViewById(R.id.etPassword);
        // Each bad input sets an error on its own field and starts nothing. An empty number, an
        // empty PIN and a 3-digit PIN each get a separate message.
        logIn(login, 0, "", "1234");
        assertEquals("Please fill the username", number.getError().toString());
        logIn(login, 0, "1234567", "");
        assertEquals("Please fill the 4-Digit PIN", pin.getError().toString());
        logIn(login, 0, "1234567", "123");
        assertEquals("PIN must be 4 digits", pin.getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkASnackbarSaysSo() {
        LoginActivity login = open();
        // A null active network makes the connectivity check fail before any request is sent.
        // Idling lets the Snackbar show, and its text view is found from the activity.
        shadowOf((ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        logIn(login, 0, "1234567", "1234");
        shadowOf(Looper.getMainLooper()).idle();
        TextView text = login.findViewById(R.id.snackbar_text);
        assertEquals("No internet connection!", text.getText().toString());
    }
}
