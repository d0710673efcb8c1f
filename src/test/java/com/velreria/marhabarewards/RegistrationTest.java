/*
 * Drives the sign-up form, the code confirmation screen and the terms link against the local
 * backend. Before each test, setUp starts the server and opens RegistrationActivity, and fill
 * types a whole form and waits for the live phone check to report a status. After Register, the
 * started intent is replayed into OTPActivity, and the code the server recorded for the number is
 * read back through server.lastOtp. That code is then delivered as an SMS, typed in, or swapped
 * for a wrong one. FixedReply overrides the register or login reply to cover the failure messages
 * and the error report.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import backend.FixedReply;

/** J1 sign-up with the form and the SMS code, and its error paths; J29 the terms link. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private BackendServer server;
    /**
     * The registration screen opened in setUp; field and fill read and write its inputs.
     */
    private Activity form;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // LoginActivity's "Sign up" opens the form with a plain intent.
        form = Backend.open(RegistrationActivity.class);
    }

    private EditText field(int id) {
        return form.findViewById(id);
    }

    /**
     * Fills every field, then waits until the phone status label shows some text, so Register is
     * pressed only after the live number check has answered.
     */
    private void fill(String email, String phone, String pin, String pin2) throws Exception {
        field(R.id.edit_firstname).setText("Hana");
        field(R.id.edit_lastname).setText("Aziz");
        field(R.id.edit_email).setText(email);
        field(R.id.edit_phone).setText(phone);
        field(R.id.edit_password).setText(pin);
        field(R.id.edit_confirmpassword).setText(pin2);
        TextView status = form.findViewById(R.id.tv_number_loading_status);
        Backend.await(() -> status.getText().length() > 0);
    }

    @Test
    public void formThenSmsCodeRegistersAndOpensCardApproval() throws Exception {
        // The local phone 7654321 is looked up on the server as 971507654321, so the app adds the
        // prefix digits before sending.
        fill("hana.aziz@example.com", "7654321", "2468", "2468");
        form.findViewById(R.id.btnRegister).performClick();
        Intent next = shadowOf(form).getNextStartedActivity();
        Activity otp = Robolectric.buildActivity(OTPActivity.class, next).setup().get();
        // The server records a code only after the OTP screen has requested one, so the test waits
        // until one exists.
        Backend.await(() -> server.lastOtp("971507654321") != null);

        // The SMS Retriever hands the message to SmsReceiver, which fills the code in.
        Backend.receiveSms("Your Marhaba code is " + server.lastOtp("971507654321"));
        EditText code = otp.findViewById(R.id.etEnterOTP);
        // Six characters means the receiver has filled in the whole code.
        Backend.await(() -> code.getText().length() == 6);
        otp.findViewById(R.id.btnConfirmOTP).performClick();

        // Confirming is asynchronous, so the next activity is peeked until it is present and only
        // then taken.
        Backend.await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        Intent card = shadowOf(otp).getNextStartedActivity();
        assertEquals(CardApproveActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("hana.aziz@example.com", card.getStringExtra("mail"));
        // The new member is looked up both by the returned user id and by email, checking the
        // first name and the stored mobile number.
        assertEquals("Hana", server.member(card.getStringExtra("userID")).getString("FName"));
        assertEquals("971507654321", server.member("hana.aziz@example.com").getString("MobileNo"));
    }

    @Test
    public void formChecksStopBadInput() throws Exception {
        // An empty form fails first on the first name.
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Please enter your first name", field(R.id.edit_firstname).getError().toString());

        // This fill has two faults, a malformed email and mismatched PINs. The PIN mismatch is
        // reported first, so the confirmation check runs before the email format check.
        fill("hana.aziz.example.com", "7654321", "2468", "8642");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("PINs are not matching", field(R.id.edit_confirmpassword).getError().toString());

        field(R.id.edit_confirmpassword).setText("2468");
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Incorrect email format", field(R.id.edit_email).getError().toString());

        // Sara's number is taken: the live check says so and the form refuses it.
        field(R.id.edit_email).setText("hana.aziz@example.com");
        fill("hana.aziz@example.com", "1234567", "2468", "2468");
        TextView status = form.findViewById(R.id.tv_number_loading_status);
        // The status label may still hold the earlier answer after the refill, so the test waits
        // for the specific "In Use" text.
        Backend.await(() -> status.getText().toString().equals("In Use"));
        form.findViewById(R.id.btnRegister).performClick();
        assertEquals("Unavailable number", field(R.id.edit_phone).getError().toString());
        // No activity starts, so the refusal comes before any code screen.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void wrongCodeIsRefused() throws Exception {
        fill("hana.aziz@example.com", "7654321", "2468", "2468");
        form.findViewById(R.id.btnRegister).performClick();
        Activity otp = Robolectric.buildActivity(OTPActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        Backend.await(() -> server.lastOtp("971507654321") != null);
        // Picks a code that cannot equal the real one: if the server's code happens to be 000000,
        // 111111 is used instead.
        String wrong = server.lastOtp("971507654321").equals("000000") ? "111111" : "000000";
        ((EditText) otp.findViewById(R.id.etEnterOTP)).setText(wrong);
        otp.findViewById(R.id.btnConfirmOTP).performClick();

        Backend.await(() -> otp.findViewById(R.id.snackbar_text) != null);
        assertEquals("Failed to verify the OTP. Generate a new OTP and try again...",
                ((TextView) otp.findViewById(R.id.snackbar_text)).getText().toString());
        // A refused code leaves no member created.
        assertNull(server.member("hana.aziz@example.com"));
    }

    /** Registers Hana with the form, types the code the server sent and confirms it. */
    private void registerWithCode() throws Exception {
        fill("hana.aziz@example.com", "7654321", "2468", "2468");
        form.findViewById(R.id.btnRegister).performClick();
        Activity otp = Robolectric.buildActivity(OTPActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        Backend.await(() -> server.lastOtp("971507654321") != null);
        ((EditText) otp.findViewById(R.id.etEnterOTP)).setText(server.lastOtp("971507654321"));
        otp.findViewById(R.id.btnConfirmOTP).performClick();
    }

    @Test
    public void unknownRegisterReplyIsReportedWithoutThePin() throws Exception {
        // The register reply is a bare "Error", which falls outside the replies the form handles.
        try (FixedReply ignored = new FixedReply(server, "p_user_register.php", "Error")) {
            registerWithCode();
            Backend.awaitDialog(android.R.id.message, "We apologize for the inconvenience, but we are unable to process your request at this time. Please try again later.");
        }
        boolean reported = false;
        // Every Crashlytics entry is checked: at least one must name the mobile number on its own
        // line, and none may contain the PIN hash. The |= means a single matching entry is enough.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Crashlytics")) {
            String report = String.valueOf(item.throwable);
            reported |= report.contains("\nmobile:971507654321");
            // The MD5 of the PIN 2468.
            assertFalse(report.contains("e82c4b19b8151ddc25d4d93baf7b908f"));
        }
        assertTrue(reported);
    }

    @Test
    public void loginReplyWithoutRowsEndsInAMessage() throws Exception {
        // A login reply with an empty result array comes after a successful registration, so the
        // member exists but no row is returned.
        try (FixedReply ignored = new FixedReply(server, "p_user_login.php", "{\"result\":[]}")) {
            registerWithCode();
            Backend.awaitDialog(android.R.id.message, "Your account has been created. Try to login again to complete your account registration.");
        }
    }

    @Test
    public void termsLinkOpensTerms() {
        form.findViewById(R.id.tvPolicy).performClick();
        // The test passes when the terms screen can be built from the intent the click started.
        Backend.open(TermsandConditionsActivity.class, shadowOf(form).getNextStartedActivity());
    }
}
