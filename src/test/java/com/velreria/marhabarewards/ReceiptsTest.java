/*
 * Exercises the receipts list and the receipt details screen for a signed-in member against the
 * local backend. The @Before method starts the server and signs in. Every test then opens
 * ReceiptActivity, waits for rows through Backend.rows, and opens details by replaying the intent
 * the list started. Helpers drive the date dialog's NumberPickers, walk a view tree to find them,
 * and check a row's six text fields. Some tests hold or replace a backend reply with FixedReply to
 * cover a loading race and an unreadable reply.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.open;
import static com.velreria.marhabarewards.Backend.rows;
import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import backend.BackendServer;
import backend.FixedReply;

/** J19 receipts and J20 receipt details, opened as Home, My Club and More open them. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptsTest {

    /**
     * Used to grant permissions and to reach the ConnectivityManager shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set before each test and used by the tests that hold or replace a backend reply.
     */
    private BackendServer server;

    /**
     * Runs before each test: the server is started first and then the member is signed in.
     */
    @Before
    public void signIn() throws Exception {
        server = Backend.start();
        Backend.signIn();
    }

    @Test
    public void defaultDateListsAllReceiptsAndAPickedDateThoseFromIt() throws Exception {
        ReceiptActivity receipts = open(ReceiptActivity.class);
        // Waits for three rows, the full list for the default date, with the newest receipt first.
        List<View> rows = rows(receipts, R.id.recyclerReceiptsParent, 3);
        // A receipt without a branch shows "-" in the branch column.
        assertRow(rows.get(0), "-", "01 Jul 2024", "10:05 AM", "R10003", "5", "29.40");
        assertRow(rows.get(1), "Marhaba Marina", "15 Jun 2024", "7:45 PM", "R10002", "3", "31.34");
        assertRow(rows.get(2), "Marhaba Deira", "02 May 2024", "8:12 AM", "R10001", "3", "88.73");

        // After 15 June is picked, only receipts from that date onward remain: the July and June
        // receipts stay and the May one drops out.
        pickJune15(receipts);
        assertEquals("15-Jun-2024", text(receipts, R.id.tvChooseDate));
        rows = rows(receipts, R.id.recyclerReceiptsParent, 2);
        assertEquals("R10003", text(rows.get(0), R.id.tvReceiptsnumber));
        assertEquals("R10002", text(rows.get(1), R.id.tvReceiptsnumber));
    }

    @Test
    public void aDatePickedWhileTheListLoadsShowsOnlyItsReceipts() throws Exception {
        // The latch holds the bill-header reply, so the date is picked while the first load is
        // still outstanding. Counting it down releases the held reply.
        CountDownLatch gate = new CountDownLatch(1);
        ReceiptActivity screen;
        try (FixedReply ignored = new FixedReply(server, "p_user_billheader.php", gate)) {
            screen = open(ReceiptActivity.class);
            pickJune15(screen);
            gate.countDown();
            // Waiting for two rows checks that the list ends up filtered even though the
            // unfiltered request was made first.
            rows(screen, R.id.recyclerReceiptsParent, 2);
        }
        assertEquals(View.VISIBLE, screen.findViewById(R.id.recyclerReceiptsParent).getVisibility());
    }

    @Test
    public void anUnreadableItemsReplyLeavesTheItemsHidden() throws Exception {
        ReceiptsDetailActivity detail;
        // Only the items request gets the non-JSON body, so the receipt list itself still loads.
        try (FixedReply ignored = new FixedReply(server, "p_user_billdetails.php", "<html>Service busy</html>")) {
            ReceiptActivity receipts = open(ReceiptActivity.class);
            rows(receipts, R.id.recyclerReceiptsParent, 3).get(1).performClick();
            detail = detail(receipts);
            // The progress bar leaving indeterminate mode marks the end of the items load; it is
            // the signal that the failed reply has been handled.
            Backend.await(() -> !((ProgressBar) detail.findViewById(R.id.receiptDetailProgressbar)).isIndeterminate());
        }
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.rel_receiptProductParent).getVisibility());
    }

    @Test
    public void aReceiptShowsItsItemsTotalsAndSupportActions() throws Exception {
        ReceiptActivity receipts = open(ReceiptActivity.class);
        // Row 1 is receipt R10002, whose details are checked below.
        rows(receipts, R.id.recyclerReceiptsParent, 3).get(1).performClick();
        ReceiptsDetailActivity detail = detail(receipts);
        View item = rows(detail, R.id.rv_productDetails, 1).get(0);
        assertEquals("Olive Oil 1L", text(item, R.id.tv_billproductName));
        // The line total is unit price times quantity: 9.95 x 3 = 29.85. That single item is also
        // the whole subtotal.
        assertEquals("29.85", text(item, R.id.tvPriceValue));
        assertEquals("9.95 x3", text(item, R.id.tvPriceValueDetails));
        assertEquals("6291001000035", text(item, R.id.tv_billproductBarcode));
        assertEquals("Marhaba Marina", text(detail, R.id.tvBranch));
        assertEquals("29.85", text(detail, R.id.tvSubtotalPrice));
        // VAT here is 5% of the subtotal: 29.85 x 0.05 = 1.4925, shown as 1.49. Then 29.85 + 1.49
        // = 31.34 gives the grand total, and the 31 earned points equal its whole part.
        assertEquals("1.49", text(detail, R.id.tvVATPrice));
        assertEquals("31.34", text(detail, R.id.tvGrandTotalPrice));
        assertEquals("31", text(detail, R.id.tvTotalEarnedPoints));
        assertEquals("R10002", text(detail, R.id.tvbarcode));
        // A bitmap-backed drawable must be set for the receipt barcode.
        assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.ivBarcode)).getDrawable()).getBitmap());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rel_receiptProductParent).getVisibility());

        // Without CALL_PHONE the first tap starts nothing. After the permission is granted, the
        // same tap starts a direct ACTION_CALL.
        detail.findViewById(R.id.rel_ContactUs).performClick();
        assertNull(shadowOf(detail).getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        detail.findViewById(R.id.rel_ContactUs).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());

        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@shop.example"));
        // Installing a handler for the SENDTO mailto intent lets the mail action resolve. The
        // started intent is compared by its data only.
        Backend.installHandler(mail, "mail.app", "mail.app.Compose");
        detail.findViewById(R.id.rel_MailUs).performClick();
        assertEquals(mail.getDataString(), shadowOf(detail).getNextStartedActivity().getDataString());
    }

    @Test
    public void aDateWithoutReceiptsSaysSo() throws Exception {
        ReceiptActivity receipts = open(ReceiptActivity.class);
        rows(receipts, R.id.recyclerReceiptsParent, 3);
        // Confirming the picker with the date it opens on yields no receipts.
        receipts.findViewById(R.id.ivReceiptsDate).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The empty-result dialog is an AndroidX AlertDialog, unlike the platform date dialog, so
        // the type check tells the two apart while waiting.
        Backend.await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No more data available", message.getText().toString());
        // The adapter is kept but emptied, not removed.
        assertEquals(0, ((RecyclerView) receipts.findViewById(R.id.recyclerReceiptsParent)).getAdapter().getItemCount());
    }

    @Test
    public void offlineScreensShowTheIconAndLoadOnceTheNetworkReturns() throws Exception {
        // Offline from the start, the list screen shows its offline icon and sets no adapter.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ReceiptActivity receipts = open(ReceiptActivity.class);
        assertEquals(View.VISIBLE, receipts.findViewById(R.id.ivReceiptNoInternet).getVisibility());
        assertNull(((RecyclerView) receipts.findViewById(R.id.recyclerReceiptsParent)).getAdapter());

        Backend.setOnline(true);
        rows(receipts, R.id.recyclerReceiptsParent, 3).get(2).performClick();
        // Going offline right after the click means the details screen is created offline.
        Backend.setOnline(false);
        ReceiptsDetailActivity detail = detail(receipts);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ivReceiptDetailNoInternet).getVisibility());
        // The barcode drawable is set even while offline.
        assertNotNull(((ImageView) detail.findViewById(R.id.ivBarcode)).getDrawable());

        Backend.setOnline(true);
        // Reconnecting loads the items of the third receipt, which show as two rows.
        rows(detail, R.id.rv_productDetails, 2);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rel_receiptProductParent).getVisibility());
        // A second drop and return keeps the loaded items on screen.
        Backend.reconnect();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.rel_receiptProductParent).getVisibility());
    }

    /** Picks 15 June 2024 in the date spinners, as a swipe of each does, and confirms. */
    private static void pickJune15(Activity receipts) {
        // The date dialog is a platform AlertDialog. Its day, month and year NumberPickers are
        // found in view order at indices 0, 1 and 2.
        receipts.findViewById(R.id.ivReceiptsDate).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> spinners = new ArrayList<>();
        collect(picker.getWindow().getDecorView(), NumberPicker.class, spinners);
        turn(spinners.get(2), 2024);
        // Month 5 is June, because the month picker counts from zero.
        turn(spinners.get(1), 5);
        turn(spinners.get(0), 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets work posted by the confirm click run before the caller reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ReceiptsDetailActivity detail(Activity receipts) {
        // Builds the details activity from the intent the list screen started, as the system would
        // on a real tap.
        return open(ReceiptsDetailActivity.class, shadowOf(receipts).getNextStartedActivity());
    }

    private static void assertRow(View row, String branch, String date, String time, String number, String items, String amount) {
        assertEquals(branch, text(row, R.id.tvBranchName));
        assertEquals(date, text(row, R.id.tvDate));
        assertEquals(time, text(row, R.id.tvTime));
        assertEquals(number, text(row, R.id.tvReceiptsnumber));
        assertEquals(items, text(row, R.id.tvItemNumber));
        assertEquals(amount, text(row, R.id.tvPriceAmount));
    }

    /**
     * Depth-first walk that adds every view of the requested type in tree order; a match that is
     * also a ViewGroup is still searched below.
     */
    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    /** Turns a spinner to the value as a swipe does, telling its listener. */
    private static void turn(NumberPicker spinner, int value) {
        // setValueInternal is private in NumberPicker, so it is called through reflection. Passing
        // true notifies the value-change listener, which plain setValue does not do.
        ReflectionHelpers.callInstanceMethod(NumberPicker.class, spinner, "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }
}
