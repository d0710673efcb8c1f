/*
 * Opens the brands list the way a user reaches it, through Home's "View all" button, against the
 * backend server that Backend starts. The first test checks that a row shows the brand's title and
 * detail and opens the brand's link in a browser. The second opens the screen offline and lets
 * Backend check that the list loads once the network returns. Both read the list through the
 * list() helper, which depends on the brands field that each test sets.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Our brands, opened from Home's "View all" as the app does. */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest {

    /**
     * Set by each test before list() is used.
     */
    private BrandsActivity brands;

    /**
     * Starts or resets the backend server before each test, so each test begins from the same
     * brand replies.
     */
    @Before
    public void setUp() throws Exception {
        Backend.start();
    }

    private RecyclerView list() {
        return brands.findViewById(R.id.rv_ourBrands);
    }

    @Test
    public void brandsListOpensTheBrandsSite() throws Exception {
        String site = "https://example.com/brands/desert-bakery";
        // Registers an app for this exact URL, so the VIEW intent resolves as it would on a device
        // with a browser.
        Backend.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(site)), "browser", "Browser");
        MainActivity main = Backend.openApp();
        main.findViewById(R.id.btnOurBrandsViewAll).performClick();
        // Built from the intent Home's button started, so the test follows the app's own path.
        brands = Robolectric.buildActivity(BrandsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Backend.await(() -> list().getAdapter() != null);
        // An extra idle after the adapter arrives lets the rows bind before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        // The backend serves three brands; position 1 is the bakery.
        assertEquals(3, list().getAdapter().getItemCount());
        View bakery = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Desert Bakery", ((TextView) bakery.findViewById(R.id.tvBrandTitle)).getText().toString());
        assertEquals("Breads and sweets", ((TextView) bakery.findViewById(R.id.tvBrandDetail)).getText().toString());
        // Tapping the row must start ACTION_VIEW with the brand's link.
        bakery.performClick();
        Intent opened = shadowOf(brands).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(site, opened.getDataString());
    }

    @Test
    public void offlineListLoadsOnceTheNetworkReturns() throws Exception {
        // Shows the no-internet icon, loads after reconnecting, and keeps the same adapter after a
        // second reconnect.
        brands = Backend.openOfflineAndReconnect(BrandsActivity.class, R.id.ivBrandNoInternet, R.id.rv_ourBrands);
        // The list view must be visible once the brands arrive.
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
