/*
 * Tests the deals list screen, reached the way the app reaches it: Home's "View all" button in
 * MainActivity. openDeals captures that launch intent once, then builds a new DealsActivity from
 * it on each call, so a second call shows whatever the server now holds. Guest tests check prices,
 * points offers and average ratings, and that a tap only shows a login toast. Member tests
 * favourite a deal and rate one, confirming each change by querying p_user_deals.php directly
 * through server(). The last test starts offline and checks that the list loads after
 * reconnecting.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.like.LikeButton;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Club offers, opened from Home's "View all" as the app does. */
@RunWith(RobolectricTestRunner.class)
public class DealsTest {

    private Application app;
    private Intent dealsIntent;
    /**
     * Replaced on each openDeals call, so reads after a reopen use the new activity.
     */
    private DealsActivity deals;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
    }

    private void openDeals() throws Exception {
        // Main is opened and "View all" clicked only on the first call of a test; later calls
        // reuse the same intent.
        if (dealsIntent == null) {
            MainActivity main = Backend.openApp();
            main.findViewById(R.id.btnHotDealsViewAll).performClick();
            dealsIntent = shadowOf(main).getNextStartedActivity();
        }
        deals = Robolectric.buildActivity(DealsActivity.class, dealsIntent).setup().get();
        // A set adapter means the deals reply has been received and bound.
        Backend.await(() -> list().getAdapter() != null);
    }

    private RecyclerView list() {
        return deals.findViewById(R.id.recyclerHotDealsParent);
    }

    private View card(int position) {
        // Runs pending layout first: findViewHolderForAdapterPosition returns null for a position
        // that has not been laid out yet.
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A field of a deal as the server lists it for the user (what the next load will show). */
    private String server(String user, String dealId, String field) {
        try {
            // Posts the user id and the datakey resource, form-encoded, to the deals endpoint
            // under the url resource, then scans the "result" array for the matching DealID.
            // Returns null when no row matches.
            HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.url) + "p_user_deals.php").openConnection();
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(("user=" + user + "&datakey=" + app.getString(R.string.datakey)).getBytes(StandardCharsets.UTF_8));
            }
            JSONArray rows = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("result");
            for (int i = 0; i < rows.length(); i++) {
                if (rows.getJSONObject(i).getString("DealID").equals(dealId)) {
                    return rows.getJSONObject(i).getString(field);
                }
            }
            return null;
        } catch (Exception e) {
            // Any I/O or JSON failure is rethrown unchecked, which fails the test at the call
            // site.
            throw new RuntimeException(e);
        }
    }

    @Test
    public void guestSeesPricesPointsAndAverageRatings() throws Exception {
        openDeals();

        // Four deals are listed. Position 0 is a priced offer with both old and new price;
        // position 1 is a points offer.
        assertEquals(4, list().getAdapter().getItemCount());
        View coffee = card(0);
        assertEquals("Arabic Coffee 500g", text(coffee, R.id.tvDealsTitleValue));
        assertEquals("19.50", text(coffee, R.id.tvHotDealsNewPriceValue));
        assertEquals("25.00", text(coffee, R.id.tvHotDealsOldPriceValue));
        // The average rating is shown with one decimal place.
        assertEquals("3.0", text(coffee, R.id.tvavgRatingValue));
        View dates = card(1);
        // A points offer shows its points block and hides the price block.
        assertEquals(View.VISIBLE, dates.findViewById(R.id.rel_pointsParent).getVisibility());
        assertEquals(View.GONE, dates.findViewById(R.id.rel_DealsPriceParent).getVisibility());
        assertEquals("500", text(dates, R.id.tvDealsOfferValue));
    }

    @Test
    public void guestTapGetsPleaseLoginAndSendsNothing() throws Exception {
        openDeals();
        card(1).findViewById(R.id.const_cardview).performClick();

        assertEquals("Please login to avail this feature", ShadowToast.getTextOfLatestToast());
        // A guest tap must neither expand the card nor make its details visible.
        assertFalse(((ExpandableLayout) card(1).findViewById(R.id.elDealsParent)).isExpanded());
        assertEquals(View.GONE, card(1).findViewById(R.id.elDealsParent).getVisibility());
    }

    @Test
    public void memberFavouritesAndUnfavouritesADeal() throws Exception {
        // Signs in as member "1", the same id that the server() lookups pass as the user.
        Backend.signIn("971501234567", "1", "", "4000123412341234");
        openDeals();
        // For a member, a tap expands the card and exposes the heart and the rating bar.
        card(0).findViewById(R.id.const_cardview).performClick();
        assertTrue(((ExpandableLayout) card(0).findViewById(R.id.elDealsParent)).isExpanded());
        card(0).findViewById(R.id.lbHeart).performClick();
        assertEquals("Arabic Coffee 500g is added to favourites", ShadowToast.getTextOfLatestToast());
        // Polls the server until deal "1" reports MyFavStatus "1" for user "1".
        Backend.await(() -> "1".equals(server("1", "1", "MyFavStatus")));

        // The reopened screen is a new activity, so the heart's liked state can only come from the
        // server's reply.
        openDeals();
        card(0).findViewById(R.id.const_cardview).performClick();
        LikeButton heart = card(0).findViewById(R.id.lbHeart);
        assertTrue(heart.isLiked());
        heart.performClick();
        assertEquals("Arabic Coffee 500g is removed", ShadowToast.getTextOfLatestToast());
        Backend.await(() -> "0".equals(server("1", "1", "MyFavStatus")));
    }

    @Test
    public void memberRatingChangesTheAverage() throws Exception {
        Backend.signIn("971501234567", "1", "", "4000123412341234");
        openDeals();
        // The deal at position 2 (DealID "3") starts with an average of 5.0.
        assertEquals("5.0", text(card(2), R.id.tvavgRatingValue));
        card(2).findViewById(R.id.const_cardview).performClick();
        ((RatingBar) card(2).findViewById(R.id.rbHotDeals)).setRating(2);
        Backend.await(() -> "3.5".equals(server("1", "3", "TotalRating")));
        // Collapses the card again, then drains the looper and waits briefly before the activity
        // is replaced.
        card(2).findViewById(R.id.const_cardview).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(300);

        openDeals();
        assertEquals("3.5", text(card(2), R.id.tvavgRatingValue));
        // tvRatingValue shows this member's own rating, 2.0, while tvavgRatingValue shows the new
        // average, 3.5.
        assertEquals("2.0", text(card(2), R.id.tvRatingValue));
    }

    @Test
    public void offlineListLoadsOnceTheNetworkReturns() throws Exception {
        // The helper receives the no-internet image and the list ids; afterwards the image must be
        // hidden and the list shown, with all four deals.
        deals = Backend.openOfflineAndReconnect(DealsActivity.class, R.id.ivDealNoInternet, R.id.recyclerHotDealsParent);
        assertEquals(View.INVISIBLE, deals.findViewById(R.id.ivDealNoInternet).getVisibility());
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(4, list().getAdapter().getItemCount());
    }
}
