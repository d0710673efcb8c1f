/*
 * Drives the promotions list through Robolectric against a local backend started by
 * Backend.start(), both as a tab inside MainActivity and as a standalone PromotionActivity. Each
 * test starts the server, opens a screen, then polls with Backend.await before reading the
 * RecyclerView, spinners, breadcrumbs, snackbar or dialog. The helpers share one pattern: act on a
 * view, then run the main looper so posted work and layout finish before anything is read. The
 * filter helper must run before Apply, because the country, city and store spinners are filled one
 * after another from separate replies.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import backend.BackendServer;
import backend.FixedReply;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {

    /**
     * Takes MainActivity through its full lifecycle and passes it, with the promotions tab id, to
     * Backend.tab, whose result the tests use as the screen to inspect.
     */
    private static MainActivity promotionsTab() {
        return Backend.tab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.main_tab_promotions);
    }

    /**
     * Scrolls first because a RecyclerView binds holders only for positions near the viewport.
     * Idling the main looper lets the scroll and layout pass run, so
     * findViewHolderForAdapterPosition returns a holder rather than null for rows further down.
     */
    private static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Goes through row(), so it carries the same scroll-and-layout step before the title is read.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvPromotionstitle)).getText().toString();
    }

    /**
     * Opens the filter panel and picks the spinners' rows in turn, each after its list has arrived.
     * setSelection(int, boolean): Robolectric's setSelection(int) tells the listener twice.
     */
    private static void filter(Activity screen, int country, int city) throws Exception {
        // Clicking the filter strip opens the panel. Idling one second of simulated time lets
        // delayed work scheduled by the click run before the spinners are looked up.
        screen.findViewById(R.id.lin_filter_promo).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spinner countries = screen.findViewById(R.id.sp_filterCountries), cities = screen.findViewById(R.id.sp_filterEmirates);
        // Selecting before the country list holds its four entries would pick from an empty or
        // partial adapter.
        Backend.await(() -> countries.getCount() == 4);
        countries.setSelection(country, false);
        // The country choice leads to the city list. Idling, then waiting for more than one city
        // entry, makes the city selection below land on the chosen country's cities rather than on
        // a stale list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Backend.await(() -> cities.getCount() > 1);
        cities.setSelection(city, false);
    }

    @Test
    public void promotionsTabListsPromotionsAndOpensTheirCatalogue() throws Exception {
        Backend.start();
        MainActivity main = promotionsTab();
        RecyclerView list = main.findViewById(R.id.RecyclerPromotionsParent);
        // Five rows is the full unfiltered list. Waiting on both the adapter and its count keeps
        // rows from being read before the reply is bound.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals("Weekly Saver", title(list, 0));
        assertEquals("01 Jan 2025 to 31 Dec 2030", ((TextView) row(list, 0).findViewById(R.id.tvPromoDate)).getText().toString());

        // The first promotion has a catalogue link, so its click starts an ACTION_VIEW intent,
        // which Robolectric records instead of launching.
        row(list, 0).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://example.com/catalogue/weekly.pdf", open.getDataString());

        // The second row has no catalogue, so no activity is started and a snackbar appears
        // instead. Its text view exists in the hierarchy only once the snackbar is attached, hence
        // the wait.
        row(list, 1).performClick();
        Backend.await(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("There is no catalogue for this promotion", ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void filterByCountryCityAndStoreNarrowsTheListAndACityWithoutStoresDropsTheStore() throws Exception {
        Backend.start();
        PromotionActivity screen = Backend.open(PromotionActivity.class);
        // Country 1 and city 1 give a store list of three entries; position 1 is the store that
        // the breadcrumb below names.
        filter(screen, 1, 1);
        Spinner stores = screen.findViewById(R.id.sp_filterShowrooms);
        Backend.await(() -> stores.getCount() == 3);
        stores.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btnApply).performClick();

        RecyclerView list = screen.findViewById(R.id.RecyclerPromotionsParent);
        // Four of the five promotions match. The visibility check also guards against reading a
        // list that an earlier state left hidden.
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4 && list.getVisibility() == View.VISIBLE);
        // The three breadcrumb views are joined and compared as one string, so the check holds
        // wherever the separators sit.
        assertEquals("AE > DXB > Marhaba Deira", ((TextView) screen.findViewById(R.id.tv_filterBreadcrumbCountry)).getText().toString()
                + ((TextView) screen.findViewById(R.id.tv_filterBreadcrumbEmirate)).getText()
                + ((TextView) screen.findViewById(R.id.tv_filterBreadcrumbShowroom)).getText());
        assertEquals("Weekly Saver", title(list, 0));

        // Bahrain > Manama has no stores: the store spinner is empty (position -1) on Apply.
        filter(screen, 3, 1);
        // Idling lets the city change clear the store spinner before its position is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(-1, stores.getSelectedItemPosition());
        screen.findViewById(R.id.btnApply).performClick();
        assertEquals("BH > BAH", Backend.text(screen, R.id.tv_filterBreadcrumbCountry) + Backend.text(screen, R.id.tv_filterBreadcrumbEmirate));
        // With no store chosen, the store breadcrumb is hidden rather than left showing the
        // previous store's name.
        assertEquals(View.GONE, screen.findViewById(R.id.tv_filterBreadcrumbShowroom).getVisibility());
    }

    @Test
    public void filterWithoutPromotionsShowsNoDataMessage() throws Exception {
        Backend.start();
        MainActivity main = promotionsTab();
        // The same country and city as the storeless case in the previous test; here the filtered
        // reply holds no promotions.
        filter(main, 3, 1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnApply).performClick();

        // The dialog appears only after the reply arrives, so the latest dialog is polled until it
        // exists and is showing.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No more data available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Confirming the dialog leads to the empty-state layout being shown and the list being
        // hidden.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_NoDataMessageLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.RecyclerPromotionsParent).getVisibility());
    }

    @Test
    public void unreadableFilterReplyShowsNoDataInsteadOfEarlierRows() throws Exception {
        BackendServer server = Backend.start();
        PromotionActivity screen = Backend.open(PromotionActivity.class);
        filter(screen, 1, 1);
        Spinner stores = screen.findViewById(R.id.sp_filterShowrooms);
        Backend.await(() -> stores.getCount() == 3);
        // The reply to Apply is a proxy's error page, not JSON.
        try (FixedReply ignored = new FixedReply(server, "p_user_promo.php", "<html><body>502 Bad Gateway</body></html>")) {
            screen.findViewById(R.id.btnApply).performClick();
            Backend.await(() -> screen.findViewById(R.id.rel_NoDataMessageLayout).getVisibility() == View.VISIBLE);
        }
        // The list stays hidden, so rows from the earlier unfiltered load do not show next to the
        // no-data message.
        assertEquals(View.GONE, screen.findViewById(R.id.RecyclerPromotionsParent).getVisibility());
    }

    @Test
    public void offlineShowsNoInternetAndLoadsOnReconnect() throws Exception {
        Backend.start();
        Context app = RuntimeEnvironment.getApplication();
        // Clearing the active network before the activity is created makes the screen start
        // offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        PromotionActivity screen = Backend.open(PromotionActivity.class);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ivNoInternet).getVisibility());
        // While offline the content is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.rel_PromotionsParent).getVisibility());

        // Going online must start the load the screen skipped; the test then waits for the five
        // rows and checks that the offline icon is hidden again.
        Backend.setOnline(true);
        RecyclerView list = screen.findViewById(R.id.RecyclerPromotionsParent);
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ivNoInternet).getVisibility());
    }

    @Test
    public void tabOpenedOfflineKeepsAFilterOverALaterReconnect() throws Exception {
        Backend.start();
        // Being offline when the tab opens means the first load happens only on reconnect.
        Backend.setOnline(false);
        MainActivity main = promotionsTab();
        Backend.setOnline(true);
        RecyclerView list = main.findViewById(R.id.RecyclerPromotionsParent);
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        filter(main, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnApply).performClick();
        Backend.await(() -> list.getAdapter().getItemCount() == 4);
        RecyclerView.Adapter<?> filtered = list.getAdapter();

        Backend.reconnect();
        // After a further reconnect the adapter must be the very same object, so the reconnect has
        // not reloaded the unfiltered list over the applied filter.
        assertSame(filtered, list.getAdapter());
    }
}
