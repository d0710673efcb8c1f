/*
 * Robolectric tests of the More tab, opened from the app's launcher entry, against the backend
 * that setUp starts. openRow taps a row on the main screen and builds the activity that tap
 * started. The kept BackendServer lets tests read what was stored. The tests cover sending
 * feedback and its title check, FAQ expansion and offline reload, the contact call, and logout
 * clearing the member, the to-do data and the Facebook token before restarting as a guest. Tests
 * that need a member call Backend.signIn first.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.setOnline;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MoreTest {

    /**
     * Kept so tests can read rows the backend stored, such as submitted feedback.
     */
    private BackendServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = Backend.start();
        app = RuntimeEnvironment.getApplication();
    }

    /** The app from its launcher, on the More tab. */
    private static Activity openMore() {
        return Backend.tab(Backend.openApp(), R.id.main_tab_more);
    }

    /** Taps a More row and opens the screen it starts. */
    private static <T extends Activity> T openRow(Activity main, int row, Class<T> screen) {
        // The tap must start an activity. getNextStartedActivity removes its intent, and
        // Backend.open builds the screen from that intent.
        main.findViewById(row).performClick();
        return Backend.open(screen, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void feedbackIsStoredAndThanked() throws Exception {
        // Signing in first makes the stored feedback carry member id "1".
        Backend.signIn();
        AppFeedback feedback = openRow(openMore(), R.id.AppFeedback, AppFeedback.class);
        ((RatingBar) feedback.findViewById(R.id.rbAppFeedback)).setRating(3);
        ((EditText) feedback.findViewById(R.id.et_title)).setText("Checkout");
        ((EditText) feedback.findViewById(R.id.et_description)).setText("Quick and easy");
        feedback.findViewById(R.id.btn_submit).performClick();

        // The screen finishes only after the server accepts the feedback, so this wait also covers
        // the request.
        Backend.await(feedback::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
        // The first stored feedback row. The rating of 3 arrives as the string "3".
        JSONObject stored = server.rows("feedback").get(0);
        assertEquals("1", stored.getString("user"));
        assertEquals("Checkout", stored.getString("title"));
        assertEquals("Quick and easy", stored.getString("desc"));
        assertEquals("3", stored.getString("rating"));
    }

    @Test
    public void feedbackNeedsATitle() throws Exception {
        Backend.signIn();
        AppFeedback feedback = openRow(openMore(), R.id.AppFeedback, AppFeedback.class);
        ((EditText) feedback.findViewById(R.id.et_title)).setText("   ");
        ((EditText) feedback.findViewById(R.id.et_description)).setText("No title");
        feedback.findViewById(R.id.btn_submit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please enter a title to submit",
                ((TextView) feedback.findViewById(R.id.snackbar_text)).getText().toString());
        // The refused feedback never reached the server.
        assertTrue(server.rows("feedback").isEmpty());
    }

    private RecyclerView loadedFaqs(FaqActivity faq, int count) throws Exception {
        RecyclerView list = faq.findViewById(R.id.rv_faq);
        // Waits for at least count items, then idles so the rows are laid out before getChildAt is
        // called.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() >= count);
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void faqEntryExpandsOnTap() throws Exception {
        FaqActivity faq = openRow(openMore(), R.id.FAQ, FaqActivity.class);
        RecyclerView list = loadedFaqs(faq, 4);
        assertEquals(4, list.getAdapter().getItemCount());

        View second = list.getChildAt(1);
        assertEquals("How do I redeem points?", ((TextView) second.findViewById(R.id.tvques)).getText().toString());
        // Tapping the second entry's parent row expands only that entry's answer. The first entry
        // stays collapsed, as the last assertion checks.
        second.findViewById(R.id.rel_faqparent).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The row is looked up again after idling instead of reusing the earlier reference.
        ExpandableLayout answer = list.getChildAt(1).findViewById(R.id.elFaq);
        assertTrue(answer.isExpanded());
        assertEquals("Open Deals and choose a points deal; the cashier deducts the points from your card.",
                ((TextView) answer.findViewById(R.id.tvans)).getText().toString());
        assertFalse(((ExpandableLayout) list.getChildAt(0).findViewById(R.id.elFaq)).isExpanded());
    }

    @Test
    public void faqOpenedOfflineLoadsOnceOnEachReconnect() throws Exception {
        Activity main = openMore();
        // Going offline after main opens but before the FAQ opens makes the FAQ show its
        // no-internet icon and hide its header logo.
        setOnline(false);
        FaqActivity faq = openRow(main, R.id.FAQ, FaqActivity.class);
        assertEquals(View.VISIBLE, faq.findViewById(R.id.ivFaqNoInternet).getVisibility());
        assertEquals(View.INVISIBLE, faq.findViewById(R.id.rel_FaqHeaderLogo).getVisibility());

        setOnline(true);
        RecyclerView list = loadedFaqs(faq, 4);
        // Keeps the first adapter. After a drop and return, a new adapter replaces it with 4
        // items, not 8, so the reload replaces the list rather than adding to it.
        RecyclerView.Adapter<?> first = list.getAdapter();
        setOnline(false);
        setOnline(true);
        Backend.await(() -> list.getAdapter() != first);
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void contactUsCallsSupport() {
        // Granting CALL_PHONE lets the tap start the call directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ContactUsActivity contact = openRow(openMore(), R.id.ContactUs, ContactUsActivity.class);
        contact.findViewById(R.id.rel_ContactUs).performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+15555550100", call.getDataString());
    }

    @Test
    public void logoutClearsTheUserAndRestartsAsGuest() throws Exception {
        Backend.signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // Seeds a to-do list with one inner item under parent "1", and sets a Facebook access
        // token, so logout can be shown to clear all of them.
        ToDoDatabase todos = new ToDoDatabase(app).open();
        todos.insertTodo("Groceries", "01-03-2025");
        todos.insertTodoInner("1", "Milk", "0");
        todos.close();
        AccessToken.setCurrentAccessToken(new AccessToken("token", new JSONObject()));

        Activity main = openMore();
        assertEquals("Sara Khan", ((TextView) main.findViewById(R.id.tvProfileName)).getText().toString());
        main.findViewById(R.id.Logout).performClick();
        // Logout first asks for confirmation. The positive button goes ahead.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After logout, index 5 of the stored details reads "isactive". The token is gone, both
        // to-do tables are empty, and main finishes and restarts through SplashScreen.
        assertEquals("isactive", PrefsStore.getUserDetails(app)[5]);
        assertNull(AccessToken.getCurrentAccessToken());
        todos = new ToDoDatabase(app).open();
        assertEquals(0, todos.getAllTodos().getCount());
        assertEquals(0, todos.getInnerByParent("1").getCount());
        todos.close();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), restart.getComponent().getClassName());

        // A fresh launch now shows the guest login and hides every member-only row listed.
        Activity guest = openMore();
        assertEquals(View.VISIBLE, guest.findViewById(R.id.rel_guestlogin).getVisibility());
        for (int row : new int[]{R.id.rel_profileparent, R.id.MyProfile, R.id.MyClubCard, R.id.Receipts, R.id.AppFeedback, R.id.Logout}) {
            assertEquals(View.GONE, guest.findViewById(row).getVisibility());
        }
    }
}
