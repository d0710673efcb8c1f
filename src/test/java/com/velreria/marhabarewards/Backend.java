package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** Runs the backend replacement in this process on the port that R.string.url names, and the steps tests share. */
public final class Backend {

    public static BackendServer start() throws Exception {
        // Sets up Picasso's provider under the app's authority, so screens that load images have a
        // Picasso ready.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.velreria.marhabarewards.com.squareup.picasso");
        // Listens on the port from R.string.url, so the app's requests reach this server
        // unchanged.
        BackendServer server = BackendServer.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.url)).getPort());
        // Reset on every start, before any screen talks to the server.
        server.reset();
        return server;
    }

    /** Runs the main looper until the condition holds, as the device would while replies come in. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 seconds. The 10 ms sleeps let background threads deliver replies to
        // the main looper.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Checked again after the loop, so a condition met in the last round still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** As await, moving the clock 100 ms a round (Picasso's dispatcher batches its work on a delay). */
    public static void awaitTicking(BooleanSupplier condition) throws InterruptedException {
        await(() -> {
            // idleFor moves the paused clock, so delayed tasks run; plain idle runs only tasks
            // already due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    /** Awaits a showing AlertDialog whose view textId (its title or message) reads text. */
    public static AlertDialog awaitDialog(int textId, String text) throws InterruptedException {
        // The latest dialog may be any kind, hence the type check. A textId that is not in the
        // dialog fails on the cast's result.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(textId)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The app from its launcher: SplashScreen, then the MainActivity it opens. */
    public static MainActivity openApp() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // MainActivity gets exactly the intent SplashScreen started.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /** Selects a bottom tab of the main screen and runs the main looper. */
    public static MainActivity tab(MainActivity main, int tab) {
        ((BottomNavigationView) main.findViewById(R.id.main_tabs)).setSelectedItemId(tab);
        // Runs the committed fragment transaction, which commit only schedules.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Asserts that the intent opens the given screen, and opens it. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Fails with a clear message before building the wrong screen.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens the screen with a plain intent, as the app's buttons start it. */
    public static <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Stores Sara (PIN 1234) as LoginActivity does after her login, under the given number, id, photo and card. */
    public static void signIn(String msisdn, String userId, String image, String card) {
        PrefsStore.saveUserDetails(RuntimeEnvironment.getApplication(), msisdn, "81dc9bdb52d04dc20036dbd8313ed055", userId,
                msisdn, "sara.khan@example.com", "1", image, card, "Sara", "250", "Khan");
    }

    /** Sara, member 1, without a photo. */
    public static void signIn() {
        signIn("971501234567", "1", null, "4000123412341234");
    }

    /** Lets an installed app (package, activity) answer the intent, as a browser, mail app or camera would. */
    public static void installHandler(Intent intent, String packageName, String name) {
        // Robolectric's package manager resolves nothing unless told, so the app's resolveActivity
        // check finds this handler.
        ResolveInfo handler = new ResolveInfo();
        handler.activityInfo = new ActivityInfo();
        handler.activityInfo.packageName = packageName;
        handler.activityInfo.name = name;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, handler);
    }

    /** Sets a connected Wi-Fi network or none, tells the app as Android does and runs the main looper. */
    public static void setOnline(boolean online) {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network means offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        // The app learns of the change from this broadcast. It is delivered on the main looper,
        // hence the idle.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Drops the network and brings it back, then runs the main looper for a second so that any reload it starts comes in. */
    public static void reconnect() throws InterruptedException {
        setOnline(false);
        setOnline(true);
        // 50 rounds of 20 ms, about one second of real time, for a reload's reply to come back;
        // the last idle runs what arrived during the final sleep.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the screen offline (its no-internet icon shown, its list empty), then brings the network back,
     * awaiting the list, drops it and brings it back, and checks that the list was not loaded again.
     */
    public static <T extends Activity> T openOfflineAndReconnect(Class<T> screen, int noInternet, int listId) throws InterruptedException {
        // Offline before the screen opens, so its first load finds no network.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        T activity = open(screen);
        RecyclerView list = activity.findViewById(listId);
        assertEquals(View.VISIBLE, activity.findViewById(noInternet).getVisibility());
        // No adapter means nothing was loaded.
        assertNull(list.getAdapter());
        setOnline(true);
        await(() -> list.getAdapter() != null);
        // Kept to compare by identity after the reconnect.
        RecyclerView.Adapter<?> loaded = list.getAdapter();
        reconnect();
        // A further reconnect loads nothing again: the list keeps its adapter.
        assertSame(loaded, list.getAdapter());
        return activity;
    }

    /** The list's rows once it shows the given number, laid out as on screen. */
    public static List<View> rows(Activity activity, int listId, int count) throws InterruptedException {
        RecyclerView list = activity.findViewById(listId);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count);
        // A fixed 1080 by 5000 layout. findViewHolderForAdapterPosition returns null for rows not
        // laid out, so all rows must fit in 5000 px.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        return rows;
    }

    /** The text of a TextView inside the view. */
    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of a TextView on the screen. */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Hands an SMS to the app as the SMS Retriever does. */
    public static void receiveSms(String message) {
        // Success status plus the message, the two extras the app reads from the retriever's
        // broadcast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    }

    /** Opens the OTP screen, types the code the server sent to msisdn, confirms it and returns the screen it opens next. */
    public static Intent confirmOtp(BackendServer server, Intent otpScreen, String msisdn) throws InterruptedException {
        Activity otp = Robolectric.buildActivity(OTPActivity.class, otpScreen).setup().get();
        // Waits until the server has recorded a code for this number.
        await(() -> server.lastOtp(msisdn) != null);
        ((EditText) otp.findViewById(R.id.etEnterOTP)).setText(server.lastOtp(msisdn));
        otp.findViewById(R.id.btnConfirmOTP).performClick();
        // peek leaves the intent in place; get below then takes that same intent.
        await(() -> shadowOf(otp).peekNextStartedActivity() != null);
        return shadowOf(otp).getNextStartedActivity();
    }
}
