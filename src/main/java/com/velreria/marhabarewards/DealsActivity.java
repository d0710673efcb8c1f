/*
 * Shows the signed-in user's deals in a vertical RecyclerView. onCreate checks for an active
 * network: if one is found it calls loadDeals at once, and if not the no-internet image stays up
 * until onInternetConnectivityChanged reports a connection and loads then. loadDeals posts through
 * ServerRequest, and the reply returns to onResponse or onFailure. handleDealsResponse turns the
 * reply rows into Deal2 objects and rebuilds the adapter, and it sets pageCount and hasData so
 * updateListVisibility can choose what shows. The connectivity listener is added in onResume and
 * removed in onPause, and every dialog here comes from one shared AlertDialog.Builder.
 */
package com.velreria.marhabarewards;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Deals screen. Fetches the user's deals once when a network is present, or later when the
 * connectivity callback onInternetConnectivityChanged(true) arrives, and shows them in a RecyclerView.
 */
public class DealsActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener {
    RecyclerView dealsList;
    ImageView noInternetImage;
    RecyclerView.LayoutManager layoutManager;
    private List<Deal2> deals;
    TextView hotDealsLabel, toolbarBack;
    Typeface typeface;

    /**
     * Parsed reply cells, with one row per result object and one column per outParamKeys entry, so
     * column 0 is DealID and column 8 is MyFavStatus.
     */
    private String[][] rows;
    private JSONArray resultArray=null;
    JSONObject response;

    CircularProgressBar progressBar;
    /**
     * Counts finished deal loads, whether they parsed, had no data or failed. It is never reset
     * here, so after the first one updateListVisibility always takes its count of 1 or more
     * branch.
     */
    int pageCount=0;
    /**
     * isConnected keeps onInternetConnectivityChanged from starting a second load once a load has
     * begun. hasData records whether the last finished load produced rows.
     */
    boolean isConnected=false,hasData=false;
    InternetAvailabilityChecker connectivityHelper;

    /**
     * Column arrays rebuilt from rows on each parsed reply; the same index x across all nine
     * arrays gives one Deal2.
     */
    String[] dealIds, imageUrls, oldPrices, newPrices, productTitles, productDescriptions, totalRatings, myRatings, myFavStatuses;
    DealsAdapter2 dealsAdapter;

    AnalyticsApplication app;
    Tracker tracker;
    AlertDialog.Builder alertBuilder;

