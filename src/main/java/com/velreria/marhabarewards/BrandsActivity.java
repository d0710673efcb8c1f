/*
 * Shows a two-column grid of brand entries fetched from the server's home-ads endpoint with mode
 * "3". It loads at once if a network is active; otherwise it shows a no-internet image and waits
 * for the connectivity listener, which is registered in onResume and removed in onPause. Replies
 * pass through onResponse into onBrandsResponse, which turns the JSON "result" rows into Brand
 * objects, installs a new adapter and updates visibility using loadCount and hasData. The no-data
 * case and failures show dialogs from one shared AlertDialog.Builder. bindViews must run before
 * anything touches the views, brands or dialogBuilder.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BrandsActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener {
    private JSONObject response;
    private JSONArray resultArray = null;
    private List<Brand> brands;
    private BrandAdapter adapter;
    RecyclerView brandsList;
    // layout manager for recycler view
    RecyclerView.LayoutManager layoutManager;
    /**
     * Parallel arrays from the last reply with data; index x in each belongs to the same brand.
     */
    String[] images, ids, titles, descriptions, links;

    /**
     * Counts finished replies, including no-data ones; failures do not add to it.
     */
    int loadCount = 0;
    /**
     * isConnected stops a load from starting on every connectivity callback. hasData records
     * whether the last reply produced a list.
     */
    Boolean isConnected = false, hasData = false;

    TextView backLabel, titleLabel;
    ImageView noInternetImage;

    private InternetAvailabilityChecker networkMonitor;
    Typeface typeface;

    CircularProgressBar progressBar;
    AlertDialog.Builder dialogBuilder;

    /**
     * One row per result entry, with columns in the order of resultKeys.
     */
    private String[][] table;

    AnalyticsApplication app;
    Tracker tracker;

    /**
     * Only the back label is scaled.
     */
    private void applyTextSize(float size){
        backLabel.setTextSize(size);
    }

    /**
     * Shows or hides the list by data once a load has finished (count 1 or more); before that the
     * list stays hidden.
     */
    private void updateVisibility(int count){

        if(count >= 1){

            if(hasData){
                brandsList.setVisibility(View.VISIBLE);

            } else {
                brandsList.setVisibility(View.GONE);
            }

            // The progress bar leaves indeterminate mode once a reply has finished.
            progressBar.setIndeterminate(false);

        } else {
            brandsList.setVisibility(View.INVISIBLE);
        }
    }

    private void loadBrands(){
        String[] key = {"mode","datakey"};
        String[] values = {"3",getString(R.string.datakey)};
        // This order fixes the column positions that onBrandsResponse reads: 0 image, 1 id, 2
        // title, 3 description, 4 link. Reordering it swaps the Brand fields.
        String[] resultKeys = {"Image", "ID", "MasterTitle", "MasterDescription", "MasterLink"};
        // Set a tag
        String tag = "homeBrands";
        String url = getString(R.string.url)+"p_user_homeads.php";
        new ServerRequest(this, url, key, values, "NoData", resultKeys, tag, null, this);
    }

    /**
     * A response containing noDataMarker means no data. Each result row is copied into table using
     * the resultKeys column names, and the columns are read by position: image, id, title,
     * description, link.
     */
    public void onBrandsResponse(String response, String noDataMarker, String[] resultKeys, String tag) {
        // Replies under any other tag are ignored.
        if ("homeBrands".equals(tag)) {
            // A substring check: any reply that contains the marker (here "NoData") takes the
            // no-data branch.
            if (!response.contains(noDataMarker)) {
                try {

                    this.response = new JSONObject(response);
                    resultArray = this.response.getJSONArray("result");

                    // For example, 4 result rows give a 4 by 5 table.
                    table = new String[resultArray.length()][resultKeys.length];

                    for (int i = 0; i < resultArray.length(); i++) {

                        JSONObject jObj = resultArray.getJSONObject(i);

                        for (int x = 0; x < resultKeys.length; x++) {
                            // getString throws JSONException when a row lacks a key; the catch
                            // below turns the whole reply into no data.
                            table[i][x] = jObj.getString(resultKeys[x]);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that does not parse, or a row without one of the keys, is no data.
                    resultArray = null;
                }

                // This local shadows the field until it is copied at the end of the branch.
                Boolean hasData;

                if (resultArray != null) {

                    List<String> images = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    List<String> titles = new ArrayList<>();
                    List<String> descriptions = new ArrayList<>();
                    List<String> links = new ArrayList<>();

                    for (int i = 0; i < resultArray.length(); i++) {

                        // Each call adds a single value, so the five lists stay index-aligned with
                        // the table rows.
                        Collections.addAll(images, table[i][0]);
                        Collections.addAll(ids, table[i][1]);
                        Collections.addAll(titles, table[i][2]);
                        Collections.addAll(descriptions, table[i][3]);
                        Collections.addAll(links, table[i][4]);
                    }

                    this.images = images.toArray(new String[0]);
                    this.ids = ids.toArray(new String[0]);
                    this.titles = titles.toArray(new String[0]);
                    this.descriptions = descriptions.toArray(new String[0]);
                    this.links = links.toArray(new String[0]);

                    // Each successful load replaces the earlier entries.
                    brands.clear();
                    for (int x = 0; x < this.images.length; x++) {
                        brands.add(new Brand(this.images[x], this.ids[x], this.titles[x], this.descriptions[x], this.links[x]));
                    }

                    // The adapter is replaced on each load, but only while the activity is not
                    // finishing.
                    if (!isFinishing() && getApplicationContext() != null) {
                        adapter = new BrandAdapter(this, brands);
                        brandsList.setAdapter(adapter);
                    }

                    loadCount++;

                    // An empty "result" array still counts as data, so the list becomes visible
                    // with no items.
                    hasData = true;

                } else {
                    loadCount++;
                    hasData = false;
                }

                this.hasData = hasData;
                // On the first reply loadCount becomes 1, so the list shows or hides by hasData. A
                // reply with 4 rows shows 4 brands.
                updateVisibility(loadCount);

            } else {
                // no data returned from the server
                loadCount++;
                // No local is in scope here, so this writes the field directly.
                hasData = false;
                updateVisibility(loadCount);

                if (getApplicationContext() != null) {
                    dialogBuilder.setTitle("Info");
                    dialogBuilder.setMessage("No more data available");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {});
                    dialogBuilder.setNegativeButton(null, null);

                    Dialog dialog = dialogBuilder.create();
                    if (!this.isFinishing())
                        dialog.show();
                }
            }
        }
    }

    @Override
    public void onResponse(String response, String noDataMarker, String[] resultKeys, String tag, String[] values, String[] responseValues) {
        onBrandsResponse(response,noDataMarker,resultKeys,tag);
    }

    @Override
    public void onFailure(String tag, String errorMessage, String[] values, String[] responseValues) {
        // The same builder is reused for both dialogs; the info dialog clears the Cancel button
        // set here.
        if (getApplicationContext() != null) {

            dialogBuilder.setTitle("Oops!");
            dialogBuilder.setMessage(errorMessage);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {});

            // Both buttons only close the dialog; nothing is retried.
            dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {});

            Dialog dialog = dialogBuilder.create();
            if (!this.isFinishing())
                dialog.show();
        }
    }

    /**
     * Called when connectivity changes. Loads the brands once a connection
     * is available if there was none when the screen opened.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Disconnect events are ignored, and a lost connection never clears isConnected, so this
        // listener starts at most one load.
        if (isConnected) {
            if (!this.isConnected) {
                this.isConnected = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                loadBrands();
            }
        }
    }

    public void bindViews(){

        titleLabel = findViewById(R.id.tvBrandsLabel);
        backLabel = findViewById(R.id.tvToolbarBack);
        // One builder is reused by both dialogs, so each dialog overwrites the other's settings.
        dialogBuilder = new AlertDialog.Builder(this);
        noInternetImage = findViewById(R.id.ivBrandNoInternet);
        progressBar = findViewById(R.id.brandsProgressbar);
        // The list must exist before a reply arrives, because onBrandsResponse clears it and
        // refills it.
        brands = new ArrayList<>();
        brandsList = findViewById(R.id.rv_ourBrands);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();

        tracker.setScreenName("Brands Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_brands);

        // init runs here, before onResume calls getInstance.
        InternetAvailabilityChecker.init(this);

        bindViews();
        loadFonts();
        applyTypefaces();

        int screenSize = getResources().getConfiguration().smallestScreenWidthDp;

        float textSize;

        if (screenSize >= 600) {
            textSize = 16;
        } else if (screenSize >= 360) {
            textSize = 14;
        } else {
            textSize = 11;
        }

        applyTextSize(textSize);

        // Two columns, scrolling vertically.
        layoutManager = new GridLayoutManager(this,2,LinearLayoutManager.VERTICAL, false);
        brandsList.setLayoutManager(layoutManager);
        // adapter is still null at this point; a real adapter is set once the first reply with
        // data arrives.
        brandsList.setAdapter(adapter);

        // A null result means there is no active network.
        if(getNetworkInfo() != null){
            isConnected = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            loadBrands();

        } else {
            isConnected = false;
            noInternetImage.setVisibility(View.VISIBLE);
        }

        backLabel.setOnClickListener(v->{
            finish();
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the listener stops a paused screen from starting loads.
        networkMonitor.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Register the connection status listener with the network monitor
        networkMonitor = InternetAvailabilityChecker.getInstance();
        // This runs again on every resume, which pairs with the removal in onPause.
        networkMonitor.addInternetConnectivityListener(this);
    }

    public void applyTypefaces(){
        titleLabel.setTypeface(typeface);
        backLabel.setTypeface(typeface);
    }

    public void loadFonts(){
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
    }

    /**
     * Returns null when the connectivity service is missing or no network is active.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);

        if(cm != null){
            return cm.getActiveNetworkInfo();
        }
        return null;
    }
}
