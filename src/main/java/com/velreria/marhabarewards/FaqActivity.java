/*
 * Shows the app's FAQ list, titles with descriptions, in a single-column RecyclerView. onCreate
 * loads at once when a network is active; otherwise it shows the no-internet image, and
 * onInternetConnectivityChanged starts the load when a connection is reported. loadFaqs resets
 * pageCount and posts through ServerRequest, and the reply returns to onResponse or onFailure.
 * handleFaqResponse turns the rows into FaqItem objects and a new FaqAdapter, and
 * updateListVisibility uses pageCount and hasData to show or hide the list. The connectivity
 * listener is active only between onResume and onPause.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaqActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener {

    private List<FaqItem> faqItems;
    RecyclerView faqList;
    ImageView noInternetImage;
    String[] titles,descriptions;
    AlertDialog.Builder alertBuilder;
    RelativeLayout headerLogoLayout;

    RecyclerView.LayoutManager layoutManager;
    private FaqAdapter faqAdapter;

    JSONObject response;
    private JSONArray resultArray=null;
    private String[][] rows;
    /**
     * Reset to 0 by every loadFaqs call and raised once per finished load, so after one reply it
     * equals 1, the value updateListVisibility needs to apply the loaded state.
     */
    int pageCount=0;
    /**
     * wasConnected is set only in onCreate. When it is true because a network was found there,
     * callbacks never load; when it is false, each "available" report starts a fresh load.
     */
    boolean wasConnected=false,hasData=false;
    Typeface typeface;

    /*Tracker Variable declaration*/
    Tracker tracker;

    /*Application object to get global tracker*/
    AnalyticsApplication app;

    CircularProgressBar progressBar;
    InternetAvailabilityChecker connectivityHelper;

    TextView toolbarBack, headerLabel;

    private void setToolbarTextSize(float textSize)
    {
        toolbarBack.setTextSize(textSize);
    }

    /**
     * Only a count of exactly 1 applies the loaded state and stops the progress spinner: VISIBLE
     * with data, GONE without. Any other count, such as 0 or 2, makes the list INVISIBLE.
     */
    private void updateListVisibility(int count)
    {
        if(count==1)
        {
            if(hasData)
            {
                faqList.setVisibility(View.VISIBLE);
            } else {
                faqList.setVisibility(View.GONE);
            }
            progressBar.setIndeterminate(false);
        }
        else
        {
            faqList.setVisibility(View.INVISIBLE);
        }
    }

    private void initViews()
    {
        alertBuilder = new AlertDialog.Builder(this);
        progressBar = findViewById(R.id.faqProgressbar);
        faqList = findViewById(R.id.rv_faq);
        noInternetImage = findViewById(R.id.ivFaqNoInternet);
        faqItems = new ArrayList<>();
        toolbarBack = findViewById(R.id.tvToolbarBack);
        headerLabel  = findViewById(R.id.tvFaqHeaderLabel);
        headerLogoLayout = findViewById(R.id.rel_FaqHeaderLogo);
    }

    /**
     * Requests every FAQ; only datakey is sent, with no user id.
     */
    private void loadFaqs()
    {
        pageCount=0;
        String datakey=getResources().getString(R.string.datakey);
        String callType="userFAQ";
        String url=getResources().getString(R.string.url)+"p_user_faq.php";
        String[] requestParamKeys={"datakey"};
        String[] requestParamValues={datakey};
        // Their order fixes the columns of rows: 0 is Title and 1 is Desc.
        String[] outParamKeys={"Title","Desc"};

        new ServerRequest(FaqActivity.this,url,requestParamKeys,requestParamValues,"NoData",outParamKeys,callType,null,this);
    }

    private void applyTypeface()
    {
        toolbarBack.setTypeface(typeface);
        headerLabel.setTypeface(typeface);
    }

    /**
     * Must run before applyTypeface, which reads typeface.
     */
    private void loadFonts()
    {
        this.typeface=Typeface.createFromAsset(this.getResources().getAssets(),"fonts/Raleway-Regular.ttf");
        Typeface fontBold=Typeface.createFromAsset(this.getResources().getAssets(),"fonts/Raleway-Bold.ttf");
    }

    /**
     * Handles only "userFAQ" replies. A reply that contains resultKey anywhere counts as a
     * finished load with no data. Otherwise it is parsed as a JSON object with a "result" array
     * whose objects must have both Title and Desc.
     */
    public void handleFaqResponse(String response, String resultKey, String[] outParamKeys, String callType)
    {
        if("userFAQ".equals(callType))
        {
            if(response.contains(resultKey)) {
                pageCount++;
                hasData=false;
                updateListVisibility(pageCount);

                alertBuilder.setTitle("Info");
                alertBuilder.setMessage("No more data available");
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                });

                Dialog alert = alertBuilder.create();
                if(!FaqActivity.this.isFinishing())
                {
                    alert.show();
                }
            } else {
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");

                    rows=new String[this.resultArray.length()][outParamKeys.length];
                    for(int i=0; i<this.resultArray.length(); i++) {
                        JSONObject jsonobject = this.resultArray.getJSONObject(i);
                        for(int j=0; j<outParamKeys.length; j++) {
                            rows[i][j] = jsonobject.getString(outParamKeys[j]);
                            // Both a JSON null, which getString returns as the text "null", and
                            // the literal text "null" end up as an empty string.
                            if(rows[i][j].equals("null"))
                            {
                                rows[i][j]="";
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.resultArray = null;
                }

                // Columns 0 and 1 follow outParamKeys, so they are Title and Desc. A parse failure
                // leaves no rows to show.
                if (this.resultArray !=null){
                    List<String> titleList = new ArrayList<>();
                    List<String> descList = new ArrayList<>();

                    for(int i=0; i<this.resultArray.length(); i++) {
                        // Each row adds one title and one description, so index x in both arrays
                        // belongs to the same FAQ.
                        Collections.addAll(titleList,new String[]{rows[i][0]});
                        Collections.addAll(descList, new String[]{rows[i][1]});
                    }

                    this.titles=titleList.toArray(new String[0]);
                    this.descriptions=descList.toArray(new String[0]);

                    // A reload replaces the items, so a reconnect does not list the same FAQs twice.
                    faqItems.clear();
                    for(int x=0;x<this.titles.length;x++)
                    {
                        faqItems.add(new FaqItem(titles[x], descriptions[x]));
                    }


                    // The adapter is only replaced while the activity is alive; faqItems has
                    // already been refilled either way.
                    if(!FaqActivity.this.isFinishing() && FaqActivity.this.getApplicationContext()!=null)
                    {
                        faqAdapter = new FaqAdapter(faqItems);
                        faqList.setAdapter(faqAdapter);
                    }

                    // Example: on the first reply after loadFaqs, pageCount goes from 0 to 1 and
                    // hasData is true, so the list becomes VISIBLE.
                    pageCount++;
                    hasData=true;
                } else {
                    pageCount++;
                    hasData=false;
                }
                updateListVisibility(pageCount);
            }
        }
    }

    @Override
    public void onResponse(String response, String resultKey, String[] outParamKeys, String callType, String[] params, String[] paramValues) {
        this.handleFaqResponse(response,resultKey,outParamKeys,callType);
    }

    @Override
    public void onFailure(String callType, String errorMessage, String[] params, String[] paramValues) {
        // Only FAQ failures are shown, and the list is hidden as a finished load without data.
        if(callType.equals("userFAQ")) {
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
            if(!FaqActivity.this.isFinishing())
            {
                alert.show();
            }
        }
    }

    //Connection change handler method implementation
    @Override
    public void onInternetConnectivityChanged(boolean isInternetAvailable) {
        // Reloads on each report of an available connection, as long as onCreate found no network.
        // If onCreate found one, these reports never reload.
        if(isInternetAvailable && !this.wasConnected)
        {
            noInternetImage.setVisibility(View.INVISIBLE);
            headerLogoLayout.setVisibility(View.VISIBLE);
            loadFaqs();
        }
    }

    /**
     * Null means there is no connectivity service or no active network; onCreate treats null as
     * offline.
     */
    public NetworkInfo getNetworkInfo()
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager!=null)
        {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AnalyticsApplication)getApplication();
        tracker=app.getGlobalTracker();

        tracker.setScreenName("FAQ Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_faq);
        // init has to come before onResume, which reads the shared helper through getInstance().
        InternetAvailabilityChecker.init(this);
        initViews();
        loadFonts();
        applyTypeface();

        // Example: a smallestScreenWidthDp of 392 gives 14, 600 or more gives 16, and below 360
        // gives 11. Only the back label is resized.
        int deviceWidth=getResources().getConfiguration().smallestScreenWidthDp;
        float textSize=0;
        if(deviceWidth>=600) {
            //7" tablet
            textSize=16f;
        }
        else if(deviceWidth>=360) {
            //mobile
            textSize=14f;
        }
        else {
            //4" mobile
            textSize=11f;
        }

        setToolbarTextSize(textSize);

        //Toolbar on click listener
        toolbarBack.setOnClickListener(v -> {
            finish();
        });

        // A one-column vertical grid lays out like a plain list. faqAdapter is still null here, so
        // nothing shows until a reply sets one.
        layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        faqList.setLayoutManager(layoutManager);
        faqList.setAdapter(faqAdapter);

        if(this.getNetworkInfo() != null)
        {
            wasConnected=true;
            noInternetImage.setVisibility(View.INVISIBLE);
            headerLogoLayout.setVisibility(View.VISIBLE);
            loadFaqs();
        }
        else
        {
            wasConnected=false;
            noInternetImage.setVisibility(View.VISIBLE);
            // The header logo stays hidden until a connection is reported.
            headerLogoLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // connectivityHelper is assigned in onResume, which always runs before onPause.
        connectivityHelper.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        connectivityHelper=InternetAvailabilityChecker.getInstance();
        connectivityHelper.addInternetConnectivityListener(this);
    }
}