    /**
     * The list is shown or hidden by data once a load has completed (count 1 or more); before
     * that it is made INVISIBLE.
     */
    private void updateListVisibility(int count)
    {
        // The progress bar stops spinning once a result has arrived.
        if(count>=1)
        {
            if(hasData)
            {
                dealsList.setVisibility(View.VISIBLE);
            } else {
                dealsList.setVisibility(View.GONE);
            }
            progressBar.setIndeterminate(false);
        }
        else
        {
            dealsList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds the user-deals request. The user id is the third stored user detail unless the first
     * detail is "!@#", in which case "0" is sent; datakey comes from resources.
     */
    private void loadDeals()
    {
        String userId="",datakey="";
        String[] arrUserDetails=PrefsStore.getUserDetails(getApplicationContext());
        if(!arrUserDetails[0].equals("!@#")){
            userId=arrUserDetails[2];
        } else {
            userId="0";
        }
        datakey=getResources().getString(R.string.datakey);
        String callType="userDeals";
        String url=getResources().getString(R.string.url)+"p_user_deals.php";
        String[] requestParamKeys={"user","datakey"};
        String[] requestParamValues={userId,datakey};
        // Reply fields read for each deal. Their order fixes the column index in rows, which
        // handleDealsResponse reads by position 0 to 8.
        String[] outParamKeys={"DealID","DImgURL","OldPrice","NewPrice","ProductTitle","ProductDescription","TotalRating","MyRating","MyFavStatus"};

        // The reply comes back through onResponse or onFailure with callType "userDeals".
        new ServerRequest(DealsActivity.this,url,requestParamKeys,requestParamValues,"NoData",outParamKeys,callType,null,this);
    }

    /**
     * Posts a favourite with a rating for dealID, but only when the first stored user detail is
     * not "!@#"; otherwise nothing is sent. The "addFav" reply reaches onResponse, where
     * handleDealsResponse ignores every callType but "userDeals", and onFailure also shows nothing
     * for it.
     */
    public void addFavorite(String dealID, String rating)
    {
        String[] arrUserDetails=PrefsStore.getUserDetails(this.getApplicationContext());
        String userId="",datakey="";
        if(!arrUserDetails[0].equals("!@#")){
            userId=arrUserDetails[2];
            datakey=getResources().getString(R.string.datakey);
            String callType="addFav";
            String resultKey="NoData";
            String url=getResources().getString(R.string.url)+"p_user_addfav.php";
            String[] requestParamKeys={"user","dealID","rating","datakey"};
            String[] requestParamValues={userId,dealID,rating,datakey};
            String[] outParamKeys={};

            new ServerRequest(DealsActivity.this,url,requestParamKeys,requestParamValues,resultKey,outParamKeys,callType,null,this);
        }
    }

    /**
     * Handles only "userDeals" replies. A reply that contains resultKey anywhere, such as
     * "NoData", counts as a finished load with no data and shows an info dialog. Any other reply
     * is parsed as a JSON object with a "result" array whose objects must carry every outParamKeys
     * field.
     */
    public void handleDealsResponse(String response, String resultKey, String[] outParamKeys, String callType)
    {
        if("userDeals".equals(callType))
        {
            if (response.contains(resultKey)) {
                // pageCount rises before the visibility update, so the count is at least 1 and the
                // list is hidden with GONE.
                pageCount++;
                hasData=false;
                updateListVisibility(pageCount);
                if(DealsActivity.this.getApplicationContext()!=null) {
                    alertBuilder.setTitle("Info");
                    alertBuilder.setMessage("No more data available");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    });
                    // Clears the Cancel button that an earlier error dialog set on the shared builder.
                    alertBuilder.setNegativeButton(null, null);

                    Dialog alert = alertBuilder.create();
                    if(!DealsActivity.this.isFinishing())
                    {
                        alert.show();
                    }
                }
            } else {
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");

                    // Example: a result array of 3 objects, each with the 9 keys, gives a 3 by 9
                    // table.
                    rows = new String[this.resultArray.length()][outParamKeys.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject jsonobject = this.resultArray.getJSONObject(i);
                        for (int j = 0; j < outParamKeys.length; j++) {
                            // getString throws when a key is absent, which ends the parse at that
                            // row; the reply then counts as no data.
                            rows[i][j] = jsonobject.getString(outParamKeys[j]);
                        }
                    }
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    this.resultArray = null;
                }

                // A reply that failed to parse leaves resultArray null, so no earlier reply's rows
                // are used again.
                if (this.resultArray != null) {
                    List<String> idList = new ArrayList<>();
                    List<String> imgUrlList = new ArrayList<>();
                    List<String> oldPriceList = new ArrayList<>();
                    List<String> newPriceList = new ArrayList<>();
                    List<String> prodTitleList = new ArrayList<>();
                    List<String> prodDescList = new ArrayList<>();
                    List<String> totalRatingList = new ArrayList<>();
                    List<String> myRatingList = new ArrayList<>();
                    List<String> myFavStatusList = new ArrayList<>();

                    // Copies each column out by position, which relies on outParamKeys having at
                    // least 9 entries in loadDeals order.
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        idList.add(rows[i][0]);
                        imgUrlList.add(rows[i][1]);
                        oldPriceList.add(rows[i][2]);
                        newPriceList.add(rows[i][3]);
                        prodTitleList.add(rows[i][4]);
                        prodDescList.add(rows[i][5]);
                        totalRatingList.add(rows[i][6]);
                        myRatingList.add(rows[i][7]);
                        myFavStatusList.add(rows[i][8]);
                    }

                    this.dealIds = idList.toArray(new String[0]);
                    this.imageUrls = imgUrlList.toArray(new String[0]);
                    this.oldPrices = oldPriceList.toArray(new String[0]);
                    this.newPrices = newPriceList.toArray(new String[0]);
                    this.productTitles = prodTitleList.toArray(new String[0]);
                    this.productDescriptions = prodDescList.toArray(new String[0]);
                    this.totalRatings = totalRatingList.toArray(new String[0]);
                    this.myRatings = myRatingList.toArray(new String[0]);
                    this.myFavStatuses = myFavStatusList.toArray(new String[0]);

                    // Each reply replaces the list's deals, and a new adapter is built over it.
                    deals.clear();
                    for(int x=0;x<this.dealIds.length;x++)
                    {
                        deals.add(new Deal2(dealIds[x], imageUrls[x], oldPrices[x], newPrices[x], productTitles[x], productDescriptions[x], totalRatings[x], myRatings[x], myFavStatuses[x]));
                    }

                    // The adapter is only replaced while the activity is not finishing; deals has
                    // already been refilled either way.
                    if(!DealsActivity.this.isFinishing() && DealsActivity.this.getApplicationContext()!=null)
                    {
                        dealsAdapter = new DealsAdapter2(DealsActivity.this, deals);
                        dealsList.setAdapter(dealsAdapter);
                    }

                    // Counting the load and setting hasData before updateListVisibility makes the
                    // list VISIBLE for any parsed reply, even one with an empty result array.
                    pageCount++;
                    hasData=true;
                }else{
                    // A parse failure counts as a finished load with no data, so the list is
                    // hidden with GONE.
                    pageCount++;
                    hasData=false;
                }
                updateListVisibility(pageCount);
            }
        }
    }

    @Override
    public void onResponse(String response, String resultKey, String[] outParamKeys, String callType, String[] params, String[] paramValues) {
        // Every callType is passed on unchanged; handleDealsResponse does the filtering.
        this.handleDealsResponse(response,resultKey,outParamKeys,callType);
    }

    @Override
    public void onFailure(String callType, String errorMessage, String[] params, String[] paramValues) {
        // Only a failed deals load is reported; failures of "addFav" or "userRating" show nothing.
        if(callType.equals("userDeals")) {
            pageCount++;
            hasData=false;
            updateListVisibility(pageCount);

            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
            });
            alertBuilder.setNegativeButton("Cancel", (dialog, which) -> {
            });

            Dialog alert = alertBuilder.create();
            if(!DealsActivity.this.isFinishing())
            {
                alert.show();
            }
        }
    }

    //Connection change handler method implementation
    @Override
    public void onInternetConnectivityChanged(boolean isInternetAvailable) {
        // Loads only on the first "available" report after no load had started. isConnected is set
        // first, so later reports do nothing.
        if(isInternetAvailable && !this.isConnected)
        {
            isConnected=true;
            noInternetImage.setVisibility(View.INVISIBLE);
            loadDeals();
        }
    }

    /**
     * Same flow as addFavorite, but posts to the rating endpoint with callType "userRating". No
     * handler here reacts to its reply.
     */
    public void submitRating(String dealID, String rating)
    {
        String[] arrUserDetails=PrefsStore.getUserDetails(this.getApplicationContext());
        String userId="",datakey="";
        if(!arrUserDetails[0].equals("!@#")){
            userId=arrUserDetails[2];
            datakey=getResources().getString(R.string.datakey);
            String callType="userRating";
            String resultKey="NoData";
            String url=getResources().getString(R.string.url)+"p_user_rating.php";
            String[] requestParamKeys={"user","dealID","rating","datakey"};
            String[] requestParamValues={userId,dealID,rating,datakey};
            String[] outParamKeys={};

            new ServerRequest(DealsActivity.this,url,requestParamKeys,requestParamValues,resultKey,outParamKeys,callType,null,this);
        }
    }

    /**
     * Must run after setContentView and before any reply arrives, because handleDealsResponse
     * calls deals.clear() and uses alertBuilder.
     */
    public void initViews()
    {
        alertBuilder = new AlertDialog.Builder(this);
        hotDealsLabel = findViewById(R.id.tvHotDealsLabel);
        dealsList = findViewById(R.id.recyclerHotDealsParent);
        toolbarBack = findViewById(R.id.tvToolbarBack);
        deals = new ArrayList<>();
        progressBar = findViewById(R.id.dealsProgressbar);
        noInternetImage = findViewById(R.id.ivDealNoInternet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deals);

        // Must run before onResume, which reads the shared helper through getInstance().
        InternetAvailabilityChecker.init(this);

        app=(AnalyticsApplication)getApplication();
        tracker=app.getGlobalTracker();

        tracker.setScreenName("Deals Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        initViews();
        loadFonts();
        applyTypeface();

        // dealsAdapter is still null at this point, so the list has no adapter until the first
        // parsed reply sets one.
        layoutManager = new LinearLayoutManager(getApplicationContext());
        dealsList.setLayoutManager(layoutManager);
        dealsList.setItemAnimator(new DefaultItemAnimator());
        dealsList.setAdapter(dealsAdapter);

        // Any active network counts as online here; a null result is treated as offline.
        if(this.getNetworkInfo() != null)
        {
            isConnected=true;
            noInternetImage.setVisibility(View.INVISIBLE);
            loadDeals();
        }
        else
        {
            isConnected=false;
            noInternetImage.setVisibility(View.VISIBLE);
        }

        toolbarBack.setOnClickListener(v -> {
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // connectivityHelper is assigned in onResume, which always runs before onPause, so it is
        // set by now.
        connectivityHelper.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering here and removing in onPause means connectivity changes are only heard while
        // the screen is in the foreground.
        connectivityHelper=InternetAvailabilityChecker.getInstance();
        connectivityHelper.addInternetConnectivityListener(this);
    }

    public void applyTypeface()
    {
        hotDealsLabel.setTypeface(this.typeface);
        toolbarBack.setTypeface(this.typeface);
    }

    /**
     * Must run before applyTypeface, which reads typeface.
     */
    public void loadFonts()
    {
        this.typeface = Typeface.createFromAsset(getResources().getAssets(),"fonts/Raleway-Regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getResources().getAssets(),"fonts/Raleway-Bold.ttf");
    }

    /**
     * Returns null when the connectivity service is unavailable or no network is active.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager!=null)
        {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }
}
