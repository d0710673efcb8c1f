/*
 * Robolectric tests of the store locator, reached either as the main screen's locate tab or as a
 * standalone LocateUsActivity, each test starting with Backend.start. The stores helper waits for
 * the list to hold an exact row count and at least one laid-out row. chooseCountry picks a country
 * spinner position and drains the main looper so the selection takes effect before it returns. The
 * tests cover narrowing stores by city, the call, mail and directions intents of a store row, a
 * city without stores, starting offline, unreadable replies fed straight to the screen's listener,
 * and a refused call permission.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.velreria.marhabarewards.network.ServerRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LocateUsTest {

    /**
     * Builds MainActivity through its whole lifecycle, then lets Backend.tab switch it to the
     * locate tab. The same activity comes back.
     */
    private static MainActivity locateTab() {
        return Backend.tab(Robolectric.buildActivity(MainActivity.class).setup().get(), R.id.main_tab_locate);
    }

    /**
     * The count must match exactly, so 4 (all of a country's stores) and 2 (one city's stores)
     * tell the two lists apart. The child check matters because callers read getChildAt(0) right
     * away, and that is null until a row is laid out.
     */
    private static RecyclerView stores(Activity screen, int count) throws Exception {
        RecyclerView list = screen.findViewById(R.id.Recyclerview_LocateUs);
        Backend.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    /** A reply that is no JSON (a proxy's error page), as ServerRequest hands it on. */
    private static final String ERROR_PAGE = "<html><body>502 Bad Gateway</body></html>";

    /**
     * An unreadable stores reply after the first lists arrived, then an unreadable cities reply
     * after a country's cities and stores arrived: neither builds a list from the earlier rows.
     */
    private static void unreadableReplies(Activity screen, ServerRequest.ResponseListener listener) throws Exception {
        // The first load lists 4 stores. The error page is then handed straight to the listener
        // under the stores tag "userLocations", skipping the network.
        stores(screen, 4);
        listener.onResponse(ERROR_PAGE, "NoData", new String[]{"title", "phone", "StoreAddress", "geo", "mail", "emirate", "country"},
                "userLocations", null, null);
        // The unreadable stores reply hides the list rather than leaving the four earlier rows on
        // show.
        assertEquals(View.GONE, screen.findViewById(R.id.Recyclerview_LocateUs).getVisibility());
        // Choosing a country reloads its 3 city entries and 4 stores, so the next unreadable reply
        // has an earlier list it could wrongly reuse.
        chooseCountry(screen, 1);
        Spinner cities = screen.findViewById(R.id.spCity);
        Backend.await(() -> cities.getCount() == 3);
        stores(screen, 4);
        // Fed under the cities tag "homeEmirates", the unreadable reply leaves the city spinner at
        // its earlier 3 entries.
        listener.onResponse(ERROR_PAGE, "NoData", new String[]{"Image", "ID", "MasterTitle", "MasterDescription"}, "homeEmirates", null, null);
        assertEquals(3, cities.getCount());
    }

    /** setSelection(int, boolean): Robolectric's setSelection(int) tells the listener twice. */
    private static void chooseCountry(Activity screen, int country) throws Exception {
        Spinner countries = screen.findViewById(R.id.spCountry);
        // The spinner must first hold the 4 countries, or the position would have nothing to
        // select.
        Backend.await(() -> countries.getCount() == 4);
        countries.setSelection(country, false);
        // Idling runs the selection callback queued on the main looper, so the reload for the new
        // country has started before the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void locateTabListsTheStoresOfTheChosenCity() throws Exception {
        Backend.start();
        MainActivity main = locateTab();
        // Country position 1 first shows 4 stores and a city spinner of 3 entries. City position 1
        // then narrows the list to 2 stores, and the first of those is checked field by field.
        chooseCountry(main, 1);
        stores(main, 4);
        Spinner cities = main.findViewById(R.id.spCity);
        Backend.await(() -> cities.getCount() == 3);
        cities.setSelection(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        View row = stores(main, 2).getChildAt(0);
        assertEquals("Marhaba Deira", text(row, R.id.tvLocation));
        assertEquals("Al Rigga Road, Deira", text(row, R.id.tvLocation1));
        assertEquals("+97142221111", text(row, R.id.tvPhonenumber));
        assertEquals("deira@example.com", text(row, R.id.tvmail));
        // tvLocation2 joins the store's city and country with one space.
        assertEquals("Dubai United Arab Emirates", text(row, R.id.tvLocation2));
    }

    @Test
    public void storeActionsCallMailAndGiveDirections() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        // Granting both permissions up front lets the phone and directions taps start their
        // activities without a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Registers a maps activity, plus a mail activity that answers SENDTO with the mailto
        // scheme, so the package manager can resolve what the row buttons send. The directions
        // intent is expected to name the maps component explicitly.
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
        ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.Compose");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        IntentFilter mailto = new IntentFilter(Intent.ACTION_SENDTO);
        mailto.addCategory(Intent.CATEGORY_DEFAULT);
        mailto.addDataScheme("mailto");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, mailto);

        LocateUsActivity screen = Backend.open(LocateUsActivity.class);
        View row = stores(screen, 4).getChildAt(0);
        row.findViewById(R.id.Phone).performClick();
        // getNextStartedActivity removes the intent it returns, so each following tap reads only
        // its own intent.
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+97142221111", call.getDataString());

        row.findViewById(R.id.Mail).performClick();
        Intent mailIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mailIntent.getAction());
        assertEquals("mailto:deira@example.com", mailIntent.getDataString());

        row.findViewById(R.id.LocationName).performClick();
        Intent directions = shadowOf(screen).getNextStartedActivity();
        assertEquals(maps, directions.getComponent());
        // The destination address in the URI is the store's latitude and longitude, separated by a
        // comma.
        assertEquals("http://maps.google.com/maps?daddr=25.2654,55.3170", directions.getDataString());
    }

    @Test
    public void cityWithoutStoresShowsNoMoreData() throws Exception {
        Backend.start();
        LocateUsActivity screen = Backend.open(LocateUsActivity.class);
        // Bahrain has one city, Manama, which the screen then picks by itself.
        chooseCountry(screen, 3);
        // Waits for a dialog that is actually showing, not just created, before reading its
        // message.
        Backend.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("No more data available", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    /** Opened offline, the screen loads its countries and stores once the network returns, and not again on a later return. */
    private static void reconnectTwice(Activity screen) throws Exception {
        Spinner countries = screen.findViewById(R.id.spCountry);
        // Turning the network on lets the screen load its 4 stores and 4 countries. After
        // Backend.reconnect, the spinner still holds 4 entries, so the second return added no
        // duplicate countries.
        Backend.setOnline(true);
        stores(screen, 4);
        Backend.await(() -> countries.getCount() == 4);
        Backend.reconnect();
        assertEquals(4, countries.getCount());
    }

    @Test
    public void openedOfflineLoadsItsListsOnceTheNetworkReturns() throws Exception {
        Backend.start();
        // Offline before opening, so the screen starts without lists. reconnectTwice leaves the
        // network on, so it is switched off again before opening the tab.
        Backend.setOnline(false);
        reconnectTwice(Backend.open(LocateUsActivity.class));
        Backend.setOnline(false);
        reconnectTwice(locateTab());
    }

    @Test
    public void unreadableRepliesKeepNoRowsOfEarlierReplies() throws Exception {
        Backend.start();
        LocateUsActivity screen = Backend.open(LocateUsActivity.class);
        // LocateUsActivity is its own ServerRequest.ResponseListener. For the tab, the listener is
        // the LocateUsFragment held in main_container.
        unreadableReplies(screen, screen);
        MainActivity main = locateTab();
        unreadableReplies(main, (LocateUsFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_container));
    }

    @Test
    public void refusedCallPermissionPlacesNoCall() throws Exception {
        Backend.start();
        MainActivity main = locateTab();
        // No permission is granted in this test, so tapping Phone asks for CALL_PHONE instead of
        // calling.
        stores(main, 4).getChildAt(0).findViewById(R.id.Phone).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Removes the prompt's intent, so a call would be the only started activity left to find.
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt
        // -1 is PackageManager.PERMISSION_DENIED. The result goes to the activity, and idling runs
        // anything it posts. A null next activity then shows that no call intent was started.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.CALL_PHONE}, new int[]{-1});
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
