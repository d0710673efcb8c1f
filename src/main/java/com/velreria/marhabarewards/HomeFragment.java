/*
 * Shows the rewards home screen: a membership card with a barcode, an auto-advancing banner pager,
 * and horizontal lists of deals, promotions and brands. onCreateView binds the views and, for each
 * section, sends a ServerRequest when a network is active. Replies come back with a flag string
 * through onResponse into parseResponse, or through onFailure. Each of the four section replies
 * raises a shared counter, and testProgressBar reveals the sections only once four have arrived.
 * onResume chooses the guest or member panel and refreshes the barcode from the server or from the
 * card number cached in PrefsStore. Connectivity events resend requests that were skipped while
 * offline, and registerPushToken keeps the messaging token in a local database and posts it to the
 * server.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.github.rubensousa.gravitysnaphelper.GravitySnapHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is the listener for its own server requests and for connectivity changes, so every
 * reply lands on this instance and updates the fields below.
 */
public class HomeFragment extends Fragment implements InternetConnectivityListener, ServerRequest.ResponseListener,
        GoogleApiClient.OnConnectionFailedListener {
    /**
     * Set in onAttach, which runs before onCreate and onCreateView; every request builder and view
     * setup reads it.
     */
    private Context context;
    /**
     * Stays null when the host activity is not a MainActivity; onCreate then skips the analytics
     * screen hit.
     */
    private MainActivity mainActivity;
    private ImageView barcodeImage;
    private ImageView arrowDownImage, noInternetImage;
    private CircleImageView profileImage;
    /**
     * Holds the last bitmap encodeAsBitmap returned; showBarcode puts it on screen only when it is
     * non-null.
     */
    private Bitmap barcodeBitmap;
    private CoordinatorLayout coordinatorLayout;
    private RelativeLayout dealsParent, brandsParent, promotionsParent, loyaltyParent, homeParent, visibleParent, guestLoginParent;
    private RecyclerView hotDealsRecycler;
    private RecyclerView promotionsRecycler;
    private RecyclerView brandsRecycler;
    private BrandsAdapter brandsAdapter;
    private RecyclerView.LayoutManager brandsLayoutManager;
    private PromotionsAdapter promotionsAdapter;
    private DealsAdapter dealsAdapter;
    /**
     * These four lists are created fresh in each onCreateView, and parseResponse appends parsed
     * items to them before handing them to the adapters.
     */
    private List<Deal> dealItems;
    private List<Promotion> promotionItems;
    private List<Banner> brandItems;
    private List<Banner2> bannerItems;
    /**
     * Shared by every parseResponse case and overwritten by each reply, so it only describes the
     * most recent response.
     */
    private JSONArray resultArray = null;
    private CircularProgressBar progressBar;
    private TextView expiryScheduleLabel, editProfileLabel, familyClubCardLabel, profileEmailText, profileNameText;
    /**
     * One row per JSON object in the reply, one column per key in the order the request method
     * listed them.
     */
    private String[][] resultRows;
    /**
     * Number of section replies received for the current view (success, "NoData" or failure);
     * testProgressBar compares it with 4.
     */
    private int count = 0;
    /**
     * Read by testProgressBar to decide whether each section ends up VISIBLE or GONE once all four
     * replies are in.
     */
    private boolean isBrandsLoaded = false, isBannerLoaded = false, isDealsLoaded = false, isPromotionsLoaded = false;
    private AutoScrollViewPager bannerPager;
    private Handler handler;
    private InternetAvailabilityChecker connectivityChecker;
    /**
     * auto is false while a finger is down or moving on the brands list and while paused;
     * userScrolled turns true after the first brands scroll. The timed brands scroll needs both to
     * be true.
     */
    private boolean auto = true, userScrolled = false;
    /**
     * Index used for the next timed brands scroll; it grows by one each tick and is reduced modulo
     * the list size.
     */
    private int brandsPosition = 0;
    private ToDoDatabase dbHelper;
    /**
     * A single scroller is reused: each tick sets its target position before passing it to
     * startSmoothScroll.
     */
    private RecyclerView.SmoothScroller smoothScroller;
    /**
     * Whether each section's request has been sent for this view, so that
     * onInternetConnectivityChanged sends only the missing ones.
     */
    private boolean isDealsRequested = false,isPromotionsRequested = false,isBannerRequested = false,isBrandsRequested = false;

    /**
     * Renders contents as a barcode through ZXing, turning each cell of the BitMatrix into one
     * black or white ARGB pixel. The bitmap takes the matrix's own width and height. Null
     * contents, and contents the writer rejects with IllegalArgumentException, both give null.
     */
    private Bitmap encodeAsBitmap(String contents, BarcodeFormat format,
                                  int img_width, int img_height) throws WriterException {
        if (contents == null) {
            return null;
        }

        // A character-set hint is only built when some character needs it; otherwise the writer
        // runs with its defaults.
        String encoding = pickCharset(contents);

        // Stays null when pickCharset finds nothing above 0xFF, and null hints tell
        // MultiFormatWriter to use its default encoding.
        EnumMap hints = null;
        if (encoding != null) {
            hints = new EnumMap(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }


        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // Caught here and turned into null, so showBarcode leaves the current image in place
            // instead of the exception reaching the reply handler.
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so cell (x, y) goes to index y*width + x; with a width of
        // 300, cell (5, 2) lands at 605.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        // ARGB_8888 gives each pixel a full 32-bit colour, which matches the Color.BLACK and
        // Color.WHITE ints written above.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);


        return bitmap;
    }

    /**
     * Scans every character and returns "UTF-8" at the first one above 0xFF, outside the
     * single-byte Latin-1 range; otherwise it returns null. For example, "é" is 0xE9 and gives
     * null, while "€" is 0x20AC and gives "UTF-8".
     */
    private static String pickCharset(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            int c = contents.charAt(i);
            if (c > 0xFF) {

                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Sizes are in scaled pixels, with the name two steps larger and the two link labels two steps
     * smaller; for 14 the name gets 16, the email and card label 14, and the expiry and edit
     * labels 12.
     */
    private void setTitleSize(float size) {
        familyClubCardLabel.setTextSize(size);
        profileEmailText.setTextSize(size);
        profileNameText.setTextSize(size + 2);
        expiryScheduleLabel.setTextSize(size -2);
        editProfileLabel.setTextSize(size -2);
    }

    /**
     * True only when both write and read external storage are granted; if either is denied,
     * storeToken and fetchTokenAndUpdate skip all database work on API 23 and above.
     */
    private static boolean isStoragePermissionGranted(Context context) {
        int result = ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result2 = ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Decodes Base64 text into image bytes, then a Bitmap. Malformed Base64 is caught and gives
     * null, and bytes BitmapFactory can't decode also give null, so loadProfile may set a null
     * bitmap.
     */
    private Bitmap stringToBitmap(String encodedString) {
        try {
            byte[] encodeByte = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
        } catch (Exception e) {
            return null;
        }

    }

    /**
     * Maps the reply flag to a RequestType, then for each section either counts a "NoData" reply
     * or parses the "result" array into resultRows. It then builds model objects column by column,
     * attaches an adapter and counts the reply. Flags it does not know, such as "updateToken",
     * become UNDEFINED and match no case. A JSONException is printed and that reply does not
     * advance count.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void parseResponse(String result, String noDataMarker, String[] r, String flag) {
        RequestType requestType;
        // These strings must match the flags each request method passes to ServerRequest, or the
        // reply is silently treated as UNDEFINED.
        switch (flag) {
            case "userProfile":
                requestType = RequestType.PROFILE;
                break;
            case "userDeals":
                requestType = RequestType.DEALS;
                break;
            case "userPromo":
                requestType = RequestType.PROMOTIONS;
                break;
            case "homeBanner":
                requestType = RequestType.BANNER;
                break;
            case "homeBrands":
                requestType = RequestType.BRANDS;
                break;
            default:
                requestType = RequestType.UNDEFINED;
                break;
        }
        try {
            switch (requestType) {
                case BANNER: {
                    // contains() treats the marker appearing anywhere in the body as an empty
                    // section; the flag stays false and testProgressBar later hides the section.
                    if (result.contains(noDataMarker)) {
                        count = count + 1;
                        isBannerLoaded = false;
                        testProgressBar(count);
                        break;
                    }
                    // getJSONArray throws JSONException when the reply has no "result" array,
                    // which sends control to the catch below.
                    resultArray = (new JSONObject(result)).getJSONArray("result");
                    // Rows times keys, for example 3 banners with the 2 keys Image and ID give a
                    // 3x2 table; getString throws when an object lacks one of the keys.
                    this.resultRows = new String[resultArray.length()][r.length];

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject c = resultArray.getJSONObject(i);
                        for (int j = 0; j < r.length; j++) {
                            resultRows[i][j] = c.getString(r[j]);
                            if (this.resultRows[i][j].equals("")) {
                                this.resultRows[i][j] = "";
                            }
                        }
                    }

                    if (resultArray != null) {
                        // Column 0 is Image and column 1 is ID, following the key order set in
                        // requestHomeBanner.
                        List l0 = new ArrayList(),
                                l1 = new ArrayList();

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(l0, resultRows[i][0]);
                            Collections.addAll(l1, resultRows[i][1]);
                        }

                        String[] Image = (String[]) l0.toArray(new String[0]);
                        String[] ID = (String[]) l1.toArray(new String[0]);


                        for (int i = 0; i < Image.length; i++) {
                            // Items are appended, so two banner replies on the same view would
                            // both be in the list.
                            bannerItems.add(new Banner2(Image[i], ID[i]));
                        }
                        // The adapter is attached only when a context is set; the reply is counted
                        // either way.
                        if (this.context != null) {
                            bannerPager.setAdapter(new BannerPagerAdapter(this.context, bannerItems));
                            // The indicator is bound after the adapter is set, so it reads the
                            // page count of the new adapter.
                            bannerIndicator.setViewPager(bannerPager);
                            bannerPager.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            // Auto-advance starts with the value 2000 only after the pager has
                            // pages to move through.
                            bannerPager.startAutoScroll(2000);
                        }

                        // Counts as one of the four section replies, whatever the number of
                        // banners.
                        count = count + 1;
                        isBannerLoaded = true;
                        testProgressBar(count);

                    } else {
                        count = count + 1;
                        isBannerLoaded = false;
                        testProgressBar(count);
                    }


                    break;
                }
                case BRANDS: {
                    if (result.contains(noDataMarker)) {
                        count = count + 1;
                        isBrandsLoaded = false;
                        testProgressBar(count);
                        break;
                    }
                    // Brands use the keys Image and MasterLink, as set in requestHomeBrands.
                    resultArray = (new JSONObject(result)).getJSONArray("result");
                    this.resultRows = new String[resultArray.length()][r.length];

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject c = resultArray.getJSONObject(i);
                        for (int j = 0; j < r.length; j++) {
                            resultRows[i][j] = c.getString(r[j]);
                            if (this.resultRows[i][j].equals("")) {
                                this.resultRows[i][j] = "";
                            }
                        }
                    }

                    if (resultArray != null) {
                        List l0 = new ArrayList(),
                                l1 = new ArrayList();

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(l0, resultRows[i][0]);
                            Collections.addAll(l1, resultRows[i][1]);

                        }

                        String[] Image = (String[]) l0.toArray(new String[0]);
                        String[] MasterLink = (String[]) l1.toArray(new String[0]);


                        for (int i = 0; i < Image.length; i++) {
                            // Each brand becomes a Banner built from its image and link, appended
                            // to the list the brands adapter shows.
                            brandItems.add(new Banner(Image[i], MasterLink[i]));
                        }


                        if (this.context != null) {
                            brandsAdapter = new BrandsAdapter(this.context, brandItems);
                            brandsRecycler.setAdapter(brandsAdapter);
                            // Pauses the timed brands scroll while the finger is down or moving,
                            // and resumes it on up or cancel. Returning false lets the
                            // RecyclerView still handle the touch and scroll normally.
                            brandsRecycler.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    if (v == brandsRecycler) {
                                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                            auto = false;

                                        }
                                        if (event.getAction() == MotionEvent.ACTION_UP) {
                                            auto = true;

                                        }

                                        if (event.getAction() == MotionEvent.ACTION_MOVE) {
                                            auto = false;

                                        }

                                        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                                            auto = true;

                                        }
                                    }
                                    return false;
                                }
                            });
                            // Registered on each brands reply that reaches this point; its
                            // onScrolled is what enables the timed scroll.
                            brandsRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
                                                                   @Override
                                                                   public void onScrollStateChanged(RecyclerView recyclerView, int scrollState) {
                                                                       super.onScrollStateChanged(recyclerView, scrollState);


                                                                   }

                                                                   @Override
                                                                   public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                                                                       super.onScrolled(recyclerView, dx, dy);

                                                                       // The timed scroll in startAutoScrollBrands starts
                                                                       // only after the user has scrolled the brands list
                                                                       // at least once.
                                                                       userScrolled = true;

                                                                   }
                                                               }

                            );
                        }

                        count = count + 1;
                        isBrandsLoaded = true;
                        testProgressBar(count);
                    } else {
                        count = count + 1;
                        isBrandsLoaded = false;
                        testProgressBar(count);
                    }

                    break;
                }
                case DEALS: {
                    if (result.contains(noDataMarker)) {
                        count = count + 1;
                        isDealsLoaded = false;
                        testProgressBar(count);
                        break;
                    }
                    // Deals use nine keys, from DealID to MyFavStatus, in requestUserDeals order;
                    // lists l4 to l9 hold columns 3 to 8, since there is no l3.
                    resultArray = (new JSONObject(result)).getJSONArray("result");
                    this.resultRows = new String[resultArray.length()][r.length];

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject c = resultArray.getJSONObject(i);
                        for (int j = 0; j < r.length; j++) {
                            resultRows[i][j] = c.getString(r[j]);
                            if (this.resultRows[i][j].equals("")) {
                                this.resultRows[i][j] = "";
                            }
                        }
                    }

                    if (resultArray != null) {
                        List l0 = new ArrayList(),
                                l1 = new ArrayList(),
                                l2 = new ArrayList(),
                                l4 = new ArrayList(),
                                l5 = new ArrayList(),
                                l6 = new ArrayList(),
                                l7 = new ArrayList(),
                                l8 = new ArrayList(),
                                l9 = new ArrayList();

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(l0, resultRows[i][0]);
                            Collections.addAll(l1, resultRows[i][1]);
                            Collections.addAll(l2, resultRows[i][2]);
                            Collections.addAll(l4, resultRows[i][3]);
                            Collections.addAll(l5, resultRows[i][4]);
                            Collections.addAll(l6, resultRows[i][5]);
                            Collections.addAll(l7, resultRows[i][6]);
                            Collections.addAll(l8, resultRows[i][7]);
                            Collections.addAll(l9, resultRows[i][8]);
                        }

                        String[] DealID = (String[]) l0.toArray(new String[0]);
                        String[] DImgURL = (String[]) l1.toArray(new String[0]);
                        String[] OldPrice = (String[]) l2.toArray(new String[0]);
                        String[] NewPrice = (String[]) l4.toArray(new String[0]);
                        String[] ProductTitle = (String[]) l5.toArray(new String[0]);
                        String[] ProductDescription = (String[]) l6.toArray(new String[0]);
                        String[] TotalRating = (String[]) l7.toArray(new String[0]);
                        String[] MyRating = (String[]) l8.toArray(new String[0]);
                        String[] MyFavStatus = (String[]) l9.toArray(new String[0]);

                        // Every column array has one entry per row, so indexing all nine with the
                        // same i stays in range.
                        for (int i = 0; i < DImgURL.length; i++) {
                            dealItems.add(new Deal(DealID[i], DImgURL[i], OldPrice[i],
                                    NewPrice[i], ProductTitle[i], ProductDescription[i], TotalRating[i], MyRating[i], MyFavStatus[i]));
                        }


                        if (this.context != null) {
                            // Unlike the other two adapters, DealsAdapter is built from the list
                            // alone.
                            dealsAdapter = new DealsAdapter(dealItems);
                            hotDealsRecycler.setAdapter(dealsAdapter);

                        }

                        count = count + 1;
                        isDealsLoaded = true;
                        testProgressBar(count);

                    } else {
                        count = count + 1;
                        isDealsLoaded = false;
                        testProgressBar(count);
                    }
                    break;
                }
                case PROMOTIONS: {

                    // This branch counts the reply but does not assign isPromotionsLoaded, so the
                    // flag keeps its current value, which is false on a new fragment.
                    if (result.contains(noDataMarker)) {
                        count = count + 1;
                        testProgressBar(count);
                        break;
                    }
                    resultArray = (new JSONObject(result)).getJSONArray("result");
                    this.resultRows = new String[resultArray.length()][r.length];

                    for (int i = 0; i < resultArray.length(); i++) {
                        JSONObject c = resultArray.getJSONObject(i);
                        for (int j = 0; j < r.length; j++) {
                            resultRows[i][j] = c.getString(r[j]);
                            if (this.resultRows[i][j].equals(""))
                                this.resultRows[i][j] = "";
                        }
                    }

                    if (resultArray != null) {
                        List l0 = new ArrayList(),
                                l1 = new ArrayList(),
                                l2 = new ArrayList(),
                                l4 = new ArrayList(),
                                l5 = new ArrayList(),
                                l6 = new ArrayList(),
                                l7 = new ArrayList();

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(l0, resultRows[i][0]);
                            Collections.addAll(l1, resultRows[i][1]);
                            Collections.addAll(l2, resultRows[i][2]);
                            Collections.addAll(l4, resultRows[i][3]);
                            Collections.addAll(l5, resultRows[i][4]);
                            Collections.addAll(l6, resultRows[i][5]);
                            Collections.addAll(l7, resultRows[i][6]);
                        }

                        // Column order follows requestPromotions: ID, header, description, image,
                        // start, end, pdf.
                        String[] PromotionID = (String[]) l0.toArray(new String[0]);
                        String[] PHeader = (String[]) l1.toArray(new String[0]);
                        String[] PDescription = (String[]) l2.toArray(new String[0]);
                        String[] PImage = (String[]) l4.toArray(new String[0]);
                        String[] StartDate = (String[]) l5.toArray(new String[0]);
                        String[] EndDate = (String[]) l6.toArray(new String[0]);
                        String[] pdf = (String[]) l7.toArray(new String[0]);


                        for (int i = 0; i < PromotionID.length; i++) {
                            // The Promotion constructor takes the image first and the ID second,
                            // unlike the column order above, so arguments are passed by name
                            // rather than by position.
                            promotionItems.add(new Promotion(PImage[i],
                                    PromotionID[i],
                                    PHeader[i],
                                    PDescription[i], StartDate[i],
                                    EndDate[i], pdf[i]));
                        }

                        if (this.context != null) {
                            // The adapter also receives this fragment.
                            promotionsAdapter = new PromotionsAdapter(this.context, promotionItems, this);
                            promotionsRecycler.setAdapter(promotionsAdapter);
                        }


                        count = count + 1;
                        isPromotionsLoaded = true;
                        testProgressBar(count);

                    } else {
                        count = count + 1;
                        testProgressBar(count);
                    }


                    break;
                }


                // Profile replies never change count, so the four-section reveal in
                // testProgressBar does not wait on the profile request.
                case PROFILE: {

                    // On "NoData" the last card number saved in PrefsStore is shown instead, and
                    // the event is logged with the user identifier and endpoint name.
                    if (result.contains(noDataMarker)) {
                        barcodeText.setText(PrefsStore.getCardNo(this.context.getApplicationContext()));
                        showBarcode(PrefsStore.getCardNo(this.context.getApplicationContext()));
                        FirebaseCrashlytics.getInstance().recordException(new Throwable(PrefsStore.getUserId(this.context.getApplicationContext()) + " received " + noDataMarker + " at p_user_profile.php"));
                        break;
                    }
                    // Parsed the same way as the sections, using the keys Points and cardNo from
                    // requestUserProfile.
                    this.resultArray = (new JSONObject(result)).getJSONArray("result");
                    this.resultRows = new String[this.resultArray.length()][r.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject c = this.resultArray.getJSONObject(i);
                        for (int j = 0; j < r.length; j++) {
                            this.resultRows[i][j] = c.getString(r[j]);
                            // Android's JSONObject.getString renders a JSON null as the text
                            // "null"; it is replaced with an empty string so it is not saved as a
                            // card number.
                            if (this.resultRows[i][j].equals("null"))
                                this.resultRows[i][j] = "";
                        }
                    }

                    // Column 1 is "cardNo"; it is saved before being read back, so the barcode
                    // always reflects the latest server value. An empty result array saves nothing,
                    // so the stored card number is shown, as on "NoData".
                    if (this.resultRows.length > 0)
                        PrefsStore.saveCardNo(this.context.getApplicationContext(), this.resultRows[0][1]);
                    barcodeText.setText(PrefsStore.getCardNo(this.context.getApplicationContext()));
                    showBarcode(PrefsStore.getCardNo(this.context.getApplicationContext()));

                    break;
                }


            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the card number as CODE_128 at a requested 300x70. The literal text "null" is
     * skipped, and if encoding fails or yields null, the image keeps whatever it showed before.
     */
    private void showBarcode(String barcode) {
        if (!(barcode.equals("null"))) {
            try {
                barcodeBitmap = encodeAsBitmap(barcode, BarcodeFormat.CODE_128, 300, 70);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (barcodeBitmap != null)
                barcodeImage.setImageBitmap(barcodeBitmap);
        }

    }

    private void testProgressBar(int i) {

        // Each of the four sections bumps count exactly once per reply, success, "NoData" or
        // failure; from 4 on every section is shown or hidden by its loaded flag. A lower count
        // keeps them INVISIBLE, so a section whose request was never sent (skipped while offline)
        // holds the whole screen in that state until connectivity triggers the missing request.
        if (i >= 4) {
            // Once all four replies are in, GONE takes empty sections out of the layout.
            // INVISIBLE, used while waiting, keeps their space reserved.
            if (isBrandsLoaded)
                brandsParent.setVisibility(View.VISIBLE);
            else
                brandsParent.setVisibility(View.GONE);

            if (isDealsLoaded)
                dealsParent.setVisibility(View.VISIBLE);
            else
                dealsParent.setVisibility(View.GONE);

            if (isPromotionsLoaded)
                promotionsParent.setVisibility(View.VISIBLE);
            else
                promotionsParent.setVisibility(View.GONE);

            if (isBannerLoaded)
                loyaltyParent.setVisibility(View.VISIBLE);
            else
                loyaltyParent.setVisibility(View.GONE);

            // Focus moves to the home container after the reveal.
            homeParent.requestFocusFromTouch();
            progressBar.setIndeterminate(false);
        } else {
            brandsParent.setVisibility(View.INVISIBLE);
            dealsParent.setVisibility(View.INVISIBLE);
            promotionsParent.setVisibility(View.INVISIBLE);
            loyaltyParent.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }


    }

    /**
     * Bound in onCreateView and used by the profile branch of parseResponse, by onFailure and by
     * the expand toggle.
     */
    private ExpandableLayout expandableLayout;
    private TextView barcodeText;
    private CircleIndicator bannerIndicator;

    /**
     * Inflates the layout, binds views and fonts, and starts with every section INVISIBLE. It then
     * sets up the three horizontal lists and starts the brands timer. Finally, it fires the
     * section requests that a live network allows, and wires the click handlers and text sizes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);


        RelativeLayout editProfileParent = (RelativeLayout) v.findViewById(R.id.rel_editprofileParent);
        brandsParent = (RelativeLayout) v.findViewById(R.id.rel_OurBrandsParent);
        bannerIndicator = (CircleIndicator) v.findViewById(R.id.indicator);
        coordinatorLayout = (CoordinatorLayout) v.findViewById(R.id.homeCoordinatorLayout);
        expandableLayout = (ExpandableLayout) v.findViewById(R.id.rel_expandablelayout);
        visibleParent = (RelativeLayout) v.findViewById(R.id.rel_visibleparent);
        guestLoginParent = (RelativeLayout) v.findViewById(R.id.rel_guestlogin);
        dealItems = new ArrayList<>();
        bannerItems = new ArrayList<>();
        promotionItems = new ArrayList<>();
        brandItems = new ArrayList<>();
        hotDealsRecycler = (RecyclerView) v.findViewById(R.id.recyclerHotDeals);
        brandsRecycler = (RecyclerView) v.findViewById(R.id.recyclerOurBrands);
        expiryScheduleLabel = (TextView) v.findViewById(R.id.tvExpiryScheduleLabel);
        editProfileLabel = (TextView) v.findViewById(R.id.tvEditProfileLabel);
        familyClubCardLabel = (TextView) v.findViewById(R.id.tvFamilyClubCardLabel);
        barcodeText = (TextView) v.findViewById(R.id.tvbarcode);
        TextView tv_promotionPolicy = (TextView) v.findViewById(R.id.tv_promotionPolicy);
        profileEmailText = (TextView) v.findViewById(R.id.tvProfileEmail);
        profileNameText = (TextView) v.findViewById(R.id.tvProfileName);
        TextView hotDealsLabel = (TextView) v.findViewById(R.id.tvHotDealsLabel);
        Button dealsViewAllButton = (Button) v.findViewById(R.id.btnHotDealsViewAll);
        bannerPager = (AutoScrollViewPager) v.findViewById(R.id.vpDealsBanner);
        TextView promotionsLabel = (TextView) v.findViewById(R.id.tvPromotionsLabel);
        Button promotionsViewAllButton = (Button) v.findViewById(R.id.btnPromotionsViewAll);
        barcodeImage = (ImageView) v.findViewById(R.id.ivBarcodeHome);
        RelativeLayout expiryScheduleParent = (RelativeLayout) v.findViewById(R.id.rel_expiryScheduleParent);
        profileImage = (CircleImageView) v.findViewById(R.id.ivdp);
        loyaltyParent = (RelativeLayout) v.findViewById(R.id.rel_LoyaltyParent);
        dealsParent = (RelativeLayout) v.findViewById(R.id.rel_DealsParent);
        promotionsParent = (RelativeLayout) v.findViewById(R.id.rel_PromotionsParent);
        arrowDownImage = (ImageView) v.findViewById(R.id.ivArrowDown);
        promotionsRecycler = (RecyclerView) v.findViewById(R.id.recyclerPromotions);
        TextView ourBrandsLabel = (TextView) v.findViewById(R.id.tvOurBrandsLabel);
        Button brandsViewAllButton = (Button) v.findViewById(R.id.btnOurBrandsViewAll);
        TextView guestLoginLabel = (TextView) v.findViewById(R.id.tvGuestLogin);
        TextView registerLabel = (TextView) v.findViewById(R.id.tvRegisterformorelabel);
        Button registerButton = (Button) v.findViewById(R.id.btnRegister);
        progressBar = (CircularProgressBar) v.findViewById(R.id.homeProgressbar);
        homeParent = (RelativeLayout) v.findViewById(R.id.rel_parentHomeLayout);
        noInternetImage = (ImageView) v.findViewById(R.id.ivNoInternet);
        // The font is loaded once per view and shared by every label and button below.
        Typeface regularFont = Typeface.createFromAsset(this.context.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        this.expiryScheduleLabel.setTypeface(regularFont);
        this.editProfileLabel.setTypeface(regularFont);
        this.familyClubCardLabel.setTypeface(regularFont);
        this.profileEmailText.setTypeface(regularFont);
        this.profileNameText.setTypeface(regularFont);
        hotDealsLabel.setTypeface(regularFont);
        ourBrandsLabel.setTypeface(regularFont);
        dealsViewAllButton.setTypeface(regularFont);
        promotionsLabel.setTypeface(regularFont);
        promotionsViewAllButton.setTypeface(regularFont);
        brandsViewAllButton.setTypeface(regularFont);
        guestLoginLabel.setTypeface(regularFont);
        registerLabel.setTypeface(regularFont);
        registerButton.setTypeface(regularFont);
        tv_promotionPolicy.setTypeface(regularFont);

        CollapsingToolbarLayout collapsingToolbar =
                (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);
        // The expanded title is transparent. Of the two collapsed-colour calls, the later one
        // takes effect, so the collapsed title is transparent too.
        collapsingToolbar.setExpandedTitleColor(this.context.getResources().getColor(R.color.transparent));
        collapsingToolbar.setCollapsedTitleTextColor(Color. rgb(0, 0, 0));
        collapsingToolbar.setCollapsedTitleTextColor(this.context.getResources().getColor(R.color.transparent));
        // A new view counts its own four replies, so all four sections start INVISIBLE until they
        // arrive.
        count = 0;
        testProgressBar(count);

        // A one-span horizontal grid lays the deals out in a single scrolling row.
        GridLayoutManager layoutManager = new GridLayoutManager(this.context, 1, GridLayoutManager.HORIZONTAL, false);
        hotDealsRecycler.setLayoutManager(layoutManager);
        // On a new view the adapter field may still be null; parseResponse sets the real adapter
        // when the deals reply arrives.
        hotDealsRecycler.setAdapter(dealsAdapter);
        // PagerSnapHelper settles each fling on one centred deal card.
        new PagerSnapHelper().attachToRecyclerView(hotDealsRecycler);
        GridLayoutManager promotionsLayoutManager = new GridLayoutManager(this.context, 1, GridLayoutManager.HORIZONTAL, false);
        promotionsRecycler.setLayoutManager(promotionsLayoutManager);
        promotionsRecycler.setAdapter(promotionsAdapter);
        // GravitySnapHelper with START aligns the first visible promotion with the list's leading
        // edge after a scroll.
        new GravitySnapHelper(GravityCompat.START).attachToRecyclerView(promotionsRecycler);
        // Each section records whether its request was sent, so that a later connectivity event
        // (onInternetConnectivityChanged) issues only the ones skipped while offline.
        if(getNetworkInfo()!=null){
            isPromotionsRequested = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            requestPromotions();
        }else {
            isPromotionsRequested = false;
            noInternetImage.setVisibility(View.VISIBLE);

        }

        // SNAP_TO_START aligns the target item with the start of the horizontal list.
        smoothScroller = new LinearSmoothScroller(this.context) {
            @Override
            protected int getHorizontalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        brandsLayoutManager = new GridLayoutManager(this.context, 1, GridLayoutManager.HORIZONTAL, false);
        brandsRecycler.setLayoutManager(brandsLayoutManager);
        brandsRecycler.setAdapter(brandsAdapter);


        // The timer starts before any brands exist; each tick checks that the list is non-empty
        // before scrolling.
        startAutoScrollBrands();
        // Each section checks the network separately, so the no-internet image reflects the last
        // check, and a section can be marked requested while the one before it was not.
        if(getNetworkInfo()!=null){
            isBrandsRequested = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            requestHomeBrands();
        }else {
            isBrandsRequested = false;
            noInternetImage.setVisibility(View.VISIBLE);

        }
        if(getNetworkInfo()!=null){
            isDealsRequested = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            requestUserDeals();
        }else {
            isDealsRequested = false;
            noInternetImage.setVisibility(View.VISIBLE);

        }

        if(getNetworkInfo()!=null){
            isBannerRequested = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            requestHomeBanner();
        }else {
            isBannerRequested = false;
            noInternetImage.setVisibility(View.VISIBLE);

        }


        // Tapping the card area toggles the expandable panel; the expansion listener below rotates
        // the arrow to match.
        visibleParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (expandableLayout.isExpanded()) {
                    expandableLayout.collapse();
                } else {
                    expandableLayout.expand();
                }
            }
        });
        // The register button opens LoginActivity; the other buttons each open their own screen
        // the same way.
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, LoginActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        editProfileParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, EditProfileActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        expiryScheduleParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, ReceiptActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        brandsViewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, BrandsActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        dealsViewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, DealsActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        promotionsViewAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(HomeFragment.this.context, PromotionActivity.class);
                HomeFragment.this.startActivity(i);
            }
        });
        // Width buckets: 600dp and over gives 18, 360dp and over gives 14, and anything smaller
        // gives 12. A 411dp phone gets 14.
        int smallestWidthDips = this.context.getResources().getConfiguration().smallestScreenWidthDp;
        float finalSize = 12.0f;
        if (smallestWidthDips >= 600)
            finalSize = 18.0f;
        else if (smallestWidthDips >= 360)
            finalSize = 14.0f;


        setTitleSize(finalSize);

        expandableLayout.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction, int state) {
                // Rotation follows the animation fraction, so a half-open panel turns the arrow 90
                // degrees and a fully open one turns it 180.
                arrowDownImage.setRotation(expansionFraction * 180);
            }
        });
        // Token registration runs on each view creation; the result arrives later through the
        // Firebase task listener.
        registerPushToken();
        return v;
    }

    // Every three seconds, scrolls the brands list one item further while the user is not touching it.
    private void startAutoScrollBrands() {
        // Reschedules itself every 3000 ms until onDestroyView removes it; each new view starts
        // its own.
        if (HomeFragment.this.context != null) {
            // The Handler is created on the calling thread, the UI thread here, so the runnable
            // can touch the RecyclerView directly.
            handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {

                    // A scroll happens only when the user has scrolled at least once, is not
                    // touching the list, and at least one brand is loaded.
                    if ((userScrolled && auto) && brandItems.size() > 0) {
                        if (smoothScroller !=null) {
                            // With 5 brands, the targets run 0, 1, 2, 3, 4 and then 0 (from 5 %
                            // 5). On the next tick the counter, now 6, is above 5 and resets, so
                            // the target is 0 once more.
                            if (brandsPosition > brandItems.size()) {
                                brandsPosition = 0;
                            }
                            smoothScroller.setTargetPosition(brandsPosition % brandItems.size());
                            brandsLayoutManager.startSmoothScroll(smoothScroller);
                            brandsPosition++;
                        }else {
                            smoothScroller = new LinearSmoothScroller(HomeFragment.this.context) {
                                @Override
                                protected int getHorizontalSnapPreference() {
                                    return SNAP_TO_START;
                                }
                            };
                        }
                    }

                    // The runnable reposts itself after every tick, whether or not it scrolled, so
                    // it keeps running until onDestroyView clears the handler.
                    handler.postDelayed(this, 3000);


                }
            }, 3000);
        }


    }

    /**
     * Fetches the instance ID asynchronously; an unsuccessful task returns silently. On success,
     * it subscribes to the "MR" topic and passes the current token to storeToken.
     */
    private void registerPushToken() {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful())
                    return;

                String newToken = null;
                if (task.getResult() != null) {
                    // The topic subscription is repeated on every successful completion.
                    FirebaseMessaging.getInstance().subscribeToTopic("MR");

                    newToken = FirebaseInstanceId.getInstance().getToken();

                    if (newToken != null) {
                        storeToken(newToken);
                    }
                }

            }
        });

    }

    /**
     * Sent only when the first stored user detail is not "!@#". Detail element 2 goes out as the
     * user value, and Points and cardNo are requested; parseResponse reads cardNo from column 1.
     */
    private void requestUserProfile() {
        String[] result = PrefsStore.getUserDetails(this.context);
        if (!result[0].equals("!@#")) {


            String[] keys = new String[2];
            String[] values = new String[keys.length];
            keys[0] = "user";
            keys[1] = "datakey";
            values[0] = result[2];
            values[1] = this.context.getResources().getString(R.string.datakey);
            String[] r = new String[2];
            r[0] = "Points";
            r[1] = "cardNo";
            String url = this.context.getResources().getString(R.string.url) + "p_user_profile.php";
            new ServerRequest(this.context, url, keys, values, "NoData", r, "userProfile", null, this);
        }
    }


    /**
     * Uses the same endpoint as requestHomeBrands, but with mode "1" instead of "3", and reads
     * Image and ID.
     */
    private void requestHomeBanner() {


        String[] keys = new String[2];
        String[] values = new String[keys.length];
        keys[0] = "mode";
        keys[1] = "datakey";
        values[0] = "1";
        values[1] = this.context.getResources().getString(R.string.datakey);
        String[] r = new String[2];
        r[0] = "Image";
        r[1] = "ID";
        String url = this.context.getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(this.context, url, keys, values, "NoData", r, "homeBanner", null, this);


    }

    private void requestHomeBrands() {


        String[] keys = new String[2];
        String[] values = new String[keys.length];
        keys[0] = "mode";
        keys[1] = "datakey";
        values[0] = "3";
        values[1] = this.context.getResources().getString(R.string.datakey);
        String[] r = new String[2];
        r[0] = "Image";
        r[1] = "MasterLink";
        String url = this.context.getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(this.context, url, keys, values, "NoData", r, "homeBrands", null, this);


    }

    /**
     * The user value falls back to "0" when the first stored detail is "!@#", so deals are still
     * requested in that case.
     */
    private void requestUserDeals() {
        String user = "0";
        String[] result = PrefsStore.getUserDetails(this.context);
        if (!result[0].equals("!@#")) {
            user = result[2];
        }

        String[] keys = new String[2];
        String[] values = new String[keys.length];
        keys[0] = "user";
        keys[1] = "datakey";
        values[0] = user;
        values[1] = this.context.getResources().getString(R.string.datakey);
        String[] r = new String[9];
        r[0] = "DealID";
        r[1] = "DImgURL";
        r[2] = "OldPrice";
        r[3] = "NewPrice";
        r[4] = "ProductTitle";
        r[5] = "ProductDescription";
        r[6] = "TotalRating";
        r[7] = "MyRating";
        r[8] = "MyFavStatus";
        String url = this.context.getResources().getString(R.string.url) + "p_user_deals.php";
        new ServerRequest(this.context, url, keys, values, "NoData", r, "userDeals", null, this);


    }

    /**
     * Sends fixed values: empty country and emirates and store "0". The seven keys must stay in
     * the order the PROMOTIONS parser reads by index.
     */
    private void requestPromotions() {


        String[] keys = new String[4];
        String[] values = new String[keys.length];
        keys[0] = "country";
        keys[1] = "emirates";
        keys[2] = "store";
        keys[3] = "datakey";
        values[0] = "";
        values[1] = "";
        values[2] = "0";
        values[3] = this.context.getResources().getString(R.string.datakey);

        String[] r = new String[7];
        r[0] = "PromotionID";
        r[1] = "PHeader";
        r[2] = "PDescription";
        r[3] = "PImage";
        r[4] = "StartDate";
        r[5] = "EndDate";
        r[6] = "pdf";
        String url = this.context.getResources().getString(R.string.url) + "p_user_promo.php";
        new ServerRequest(this.context, url, keys, values, "NoData", r, "userPromo", null, this);


    }


    /**
     * For members only, shows the Base64 photo from detail element 6 (or the default icon), the
     * name from elements 8 and 10, and the email from element 4. It then refreshes the barcode
     * from the server when online, or from the cached card number when offline.
     */
    @SuppressLint("SetTextI18n")
    private void loadProfile() {
        String[] array = PrefsStore.getUserDetails(context);
        if (!array[0].equals("!@#")) {
            if (array[6] != null) {
                profileImage.setImageBitmap(stringToBitmap(array[6]));
            } else {
                profileImage.setImageResource(R.mipmap.user);
            }
            profileNameText.setText(array[8] + " " + array[10]);
            profileEmailText.setText(array[4]);

            if(getNetworkInfo()!=null){
                requestUserProfile();
            }else {
                barcodeText.setText(PrefsStore.getCardNo(context.getApplicationContext()));
                showBarcode(PrefsStore.getCardNo(context.getApplicationContext()));
            }
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        // Collapses the card panel when the fragment pauses, stops the brand auto scroll, and
        // unregisters from connectivity events; the matching registration happens in onResume.
        if (this.expandableLayout.isExpanded())
            this.expandableLayout.collapse();

        connectivityChecker.removeInternetConnectivityChangeListener(this);
        // Setting auto to false makes timer ticks skip scrolling while paused; the handler itself
        // keeps posting until the view is destroyed.
        auto = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing every pending post stops the self-rescheduling brands runnable, which would
        // otherwise keep using this view's RecyclerView.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Detail element 5 equal to "isactive" or "0" shows the guest panel; any other value shows the
     * member card and loads the profile. The connectivity listener removed in onPause is added
     * again here, relying on the init call made in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        String[] array = PrefsStore.getUserDetails(context);
        if (array[5].equals("isactive") || array[5].equals("0")) {
            guestLoginParent.setVisibility(View.VISIBLE);
            visibleParent.setVisibility(View.GONE);
        } else {
            guestLoginParent.setVisibility(View.GONE);
            visibleParent.setVisibility(View.VISIBLE);
            loadProfile();
        }
        connectivityChecker = InternetAvailabilityChecker.getInstance();
        connectivityChecker.addInternetConnectivityListener(this);
        auto = true;

    }

    /**
     * onAttach has already run, so mainActivity is set when the host is MainActivity and the
     * screen view is sent to the analytics tracker. The checker must be initialised here before
     * onResume calls getInstance, and dbHelper is created for the token methods.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsApplication application = null;
        if (mainActivity != null) {
            application = (AnalyticsApplication) mainActivity.getApplication();
            com.google.android.gms.analytics.Tracker mTracker = application.getGlobalTracker();
            mTracker.setScreenName("Home Page");
            mTracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        }

        InternetAvailabilityChecker.init(this.context);
        dbHelper = new ToDoDatabase(this.context);

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * The snackbar spans the full width at the bottom of the coordinator layout. It is shown only
     * when a context is set and the activity is not finishing.
     */
    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar
                .make(coordinatorLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        final CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) sbView.getLayoutParams();
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        sbView.setLayoutParams(params);
        if (this.context != null && !this.mainActivity.isFinishing())
            snackbar.show();
    }

    /**
     * Only for users whose first stored detail is not "!@#". On API 23 and above it also needs
     * both storage permissions, otherwise nothing is stored or sent. Existing tokens are deleted
     * before the insert, so the table holds only the newest one, and fetchTokenAndUpdate then
     * reads it back and posts it.
     */
    private void storeToken(String token) {

        if (!(PrefsStore.getUserDetails(context)[0].equals("!@#"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isStoragePermissionGranted(context)) {
                    try {
                        dbHelper.open();
                        Cursor dbCursor = dbHelper.getToken();

                        if (dbCursor.getCount() > 0) {
                            dbHelper.deleteAllTokens();
                        }
                        // The cursor is closed before the insert; the database is closed after the
                        // try, even when a SQLException was caught.
                        dbCursor.close();

                        dbHelper.insertToken(token);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    dbHelper.close();
                    fetchTokenAndUpdate();


                }


            } else {
                try {
                    dbHelper.open();
                    Cursor dbCursor = dbHelper.getToken();

                    if (dbCursor.getCount() > 0) {
                        dbHelper.deleteAllTokens();
                    }
                    dbCursor.close();

                    dbHelper.insertToken(token);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                dbHelper.close();
                fetchTokenAndUpdate();


            }
        }

    }

    /**
     * Posts the user, the token and the datakey with the flag "updateToken". parseResponse maps
     * that flag to UNDEFINED and onFailure skips it, so token traffic never changes count or
     * section visibility.
     */
    private void updateToken(String token) {
        String[] result = PrefsStore.getUserDetails(context);
        if (!(result[0].equals("!@#"))) {

            String user = result[2];
            String[] keys = new String[3];
            String[] values = new String[keys.length];
            keys[0] = "user";
            keys[1] = "token";
            keys[2] = "datakey";
            values[0] = user;
            values[1] = token;
            values[2] = context.getResources().getString(R.string.datakey);
            String[] r = new String[1];
            r[0] = "";
            String url = context.getResources().getString(R.string.url) + "p_user_updtoken.php";
            new ServerRequest(context, url, keys, values, "NoData", r, "updateToken", null, this);

        }

    }

    /**
     * Reads the stored token_value and sends it through updateToken, passing a null column value
     * as an empty string. It applies the same user and permission checks as storeToken.
     */
    private void fetchTokenAndUpdate() {
        if (!(PrefsStore.getUserDetails(context)[0].equals("!@#"))) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isStoragePermissionGranted(context)) {
                    try {
                        dbHelper.open();
                        Cursor dbCursor = dbHelper.getToken();


                        if (dbCursor.getCount() > 0) {
                            String token = dbCursor.getString(dbCursor.getColumnIndex("token_value"));
                            updateToken(token == null ? "" : token);
                        }
                        dbCursor.close();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    dbHelper.close();

                }
            } else {
                try {
                    dbHelper.open();
                    Cursor dbCursor = dbHelper.getToken();


                    if (dbCursor.getCount() > 0) {
                        String token = dbCursor.getString(dbCursor.getColumnIndex("token_value"));
                        updateToken(token == null ? "" : token);
                    }
                    dbCursor.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                dbHelper.close();


            }
        }
    }

    @Override
    public void onResponse(String result, String noDataMarker, String[] r, String flag, String[] values, String[] responseValues) {
        // All reply handling goes through parseResponse, keyed by the flag the request was built
        // with.
        parseResponse(result, noDataMarker, r, flag);
    }

    @Override
    public void onFailure(String flag, String errorMessage, String[] values, String[] responseValues) {
        // Profile failures fall back to the cached card number; a failed section counts as a reply
        // without data.
        if (flag.equals("userProfile")) {

            barcodeText.setText(PrefsStore.getCardNo(context.getApplicationContext()));
            showBarcode(PrefsStore.getCardNo(context.getApplicationContext()));
        } else if (!flag.equals("updateToken")) {
            count = count + 1;
            testProgressBar(count);
        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean state) {
        // Only requests skipped at creation are sent again, each once.
        if (state) {

            // Each flag is set before its request is sent, so a second connectivity event does not
            // send it again. A false state does nothing.
            if(!isBannerRequested) {
                isBannerRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                requestHomeBanner();
            }
            if(!isPromotionsRequested) {
                isPromotionsRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                requestPromotions();
            }
            if(!isBrandsRequested) {
                isBrandsRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                requestHomeBrands();
            }
            if(!isDealsRequested) {
                isDealsRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                requestUserDeals();
            }

        }
    }

    /**
     * Returns the active network's info, or null when there is no ConnectivityManager or no active
     * network; callers treat any non-null value as online.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo();
        } else {
            return null;
        }


    }

    /**
     * UNDEFINED covers every flag parseResponse has no case for, so those replies do nothing.
     */
    private enum RequestType {
        BANNER, PROFILE, DEALS, BRANDS, PROMOTIONS, UNDEFINED;

    }


}
