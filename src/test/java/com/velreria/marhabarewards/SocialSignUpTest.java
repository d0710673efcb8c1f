/*
 * Tests the social sign-up flow on the registration screen. Each test sets a device account for
 * Google or Facebook, taps that row and feeds the sign-in result back to the form by hand. It then
 * follows the screen the form starts: number approval, card approval or the main screen. New
 * accounts go on through number approval and OTP confirmation, and the stored member record is
 * checked in the backend. The error cases check that a cancelled sign-in, a Google account with no
 * name, or a number already in use keeps the user where they are.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/** J2 sign-up with Google or Facebook and the number approval, and its error paths. */
@RunWith(RobolectricTestRunner.class)
public class SocialSignUpTest {

    /**
     * Kept so tests can finish the OTP step with Backend.confirmOtp and read stored member records
     * back.
     */
    private BackendServer server;
    private Activity form;

    /**
     * Runs before every test: the backend is started first, so the registration screen opened next
     * can reach it.
     */
    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        form = Backend.open(RegistrationActivity.class);
    }

    /**
     * Both device accounts are set through static calls, so clearing them stops one test's account
     * from reaching the next.
     */
    @After
    public void tearDown() {
        GoogleSignInAccount.setDeviceAccount(null);
        LoginManager.setDeviceAccount(null);
    }

    /** Taps the Google row; the sign-in screen returns with the device's account. */
    private Intent googleSignIn(String name, String email) throws Exception {
        // The photo URI is built from the app's url string resource.
        GoogleSignInAccount.setDeviceAccount(new GoogleSignInAccount(name, email, Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url) + "images/g.png")));
        form.findViewById(R.id.rel_google).performClick();
        // The click only starts the sign-in activity. Handing RESULT_OK back for that exact intent
        // acts as if the sign-in screen had closed with the account.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // The form decides where to go only after talking to the backend. Peeking leaves the
        // started intent queued, so the next line can still take it.
        Backend.await(() -> shadowOf(form).peekNextStartedActivity() != null);
        return shadowOf(form).getNextStartedActivity();
    }

    /**
     * The confirm tap waits until the loading status shows text. This keeps the number from being
     * submitted before the screen has finished its own loading. The activity is returned so
     * callers can inspect its dialog, field error or next started screen.
     */
    private Activity approveNumber(Intent intent, String number) throws Exception {
        Activity approve = Robolectric.buildActivity(NumberApprove.class, intent).setup().get();
        ((EditText) approve.findViewById(R.id.etEnterMobileNumber)).setText(number);
        TextView status = approve.findViewById(R.id.tv_number_loading_status);
        Backend.await(() -> status.getText().length() > 0);
        approve.findViewById(R.id.btnConfirm).performClick();
        return approve;
    }

    @Test
    public void newGoogleAccountApprovesNumberAndRegisters() throws Exception {
        Intent next = googleSignIn("Rami Al Nasser", "rami.nasser@example.com");
        assertEquals(NumberApprove.class.getName(), next.getComponent().getClassName());
        // The stored MobileNo is 971507001122 for the entered 7001122, so the prefix 97150 is
        // added on the way.
        Activity approve = approveNumber(next, "7001122");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the dialog's positive button only posts work. Idling the main looper runs it,
        // so the next started activity exists.
        shadowOf(Looper.getMainLooper()).idle();

        Intent card = Backend.confirmOtp(server, shadowOf(approve).getNextStartedActivity(), "971507001122");
        assertEquals(CardApproveActivity.class.getName(), card.getComponent().getClassName());
        JSONObject member = server.member(card.getStringExtra("userID"));
        // A three-word display name is split at its first space: the first word becomes FName and
        // the other two become LName.
        assertEquals("Rami", member.getString("FName"));
        assertEquals("Al Nasser", member.getString("LName"));
        assertEquals("971507001122", member.getString("MobileNo"));
    }

    @Test
    public void facebookMemberWithCardGoesHome() throws Exception {
        // The asserted card number and mobile show that the backend already holds this e-mail as a
        // member with a card.
        LoginManager.setDeviceAccount(new JSONObject().put("id", "77").put("first_name", "Nadia")
                .put("last_name", "Saleh").put("email", "nadia.social@example.com"));
        form.findViewById(R.id.rel_facebook).performClick();
        // Picasso's dispatcher batches its work on a 200 ms delay, so the clock has to move.
        Backend.awaitTicking(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        assertEquals("4000999988887777", PrefsStore.getCardNo(form));
        // Index 3 of the saved user details holds the member's msisdn.
        assertEquals("971582223344", PrefsStore.getUserDetails(form)[3]);
    }

    @Test
    public void knownAccountWithoutCardGoesToCardApprovalWithItsMail() throws Exception {
        Intent next = googleSignIn("Lina Haddad", "lina.haddad@example.com");
        assertEquals(CardApproveActivity.class.getName(), next.getComponent().getClassName());
        // The known account is identified by its stored UserID "3", and the sign-in e-mail is
        // passed on in the "mail" extra.
        assertEquals("3", next.getStringExtra("userID"));
        assertEquals("lina.haddad@example.com", next.getStringExtra("mail"));
    }

    @Test
    public void cancelledOrIncompleteSignInStaysOnTheForm() throws Exception {
        form.findViewById(R.id.rel_google).performClick();
        // A cancelled result comes with null data. Idling lets any posted work run before the test
        // checks that nothing was started.
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(form).getNextStartedActivity());

        // An account with no display name and no photo counts as incomplete data. It must give the
        // alert and not start a next screen.
        GoogleSignInAccount.setDeviceAccount(new GoogleSignInAccount(null, "no.name@example.com", null));
        form.findViewById(R.id.rel_google).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("There was an issue fetching the data from Google. Please use Registration form if the issue persists",
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void registeredNumberIsRefused() throws Exception {
        // 1234567 is a number the backend already holds, so confirming it must fail.
        Activity approve = approveNumber(googleSignIn("Rami Nasser", "rami.nasser@example.com"), "1234567");
        EditText mobile = approve.findViewById(R.id.etEnterMobileNumber);
        assertEquals("Unavailable number", mobile.getError().toString());
        assertNull(shadowOf(approve).getNextStartedActivity());
    }
}
