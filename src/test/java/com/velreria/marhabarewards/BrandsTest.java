package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import org.robolectric.RuntimeEnvironment;

/** Our brands, opened from Home's "View all" as the app does. */
@RunWith(RobolectricTestRunner.class)
public class BrandsTest {

    private Application app;
    private BrandsActivity brands;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Backend.start();
    }

    private RecyclerView list() {
        return brands.findViewById(R.id.rv_ourBrands);
    }

    @Test
    public void brandsListOpensTheBrandsSite() throws Exception {
        String site = "https://example.com/brands/desert-bakery";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(site)), browser);
        MainActivity main = HomeTest.openApp();
        main.findViewById(R.id.btnOurBrandsViewAll).performClick();
        brands = Robolectric.buildActivity(BrandsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        Backend.await(() -> list().getAdapter() != null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, list().getAdapter().getItemCount());
        View bakery = list().findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Desert Bakery", ((TextView) bakery.findViewById(R.id.tvBrandTitle)).getText().toString());
        assertEquals("Breads and sweets", ((TextView) bakery.findViewById(R.id.tvBrandDetail)).getText().toString());
        bakery.performClick();
        Intent opened = shadowOf(brands).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(site, opened.getDataString());
    }

    @Test
    public void offlineListLoadsOnceTheNetworkReturns() throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        brands = Robolectric.buildActivity(BrandsActivity.class, new Intent(app, BrandsActivity.class)).setup().get();
        assertEquals(View.VISIBLE, brands.findViewById(R.id.ivBrandNoInternet).getVisibility());
        assertNull(list().getAdapter());

        for (NetworkInfo state : new NetworkInfo[]{wifi, null, wifi}) {
            shadowOf(cm).setActiveNetworkInfo(state);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Backend.await(() -> list().getAdapter() != null);
        }
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals(3, list().getAdapter().getItemCount());
    }
}
