/*
 * Tests the PIN-reset screen, opened from LoginActivity's help link, one step at a time: the
 * number on the first layout, the new PIN twice on the second, then a code request that reveals
 * the third layout. The main test delivers the server's code by SMS, checks that it fills the code
 * field, and confirms. It then checks that the reset cleared both the preferences and the to-do
 * table, and logs in with the new PIN on the same LoginActivity. Other tests cover an unknown
 * number, a wrong code, a stopped server followed by a retry, and local PIN checks that send
 * nothing.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ForgotPasswordActivityTest {
    /**
     * Reassigned when a test restarts the backend, so later reads go to the live server.
     */
    private BackendServer server;
    private LoginActivity login;
    private ForgotPasswordActivity forgot;

    /** Login's help link opens the screen. */
    @Before
    public void openFromLogin() throws Exception {
        server = Backend.start();
        login = Backend.open(LoginActivity.class);
        login.findViewById(R.id.tvGetHelpSignInLabel).performClick();
        // Built from the intent that login actually started, so any extras match the real flow.
        forgot = Robolectric.buildActivity(ForgotPasswordActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private void enter(int id, String text) {
        ((EditText) forgot.findViewById(id)).setText(text);
    }

    /** Number on the first step, the new PIN twice on the second; "Send code" asks the server. */
    private void askForCode(String number, String pin, String confirm) {
        enter(R.id.forgoteditusername, number);
        forgot.findViewById(R.id.forgotresetpassword).performClick();
        enter(R.id.forgoteditnewpassword, pin);
        enter(R.id.forgoteditconfirmpassword, confirm);
        forgot.findViewById(R.id.forgotgenerateotp).performClick();
    }

    /**
     * These dialogs are told apart by their message text, not their title.
     */
    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        return Backend.awaitDialog(android.R.id.message, message);
    }

    @Test
    public void smsCodeResetsThePinAndTheNewPinLogsIn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Storage permissions granted so that no permission prompt interrupts the reset.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Leaves one to-do row and a saved state in place, so the test can show that the reset
        // wipes both.
        ToDoDatabase todos = new ToDoDatabase(app).open();
        todos.insertTodo("Groceries", "01-06-2024");
        todos.close();
        PrefsStore.saveState(app, "L");

        // The typed 1234567 is tracked on the server under 971501234567, the key that lastOtp and
        // member use below.
        askForCode("1234567", "9876", "9876");
        Backend.await(() -> forgot.findViewById(R.id.forgotlayout3).getVisibility() == View.VISIBLE);
        // An SMS carrying the server's latest code; once the looper drains, the code field must
        // hold exactly that code.
        Backend.receiveSms("<#> Your Marhaba code is " + server.lastOtp("971501234567"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(server.lastOtp("971501234567"), ((EditText) forgot.findViewById(R.id.forgoteditotp)).getText().toString());
        forgot.findViewById(R.id.forgotconfirmotp).performClick();

        awaitDialog("Password reset successful").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(forgot.isFinishing());
        // After a successful reset, no preference entries are left.
        assertTrue(PrefsStore.getPrefs(app).getAll().isEmpty());
        todos.open();
        assertEquals(0, todos.getAllTodos().getCount());
        todos.close();

        LoginActivityTest.logIn(login, 0, "1234567", "9876");
        // Waits until the original login screen finishes after accepting the new PIN.
        Backend.awaitTicking(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unknownNumberIsTurnedAway() throws Exception {
        askForCode("7654321", "9876", "9876");
        // The unknown number gets this dialog, and the screen stays on the PIN step.
        awaitDialog("We couldn't find an account with that username. Try again or check with your nearest Sunfield outlet.");
        assertEquals(View.VISIBLE, forgot.findViewById(R.id.forgotlayout2).getVisibility());
    }

    @Test
    public void wrongCodeFailsTheReset() throws Exception {
        askForCode("1234567", "9876", "9876");
        Backend.await(() -> forgot.findViewById(R.id.forgotlayout3).getVisibility() == View.VISIBLE);
        // Enters whichever of 000000 and 111111 differs from the real code, so the entry is wrong
        // whatever code was sent.
        enter(R.id.forgoteditotp, "000000".equals(server.lastOtp("971501234567")) ? "111111" : "000000");
        forgot.findViewById(R.id.forgotconfirmotp).performClick();
        awaitDialog("Password reset failed!");
        // The member's stored pass still equals the expected value, so a failed code writes no new
        // PIN.
        assertEquals("81dc9bdb52d04dc20036dbd8313ed055", server.member("971501234567").getString("pass"));
    }

    @Test
    public void unreachableServerClosesTheProgressAndRetryAsksAgain() throws Exception {
        // The server is stopped before the request, so the request cannot connect.
        server.stop();
        askForCode("1234567", "9876", "9876");
        AlertDialog oops = awaitDialog("Cannot connect to Internet...Please check your connection!");
        // The progress dialog must already be dismissed while the connection error is showing.
        assertFalse(forgot.progressDialog.isShowing());

        // The backend is restarted before pressing the dialog's positive button, so the retry
        // reaches a live server and the code step appears.
        server = Backend.start();
        oops.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Backend.await(() -> forgot.findViewById(R.id.forgotlayout3).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pinsThatDifferOrAreShortAreMarked() {
        EditText confirm = forgot.findViewById(R.id.forgoteditconfirmpassword);
        // 9876 and 9875 differ, so the error is set on the confirm field.
        askForCode("1234567", "9876", "9875");
        assertEquals("PINs are not matching", confirm.getError().toString());
        // A two-digit confirmation fails the length rule instead.
        enter(R.id.forgoteditconfirmpassword, "98");
        forgot.findViewById(R.id.forgotgenerateotp).performClick();
        assertEquals("PIN must be 4 digits", confirm.getError().toString());
        // No code was ever issued for the number, so neither attempt reached the server.
        assertNull(server.lastOtp("971501234567"));
    }
}
