/*
 * Robolectric tests of NotificationsActivity against the backend started before each test. signIn
 * writes a member straight into PrefsStore instead of logging in. rows and icon read the list's
 * laid-out rows and the resource behind each row's status icon. The tests cover unread marking and
 * a tap that reads one and reports it to the server, a push through MyFirebaseMessagingService
 * whose tap reaches the list via SplashScreen, a member with no notifications, and an offline
 * start followed by reconnects.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.open;
import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Set;

import backend.BackendServer;

/** J21 the member's notifications, from the main screen's entry, and J22 a push message opening them. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so the test can inspect the server's record of read notifications.
     */
    private BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = Backend.start();
    }

    @Test
    public void unreadNotificationsAreMarkedAndATapReadsOne() throws Exception {
        // Member 1 has two notifications, the first unread and the second already read.
        signIn("1", "971501234567");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_notifications).performClick();
        // Opens the screen from the intent that main's notifications entry started.
        NotificationsActivity screen = open(NotificationsActivity.class, shadowOf(main).getNextStartedActivity());
        List<View> rows = rows(screen, 2);
        assertEquals("01 Mar 2025 11:15 AM", text(rows.get(0), R.id.tvTimeLabel));
        assertEquals("Your points balance", text(rows.get(0), R.id.tvNotificationsTitle));
        assertEquals("You have 250 points. Redeem them on the deals page.", text(rows.get(0), R.id.tvNotificationsDesc));
        // The icon is identified by the resource id its drawable was created from.
        assertEquals(R.drawable.ic_notificationunread, icon(rows.get(0)));
        assertEquals("Welcome to Marhaba Rewards", text(rows.get(1), R.id.tvNotificationsTitle));
        assertEquals(R.drawable.ic_notificationread, icon(rows.get(1)));

        rows.get(0).findViewById(R.id.rel_NotificationParent).performClick();
        // Rows are fetched again after the tap, because the list rebinds them when it expands the
        // entry and marks it read.
        rows = rows(screen, 2);
        assertTrue(((ExpandableLayout) rows.get(0).findViewById(R.id.el_layout)).isExpanded());
        assertEquals(R.drawable.ic_notificationread, icon(rows.get(0)));
        // The server's private "reads" set is read by reflection. Access is synchronized on the
        // server, since the backend updates it from another thread.
        Set<String> reads = ReflectionHelpers.getField(server, "reads");
        Backend.await(() -> {
            synchronized (server) {
                return reads.contains("1:3");
            }
        });
    }

    @Test
    public void aPushPostsANotificationWhoseTapOpensTheNotifications() throws Exception {
        signIn("1", "971501234567");
        // The gcm.notification keys carry the push title and body. startCommand delivers the
        // intent to the service.
        Intent push = new Intent(app, MyFirebaseMessagingService.class)
                .putExtra("gcm.notification.title", "Weekend offer")
                .putExtra("gcm.notification.body", "Double points on Friday")
                .putExtra("fromnotification", "7")
                .putExtra("image", app.getString(R.string.url) + "images/promo7.png");
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // Waits until exactly one notification has been posted.
        Backend.await(() -> notifications.size() == 1);
        Notification posted = notifications.getNotification(0);
        assertEquals("Weekend offer", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Double points on Friday", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Firing the content intent starts SplashScreen with the extra notification=yes.
        posted.contentIntent.send();
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), tap.getComponent().getClassName());
        assertEquals("yes", tap.getStringExtra("notification"));
        // Started with that intent, the splash screen starts NotificationsActivity first and
        // MainActivity second, matching the order the intents are removed.
        Activity splash = Robolectric.buildActivity(SplashScreen.class, tap).setup().get();
        NotificationsActivity screen = open(NotificationsActivity.class, shadowOf(splash).getNextStartedActivity());
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        rows(screen, 2);
    }

    @Test
    public void aMemberWithoutNotificationsIsTold() throws Exception {
        // Member 3 has no notifications, so the screen shows a message dialog and hides the list.
        signIn("3", "971521112233");
        NotificationsActivity screen = open(NotificationsActivity.class);
        Backend.await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No more data available", message.getText().toString());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerNotificationsParent).getVisibility());
    }

    @Test
    public void offlineShowsTheIconAndLoadsTheListOnceTheNetworkReturns() throws Exception {
        signIn("1", "971501234567");
        // With no active network before opening, the screen shows its no-internet icon and sets no
        // adapter.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        NotificationsActivity screen = open(NotificationsActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivNotifyNoInternet).getVisibility());
        assertNull(((RecyclerView) screen.findViewById(R.id.recyclerNotificationsParent)).getAdapter());

        Backend.setOnline(true);
        rows(screen, 2);
        // A second drop and return keeps the list as it is, without repeated rows.
        Backend.reconnect();
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerNotificationsParent)).getAdapter().getItemCount());
    }

    private void signIn(String id, String mobile) {
        // Stores a minimal member: the mobile in the first and fourth places, the id third, no
        // photo, and "0" points. That is enough for screens that only need the id.
        PrefsStore.saveUserDetails(app, mobile, "", id, mobile, "", "1", null, "", "", "0", "");
    }

    /** The list's rows once it holds the given number, laid out as on screen. */
    private static List<View> rows(Activity activity, int count) throws Exception {
        return Backend.rows(activity, R.id.recyclerNotificationsParent, count);
    }

    private static int icon(View row) {
        // getCreatedFromResId gives the drawable resource used, which the tests compare against
        // the read and unread icons.
        return shadowOf(((ImageView) row.findViewById(R.id.ivNotifyStatus)).getDrawable()).getCreatedFromResId();
    }
}
