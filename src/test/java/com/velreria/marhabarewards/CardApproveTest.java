/*
 * Drives the card screen under Robolectric against the local backend, always opened for user "3"
 * with a mail extra. Each test either types a number and confirms, skips to be issued a new card,
 * or scans one through BarcodeActivity. Paths that succeed end on a welcome dialog whose Ok starts
 * MainActivity and leaves the server's CardNo in PrefsStore. Paths that fail check a field error,
 * an error dialog, or that the progress dialog was dismissed. The server handle from setUp lets
 * tests edit member "3" before acting and read it back afterwards.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;
import backend.FixedReply;

/** J3 link a card or take a new one, J4 scan it, and the card's error paths. */
@RunWith(RobolectricTestRunner.class)
public class CardApproveTest {

    /**
     * Handle from Backend.start, used to read and edit member records directly rather than through
     * the screen.
     */
    private BackendServer server;
    private Activity screen;
    private EditText card;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        // As OTPActivity opens it after registering Lina, who has no card yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardApproveActivity.class)
                .putExtra("userID", "3").putExtra("mail", "lina.haddad@example.com");
        // setup() takes the activity through create, start and resume, so its views exist before
        // any click.
        screen = Robolectric.buildActivity(CardApproveActivity.class, intent).setup().get();
        card = screen.findViewById(R.id.et_card_number);
    }

    /**
     * These dialogs are found by the text of their title view, not their message.
     */
    private static AlertDialog awaitDialog(String title) throws Exception {
        return Backend.awaitDialog(R.id.alertTitle, title);
    }

    private void welcomeOpensMain() throws Exception {
        AlertDialog welcome = awaitDialog("Welcome to Marhaba Rewards");
        // Ok is its only way on: no Cancel left over from the skip prompt.
        assertEquals(View.GONE, welcome.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the click's posted work so the MainActivity start is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // Compared against the server's CardNo rather than a literal, so the same check holds for
        // a typed card and for one the server issues.
        assertEquals(server.member("3").getString("CardNo"), PrefsStore.getCardNo(screen));
    }

    @Test
    public void linksExistingCard() throws Exception {
        card.setText("4000111122223333");
        screen.findViewById(R.id.btnConfirm).performClick();
        welcomeOpensMain();
        assertEquals("4000111122223333", PrefsStore.getCardNo(screen));
        // Index 3 of the stored user details must hold the full mobile number, still carrying its
        // 971 prefix.
        assertEquals("971521112233", PrefsStore.getUserDetails(screen)[3]);
    }

    @Test
    public void skipGetsNewCard() throws Exception {
        // Lina's number holds 971 once more after its country code.
        server.member("3").put("MobileNo", "971509718822").put("UserNAme", "971509718822");
        screen.findViewById(R.id.btn_tap_here_to_skip).performClick();
        // Skip first asks for confirmation; only its positive button sends the request.
        awaitDialog("Are you sure ?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        welcomeOpensMain();
        // The server picks the new number, so only its 16-digit length is checked.
        assertEquals(16, PrefsStore.getCardNo(screen).length());
        // Index 0 must be 509718822. Only the leading 971 is removed from 971509718822; the second
        // 971 inside the number stays.
        assertEquals("509718822", PrefsStore.getUserDetails(screen)[0]);
    }

    @Test
    public void unreadableAccountInfoShowsAnError() throws Exception {
        // For this block only, the account-info endpoint answers with an HTML body instead of
        // JSON, so reading the reply fails.
        try (FixedReply ignored = new FixedReply(server, "p_user_emailinfo.php", "<html>Service Unavailable</html>")) {
            card.setText("4000111122223333");
            screen.findViewById(R.id.btnConfirm).performClick();
            awaitDialog("Oops!");
        }
        // Even when the reply cannot be read, the progress dialog must not be left showing.
        assertFalse(((CardApproveActivity) screen).progressDialog.isShowing());
    }

    @Test
    public void scannedCardFillsTheField() {
        // Granted up front so the scan click starts BarcodeActivity rather than asking for the
        // camera.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        screen.findViewById(R.id.lin_scan_barcode).performClick();
        Intent scan = shadowOf(screen).getNextStartedActivity();
        BarcodeActivity scanner = Robolectric.buildActivity(BarcodeActivity.class, scan).setup().get();
        // The camera frame is the host's part: the scanner view hands its decoded result to the handler.
        scanner.handleResult(new Result("40001111222233339", null, null, BarcodeFormat.CODE_128));
        // Hands the scanner's result code and intent back to the card screen, as the system would
        // on finishing.
        shadowOf(screen).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // The scan had 17 digits, 40001111222233339; the field keeps the first 16,
        // 4000111122223333.
        assertEquals("4000111122223333", card.getText().toString());
    }

    @Test
    public void takenOrShortCardIsRefused() throws Exception {
        // With only 12 digits the number is refused on the field itself.
        card.setText("400012341234");
        screen.findViewById(R.id.btnConfirm).performClick();
        assertEquals("Card Number must be 16 digits. Enter your Marhaba Card Number", card.getError().toString());

        // This has the required 16 digits but is already in use, so the server refuses it and
        // member 3's CardNo stays empty.
        card.setText("4000123412341234");
        screen.findViewById(R.id.btnConfirm).performClick();
        awaitDialog("Card Already In Use");
        assertEquals("", server.member("3").optString("CardNo"));
    }
}
