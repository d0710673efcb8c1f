/*
 * Robolectric tests of My Club, EditProfileActivity and EmailApprove against the backend. setUp
 * stores member 1 in PrefsStore as a login would, including a Base64 JPEG photo. server.member
 * gives the backend's record so saved fields can be checked. FixedReply, used in
 * try-with-resources, replaces one endpoint's reply for the length of the block. The tests cover
 * the points and card display, saving an edited profile with a camera photo, empty or odd profile
 * replies, an offline start, an unreadable refresh and a stopped server on save, and the e-mail
 * change with its SMS code step.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.hbb20.CountryCodePicker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import backend.BackendServer;
import backend.FixedReply;

/** J10 My Club, J25 edit the profile with a new photo, J26 change the contact e-mail. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Kept to read and change the member record on the backend and to stop the server.
        server = Backend.start();
        // Sara as LoginActivity stores her after logging in, with her 100x100 photo.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // A blank 100x100 bitmap is compressed to JPEG at quality 100, then Base64-encoded as the
        // seventh argument, the stored photo.
        Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, photo);
        // The argument order matches the detail indexes read later: 4 is the e-mail and 10 is the
        // last name.
        PrefsStore.saveUserDetails(RuntimeEnvironment.getApplication(), "501234567", "81dc9bdb52d04dc20036dbd8313ed055", "1",
                "971501234567", "sara.khan@example.com", "1", Base64.encodeToString(photo.toByteArray(), Base64.DEFAULT),
                "4000123412341234", "Sara", "250", "Khan");
    }

    private static Activity myClubTab() {
        return Backend.tab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.main_tab_myclub);
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        // Waits for a dialog whose alertTitle text equals the given title.
        return Backend.awaitDialog(R.id.alertTitle, title);
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs whatever the button's handler posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Activity editProfile() throws Exception {
        Activity club = myClubTab();
        club.findViewById(R.id.rel_editprofileParent).performClick();
        // Builds the edit screen from the intent the My Club tile started. It then waits for the
        // first name, since the profile loads asynchronously.
        Activity edit = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(club).getNextStartedActivity()).setup().get();
        Backend.await(() -> text(edit, R.id.etFirstName).length() > 0);
        return edit;
    }

    @Test
    public void myClubShowsPointsCardAndLinks() throws Exception {
        Activity club = myClubTab();
        assertEquals("Sara Khan", text(club, R.id.tvProfileName));
        assertEquals("4000123412341234", text(club, R.id.tvbarcode));
        assertNotNull(((ImageView) club.findViewById(R.id.ivBarcodeHome)).getDrawable());
        // The points come from the backend, so the test waits for "250" rather than reading the
        // field at once.
        Backend.await(() -> text(club, R.id.tvTotalPointsCount).equals("250"));
        club.findViewById(R.id.rel_ReceiptsParent).performClick();
        assertEquals(ReceiptActivity.class.getName(), shadowOf(club).getNextStartedActivity().getComponent().getClassName());

        // More's "My Club Card" row opens the same screen on its own.
        Activity alone = Robolectric.buildActivity(MyClubActivity.class).setup().get();
        Backend.await(() -> text(alone, R.id.tvTotalPointsCount).equals("250"));
    }

    @Test
    public void editedProfileAndPhotoAreSavedAndShownAgain() throws Exception {
        Activity edit = editProfile();
        ((EditText) edit.findViewById(R.id.etFirstName)).setText("Sarah");
        ((EditText) edit.findViewById(R.id.etAddress1)).setText("Villa 3, Jumeirah");
        ((Spinner) edit.findViewById(R.id.spGender)).setSelection(0);
        ((CountryCodePicker) edit.findViewById(R.id.ccpNationality)).setCountryForNameCode("IN");
        edit.findViewById(R.id.ivDatepicker).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month index is zero-based, so index 4 is saved and shown as May.
        picker.updateDate(1991, 4, 7);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The camera writes its picture where the capture intent's output points.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registers an activity for the capture intent so the camera choice has something to
        // start.
        Backend.installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera", "Camera");
        edit.findViewById(R.id.rel_changePhoto).performClick();
        // The first item of the photo-source dialog is the camera, which starts the capture intent
        // read next.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent capture = shadowOf(edit).getNextStartedActivity();
        // The file is named by the last segment of the intent's EXTRA_OUTPUT and placed in the
        // app's external Pictures directory. The test writes a 40x30 JPEG there with ImageIO, then
        // returns RESULT_OK with no data, so the screen must read the picture from that file.
        File picture = new File(edit.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
                ((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment());
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
        shadowOf(edit).receiveResult(capture, Activity.RESULT_OK, null);

        edit.findViewById(R.id.btnSave).performClick();
        // After OK on "Updated", the header joins the new first name with the stored last name.
        press(awaitDialog("Updated"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Sarah Khan", text(edit, R.id.tvProfileName));
        JSONObject sara = server.member("1");
        assertEquals("Male", sara.getString("Gender"));
        assertEquals("07-May-1991", sara.getString("DOB"));
        assertTrue(sara.getString("Image").endsWith(".jpg"));

        // A fresh edit screen loads from the server again, which shows that each edited field was
        // saved.
        Activity again = Robolectric.buildActivity(EditProfileActivity.class, new Intent(edit, EditProfileActivity.class)).setup().get();
        Backend.await(() -> text(again, R.id.etFirstName).equals("Sarah"));
        assertEquals("Villa 3, Jumeirah", text(again, R.id.etAddress1));
        assertEquals("07-May-1991", text(again, R.id.tvDob));
        assertEquals("IN", ((CountryCodePicker) again.findViewById(R.id.ccpNationality)).getSelectedCountryNameCode());
        assertEquals(0, ((Spinner) again.findViewById(R.id.spGender)).getSelectedItemPosition());
    }

    @Test
    public void profileRepliesWithoutRowsOrWithAnUnknownNationalityKeepTheScreens() throws Exception {
        // An empty result list from the profile endpoint shows "-" for points on My Club. Home
        // still shows the stored card number, and the edit screen stops its indeterminate progress
        // but keeps the details hidden. Closing FixedReply at the end of the block restores the
        // normal reply.
        try (FixedReply ignored = new FixedReply(server, "p_user_profile.php", "{\"result\":[]}")) {
            Activity club = Robolectric.buildActivity(MyClubActivity.class).setup().get();
            Backend.await(() -> text(club, R.id.tvTotalPointsCount).equals("-"));
            // Home shows the stored card number.
            Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            Backend.await(() -> text(home.findViewById(R.id.homeCoordinatorLayout), R.id.tvbarcode).equals("4000123412341234"));
            Activity empty = Backend.open(EditProfileActivity.class);
            Backend.await(() -> !((ProgressBar) empty.findViewById(R.id.profileProgressbar)).isIndeterminate());
            assertEquals(View.INVISIBLE, empty.findViewById(R.id.rel_ProfileDetailsParent).getVisibility());
        }

        // A nationality stored as a word, not a code, still selects AE in the picker.
        server.member("1").put("Nationality", "Emirati");
        Activity edit = editProfile();
        assertEquals("AE", ((CountryCodePicker) edit.findViewById(R.id.ccpNationality)).getSelectedCountryNameCode());
    }

    @Test
    public void profileOpenedOfflineKeepsItsDetailsOverReconnects() throws Exception {
        Backend.setOnline(false);
        // Opened offline, the screen shows its no-internet icon. Once the network returns, the
        // details appear, and a later reconnect keeps them visible.
        Activity edit = Backend.open(EditProfileActivity.class);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ivProfileNoInternet).getVisibility());
        Backend.setOnline(true);
        Backend.await(() -> edit.findViewById(R.id.rel_ProfileDetailsParent).getVisibility() == View.VISIBLE);
        Backend.reconnect();
        assertEquals(View.VISIBLE, edit.findViewById(R.id.rel_ProfileDetailsParent).getVisibility());
    }

    @Test
    public void saveKeepsTheStoredProfileOnAnUnreadableRefreshAndEndsItsWaitWithoutServer() throws Exception {
        Activity edit = editProfile();
        // A save whose profile refresh is unreadable still ends on "Updated". The stored e-mail
        // and last name keep their earlier values.
        try (FixedReply ignored = new FixedReply(server, "p_user_profile.php", "<html>Service busy</html>")) {
            edit.findViewById(R.id.btnSave).performClick();
            press(awaitDialog("Updated"), DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("sara.khan@example.com", PrefsStore.getUserDetails(edit)[4]);
        assertEquals("Khan", PrefsStore.getUserDetails(edit)[10]);

        // With the server stopped, the save ends on "Oops!", and no progress dialog is left
        // showing.
        server.stop();
        edit.findViewById(R.id.btnSave).performClick();
        awaitDialog("Oops!");
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof ProgressDialog && shown.isShowing());
        }
    }

    @Test
    public void contactEmailChangesAfterSmsCode() throws Exception {
        Activity edit = editProfile();
        TextView notice = edit.findViewById(R.id.tv_email_edit);
        Spanned text = (Spanned) notice.getText();
        // The notice's text holds a ClickableSpan. Calling its onClick stands in for tapping the
        // link.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(notice);
        press(awaitDialog("Do you want to change email ?"), DialogInterface.BUTTON_POSITIVE);

        // Backend.confirmOtp takes the intent the confirmation started, for this member's mobile,
        // and the intent it returns opens EmailApprove.
        Intent next = Backend.confirmOtp(server, shadowOf(edit).getNextStartedActivity(), "971501234567");
        Activity approve = Robolectric.buildActivity(EmailApprove.class, next).setup().get();
        ((EditText) approve.findViewById(R.id.edit_email)).setText("sara.news@example.com");
        approve.findViewById(R.id.btn_update).performClick();
        press(awaitDialog("Success"), DialogInterface.BUTTON_POSITIVE);
        // Once the change succeeds, the notice on the edit screen shows the new address.
        Backend.await(() -> notice.getText().toString().contains("sara.news@example.com"));
    }

    @Test
    public void badEmailIsRefused() {
        Activity approve = Robolectric.buildActivity(EmailApprove.class).setup().get();
        EditText email = approve.findViewById(R.id.edit_email);
        // An empty field and an address without an @ each get their own error message.
        approve.findViewById(R.id.btn_update).performClick();
        assertEquals("Please enter your new email", email.getError().toString());
        email.setText("sara.news.example.com");
        approve.findViewById(R.id.btn_update).performClick();
        assertEquals("Please enter valid mail", email.getError().toString());
    }
}
