/*
 * Tests the Home tab of MainActivity, opened through Backend.openApp against the local backend.
 * openHome waits for the loyalty section to leave INVISIBLE, then the tests read the banner pager
 * and the three RecyclerViews and check where each tap leads through nextStarted. Member tests
 * check the card as text, in PrefsStore, and decoded from the drawn barcode, and check the device
 * token both in the server record and in the local database. Other tests replace the seed file, go
 * offline or stop the server, and count HomeFragment's posted main-thread tasks across a detach
 * and attach. tearDown clears the seed property and resets the server, so the next test starts
 * from the default seed.
 */
package com.velreria.marhabarewards;

import static com.velreria.marhabarewards.Backend.openApp;
import static com.velreria.marhabarewards.Backend.setOnline;
import static com.velreria.marhabarewards.Backend.signIn;
import static com.velreria.marhabarewards.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import backend.BackendServer;

/** The Home tab as the app opens it: launcher, then MainActivity's first tab. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private Application app;
    private BackendServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Backend.start();
    }

    @After
    public void tearDown() throws Exception {
        // Cleared before reset, so the reset loads the default seed rather than a temporary one.
        System.clearProperty("backend.seed");
        server.reset();
    }

    /** Opens the app and waits until Home has had all four sections' replies. */
    private void openHome() throws Exception {
        main = openApp();
        // The loyalty section starts INVISIBLE; either VISIBLE or GONE means the replies have been
        // handled.
        Backend.await(() -> main.findViewById(R.id.rel_LoyaltyParent).getVisibility() != View.INVISIBLE);
    }

    private View item(int recycler, int position) {
        // Only positions that have been laid out have a view holder; any other position gives null
        // here.
        return ((RecyclerView) main.findViewById(recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private int count(int recycler) {
        return ((RecyclerView) main.findViewById(recycler)).getAdapter().getItemCount();
    }

    private String nextStarted() {
        Intent next = shadowOf(main).getNextStartedActivity();
        // An explicit intent gives its class name. An implicit one gives "action data", for
        // example ACTION_VIEW followed by the catalogue URL.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction() + " " + next.getData();
    }

    @Test
    public void guestSeesTheFeedAndItsLinks() throws Exception {
        String brand = "https://example.com/brands/green-valley";
        // Installed before openHome, so the brand link's view intent has a matching handler when
        // it is tapped.
        Backend.installHandler(new Intent(Intent.ACTION_VIEW, Uri.parse(brand)), "browser", "Browser");
        openHome();

        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_guestlogin).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rel_visibleparent).getVisibility());
        // The feed holds 3 banner pages, 4 deals, 5 promotions and 3 brands.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.vpDealsBanner)).getAdapter().getCount());
        assertEquals(4, count(R.id.recyclerHotDeals));
        View deal = item(R.id.recyclerHotDeals, 0);
        assertEquals("Arabic Coffee 500g", text(deal, R.id.tvHotDealsTitleValue));
        assertEquals("19.50", text(deal, R.id.tvHotDealsNewPriceValue));
        assertEquals("25.00", text(deal, R.id.tvHotDealsOldPriceValue));
        assertEquals("3.0", text(deal, R.id.tvRatingValue));
        assertEquals(5, count(R.id.recyclerPromotions));
        assertEquals(3, count(R.id.recyclerOurBrands));

        item(R.id.recyclerPromotions, 0).findViewById(R.id.ivPromoIcon).performClick();
        // The first promotion has a catalogue, so its tap opens that PDF with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW + " https://example.com/catalogue/weekly.pdf", nextStarted());
        item(R.id.recyclerPromotions, 1).findViewById(R.id.ivPromoIcon).performClick();
        // The second promotion has no catalogue; the snackbar appears asynchronously, so its text
        // view is awaited before being read.
        Backend.await(() -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("There is no catalogue for this promotion", text(main.getWindow().getDecorView(), R.id.snackbar_text));
        item(R.id.recyclerOurBrands, 0).performClick();
        assertEquals(Intent.ACTION_VIEW + " " + brand, nextStarted());

        main.findViewById(R.id.btnHotDealsViewAll).performClick();
        assertEquals(DealsActivity.class.getName(), nextStarted());
        main.findViewById(R.id.btnOurBrandsViewAll).performClick();
        assertEquals(BrandsActivity.class.getName(), nextStarted());
        main.findViewById(R.id.btnPromotionsViewAll).performClick();
        assertEquals(PromotionActivity.class.getName(), nextStarted());
        // The guest panel's Register button leads to LoginActivity.
        main.findViewById(R.id.btnRegister).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted());
    }

    @Test
    public void memberSeesTheCardAsBarcode() throws Exception {
        // Signs in with an empty card argument, so the card shown must come from the server, and
        // the prefs check confirms it is stored there too.
        signIn("971501234567", "1", "", "");
        openHome();
        // The profile reply can arrive after openHome's wait, so the test waits until the barcode
        // text is filled.
        Backend.await(() -> text(main.findViewById(R.id.homeCoordinatorLayout), R.id.tvbarcode).length() > 0);

        assertEquals(View.GONE, main.findViewById(R.id.rel_guestlogin).getVisibility());
        assertEquals("4000123412341234", text(main.findViewById(R.id.homeCoordinatorLayout), R.id.tvbarcode));
        assertEquals("4000123412341234", PrefsStore.getCardNo(app));
        assertEquals("4000123412341234", barcode());
        // The panel must be expanded before its edit-profile and expiry rows lead anywhere.
        main.findViewById(R.id.rel_visibleparent).performClick();
        assertTrue(((ExpandableLayout) main.findViewById(R.id.rel_expandablelayout)).isExpanded());
        main.findViewById(R.id.rel_editprofileParent).performClick();
        assertEquals(EditProfileActivity.class.getName(), nextStarted());
        main.findViewById(R.id.rel_expiryScheduleParent).performClick();
        assertEquals(ReceiptActivity.class.getName(), nextStarted());
    }

    /** The CODE_128 barcode drawn on Home, read back. */
    private String barcode() throws Exception {
        // Copies the bitmap into ARGB pixels and decodes them with ZXing's hybrid binarizer.
        // decode throws if no barcode is found, and the format must be CODE_128.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.ivBarcodeHome)).getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Result result = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
        assertEquals("CODE_128", result.getBarcodeFormat().name());
        return result.getText();
    }

    @Test
    public void memberDeviceTokenIsStoredAndSent() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        signIn("971501234567", "1", "", "4000123412341234");
        openHome();
        String token = FirebaseInstanceId.getInstance().getToken();
        // Polls until member "1" on the server holds the same token the app obtained.
        Backend.await(() -> token.equals(server.member("1").optString("token")));

        ToDoDatabase db = new ToDoDatabase(app).open();
        Cursor rows = db.getToken();
        assertEquals(1, rows.getCount());
        // Reads without calling moveToFirst, so the cursor from getToken must already be
        // positioned on its single row.
        assertEquals(token, rows.getString(rows.getColumnIndex("token_value")));
        db.close();
    }

    @Test
    public void profileNoDataShowsTheStoredCard() throws Exception {
        // Member 77 is signed in with a stored card. The test name says the profile has no data,
        // so the displayed card must be the stored one.
        signIn("971500000077", "77", "", "4000111122223333");
        openHome();
        Backend.await(() -> text(main.findViewById(R.id.homeCoordinatorLayout), R.id.tvbarcode).length() > 0);

        assertEquals("4000111122223333", text(main.findViewById(R.id.homeCoordinatorLayout), R.id.tvbarcode));
        assertEquals("4000111122223333", barcode());
    }

    @Test
    public void emptyDealsListHidesHotDeals() throws Exception {
        // Copies the seed with an empty deals array into a temporary file. Pointing backend.seed
        // at it and resetting makes the server serve that data.
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/seed.json")), StandardCharsets.UTF_8));
        seed.put("deals", new JSONArray());
        File file = File.createTempFile("seed", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.seed", file.getPath());
        server.reset();
        openHome();

        // Only the deals section is hidden; promotions and brands still show.
        assertEquals(View.GONE, main.findViewById(R.id.rel_DealsParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_PromotionsParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_OurBrandsParent).getVisibility());
    }

    @Test
    public void offlineHomeLoadsOnceTheNetworkReturns() throws Exception {
        setOnline(false);
        main = openApp();
        // Offline, the no-internet image shows, deals stay INVISIBLE and no adapter has been set.
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivNoInternet).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.rel_DealsParent).getVisibility());
        assertNull(((RecyclerView) main.findViewById(R.id.recyclerHotDeals)).getAdapter());

        setOnline(true);
        // Waits for the loyalty section after coming back online, then calls reconnect before
        // checking that the deals loaded.
        Backend.await(() -> main.findViewById(R.id.rel_LoyaltyParent).getVisibility() == View.VISIBLE);
        Backend.reconnect();

        assertEquals(View.INVISIBLE, main.findViewById(R.id.ivNoInternet).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_DealsParent).getVisibility());
        assertEquals(4, count(R.id.recyclerHotDeals));
    }

    @Test
    public void failedRequestsHideTheirSections() throws Exception {
        server.stop();
        // With the server stopped, each section ends GONE instead of INVISIBLE, which also lets
        // openHome's wait finish.
        openHome();

        assertEquals(View.GONE, main.findViewById(R.id.rel_LoyaltyParent).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rel_DealsParent).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rel_PromotionsParent).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.rel_OurBrandsParent).getVisibility());
    }

    @Test
    public void recreatedViewShowsTheFeedAndRunsOneBrandsScroll() throws Exception {
        openHome();
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment home = fragments.findFragmentById(R.id.main_container);
        int[] lists = {R.id.recyclerHotDeals, R.id.recyclerPromotions, R.id.recyclerOurBrands};
        // The old adapters are kept so the wait below can tell when the new view has bound fresh
        // ones.
        Object[] old = new Object[lists.length];
        for (int i = 0; i < lists.length; i++) old[i] = ((RecyclerView) main.findViewById(lists[i])).getAdapter();
        // One timed brands scroll is queued while the view exists. Detaching removes it, and
        // attaching must queue exactly one again, not two.
        assertEquals(1, homeTasks());
        fragments.beginTransaction().detach(home).commitNow();
        assertEquals(0, homeTasks());
        fragments.beginTransaction().attach(home).commitNow();
        // The new view has had all four replies once each list has a new adapter and the banner pager one.
        Backend.await(() -> ((ViewPager) main.findViewById(R.id.vpDealsBanner)).getAdapter() != null
                && ((RecyclerView) main.findViewById(lists[0])).getAdapter() != old[0]
                && ((RecyclerView) main.findViewById(lists[1])).getAdapter() != old[1]
                && ((RecyclerView) main.findViewById(lists[2])).getAdapter() != old[2]);

        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_LoyaltyParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_DealsParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_PromotionsParent).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rel_OurBrandsParent).getVisibility());
        assertEquals(4, count(R.id.recyclerHotDeals));
        assertEquals(1, homeTasks());
    }

    /** Home's tasks waiting on the main thread (its timed brands scroll). */
    private int homeTasks() throws Exception {
        // Walks the main queue's private message list through reflection, following each Message's
        // next field.
        Field head = MessageQueue.class.getDeclaredField("mMessages"), next = Message.class.getDeclaredField("next");
        head.setAccessible(true);
        next.setAccessible(true);
        int tasks = 0;
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            // Only posted Runnables have a callback. Matching by name prefix also counts
            // HomeFragment's nested and anonymous classes, whose names start with it.
            if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(HomeFragment.class.getName())) tasks++;
        }
        return tasks;
    }
}
