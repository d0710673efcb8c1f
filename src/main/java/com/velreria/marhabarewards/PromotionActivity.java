/*
 * Shows a list of promotions fetched from the server, with a collapsible filter panel whose three
 * spinners fill in a cascade: countries load first, picking a country requests its cities, and
 * picking a city requests its stores. Each request goes through ServerRequest with a string tag,
 * and handleResponse parses the reply's "result" array into a table and rebuilds the list and
 * adapter that the tag names. Apply sends the chosen country, city and optional store to fetch a
 * filtered list, and Clear reloads the countries and the unfiltered list. Loads start in onCreate
 * when a network is active, or later from the connectivity listener that onResume registers and
 * onPause removes. The flags promosRequested and countriesRequested stop a first load from being
 * sent twice, and pageIndex with the two availability flags decides whether the list or the
 * no-data panel is shown.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists promotions and lets the user narrow them by country, then city, then store. It
 * implements the listener for network changes and for ServerRequest responses, and handleResponse routes
 * each response by its request tag.
 */
public class PromotionActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener{

    TextView filterLabel,toolbarBack,clearFilterLabel,noDataTitle,noDataContent;
    /**
     * Backing list of the promotions adapter. It is created once in bindViews and then cleared and
     * refilled in place, so each new adapter is handed this same list object.
     */
    private List<Promotion2> promotions;
    /**
     * Country spinner rows. The country reply puts the "Choose a country" placeholder at index 0,
     * so spinner positions map straight onto this list.
     */
    private List<CountryItem> countries;
    /**
     * City spinner rows, with the same index-0 placeholder rule as countries.
     */
    private List<EmirateItem> emirates;
    /**
     * Store spinner rows. Index 0 is the placeholder row with key "0".
     */
    private List<SpinnerItem2> showrooms;
    ExpandableLayout filterLayout;
    TextView promotionLabel;
    /**
     * Per-column arrays copied from the last parsed reply of each tag. Each reply replaces its own
     * set. The country, city and store sets include the placeholder row at index 0.
     */
    String[] homeIds, homeTitles, homeDescriptions, homeImages, promoHeaders, promoDescriptions, promoIds,
            promoImages,startDates,endDates,pdfs,countryKeys,countryLabels,
            countryValues,emirateKeys,emirateLabels,emirateValues,showroomKeys,showroomLabels,showroomValues;
    RecyclerView promotionsList;
    PromotionsAdapter2 promotionAdapter;
    RecyclerView.LayoutManager layoutManager;
    ImageView filterCloseIcon, noInternetImage;
    LinearLayout filterPromoLayout;
    /**
     * Their selected positions index the countries, emirates and showrooms lists, and position 0
     * means no choice.
     */
    public Spinner countrySpinner,emirateSpinner,showroomSpinner;
    private SpinnerTextListAdapter countryAdapter;
    private EmirateSpinnerAdapter emirateAdapter;
    private SpinnerAdapter3 showroomAdapter;
    RelativeLayout promotionsParent,promotionsLayout, noDataLayout;
    Button applyButton;
    Typeface typeface;
    TextView breadcrumbCountry,breadcrumbEmirate,breadcrumbShowroom;
    /**
     * Fetched in onResume and released in onPause.
     */
    InternetAvailabilityChecker connectivityMonitor;
    CircularProgressBar progressBar;
    /**
     * countrySelected and emirateSelected record whether the last real pick sent a request. Like
     * the other boolean fields, they start false.
     */
    boolean countrySelected,emirateSelected, filteredPromosAvailable = false;
    /**
     * Scratch state that every branch of handleResponse reuses: the parsed array, and its table of
     * rows by requested columns.
     */
    private JSONArray resultArray = null;
    private String resultTable[][];
    JSONObject response;
    /**
     * Counts replies handled since the last clear. Each clear method sets it to 0 and each handled
     * reply adds one. updateResultVisibility shows results only once it reaches 1.
     */
    int pageIndex = 0;
    /**
     * Set once an unfiltered load has been sent, so a later connectivity event does not send it
     * again. Clear resets it to false when no network is active.
     */
    boolean promosRequested = false;
    boolean promosAvailable = false;
    /**
     * True after Apply with a full country and city choice, and false after Clear.
     * fetchFilteredPromotions reads it to decide which app bar to change.
     */
    boolean filterApplied = false;
    Tracker tracker;
    AnalyticsApplication analyticsApplication;
    /**
     * Same role as promosRequested, for the country list.
     */
    boolean countriesRequested = false;
    /**
     * One builder is reused for every dialog. Each use sets the title, message, cancel flag and
     * buttons again before create.
     */
    AlertDialog.Builder alertBuilder;
    AppBarLayout filterAppBar,appBar;

    /**
     * Sets the toolbar and filter labels to the given size in sp, and the two no-data texts 4 sp
     * larger. onCreate passes 16, 14 or 11, so the no-data texts get 20, 18 or 15.
     */
    private void applyTextSize(float size){
        filterLabel.setTextSize(size);
        toolbarBack.setTextSize(size);
        clearFilterLabel.setTextSize(size);
        noDataTitle.setTextSize(size+4);
        noDataContent.setTextSize(size+4);
    }

    /**
     * Requests the cities of one country code with mode "8", tagged "emirate". The current city
     * rows are cleared first, or the reply's rows would be appended after the old ones. The reply
     * is read for Image, ID, MasterTitle and MasterDescription, and handleResponse builds city
     * rows from the last three.
     */
    private void loadEmirateAds(String emirateCode){
        clearEmirates();
        String[] parameterKeys,parameterValues,responseKeys;
        parameterKeys = new String[]{"mode","type","datakey"};
        parameterValues = new String[]{"8",emirateCode,getResources().getString(R.string.datakey)};
        responseKeys = new String[]{"Image","ID","MasterTitle","MasterDescription"};
        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(getApplicationContext(),url,parameterKeys,parameterValues,"NoData",responseKeys,"emirate", null,
                this);
    }

    /**
     * Same request shape as loadEmirateAds, but with mode "6" and a city code, tagged "store". It
     * clears the store rows first, and the reply fills the store spinner.
     */
    private void loadStoreAds(String storeCode){
        clearShowrooms();
        String[] parameterKeys,parameterValues,responseKeys;
        parameterKeys = new String[]{"mode","type","datakey"};
        parameterValues = new String[]{"6",storeCode,getResources().getString(R.string.datakey)};
        responseKeys = new String[]{"Image","ID","MasterTitle","MasterDescription"};
        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(getApplicationContext(),url,parameterKeys,parameterValues,"NoData",responseKeys,"store", null,
                this);
    }

    /**
     * Runs after a promotion reply is counted, or after its no-data dialog is dismissed. With
     * pageIndex at 0 no reply has been counted yet, so the list is only hidden and the progress
     * spinner keeps turning.
     */
    private void updateResultVisibility(int pageIndex) {
        if(pageIndex>=1){
            if(promosAvailable){
                promotionsList.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            }else{
                promotionsList.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
            // This second check sets the same two views after the first one, so
            // filteredPromosAvailable decides what is shown. For example, promosAvailable true
            // with filteredPromosAvailable false still ends with the no-data panel visible.
            if(filteredPromosAvailable){
                promotionsList.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            }else{
                promotionsList.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
            // Stops the indeterminate spinner that the fetch methods started.
            progressBar.setIndeterminate(false);
        }else{
            // INVISIBLE hides the list but keeps its layout space.
            promotionsList.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the filter request built from the three spinners. The list is cleared and pageIndex
     * reset first, so the reply's rows replace the current ones rather than follow them.
     */
    private void fetchFilteredPromotions() {
        progressBar.setIndeterminate(true);
        pageIndex = 0;
        clearPromotions();
        // Apply sets filterApplied to true just before calling here, so the first branch runs on
        // that path.
        if (filterApplied) {
            filterAppBar.setVisibility(View.VISIBLE);
        } else {
            appBar.setVisibility(View.GONE);
        }
        String country, emirate, showroom;
        // Country and city are sent by key. Apply only calls here when both positions are past the
        // placeholder and not -1, so these get calls receive real rows.
        country = countries.get(countrySpinner.getSelectedItemPosition()).getKey();
        emirate = emirates.get(emirateSpinner.getSelectedItemPosition()).getKey();
        // Position 0 is the store placeholder, and -1 is what a spinner reports with no selection,
        // for example when the store list is empty. Both send an empty store, so the filter covers
        // the whole city. A real store is sent by its value, not its key.
        if (showroomSpinner.getSelectedItemPosition() == 0 || showroomSpinner.getSelectedItemPosition() == -1) {
            showroom = "";
        } else {
            showroom = showrooms.get(showroomSpinner.getSelectedItemPosition()).getValue();
        }
        String[] parameterKeys = {"country", "emirates", "store", "datakey"};
        String[] parameterValues = {country, emirate, showroom, getResources().getString(R.string.datakey)};
        String[] responseKeys = {"PromotionID", "PHeader", "PDescription", "PImage", "StartDate", "EndDate", "pdf"};
        String url = getResources().getString(R.string.url) + "p_user_promo.php";
        // The "promofilter" tag makes handleResponse read the seven columns below and build full
        // promotion rows.
        new ServerRequest(getApplicationContext(), url, parameterKeys, parameterValues,
                "NoData", responseKeys, "promofilter", null,
                this);
    }

    /**
     * Requests the unfiltered list with empty country and city and store "0". It uses the same tag
     * as the filtered request, so the same branch of handleResponse parses it.
     */
    private void fetchAllPromotions() {
        progressBar.setIndeterminate(true);
        pageIndex = 0;
        clearPromotions();

        String[] parameterKeys = {"country", "emirates", "store", "datakey"};
        String[] parameterValues = {"", "", "0",  getResources().getString(R.string.datakey)};
        String[] responseKeys = {"PromotionID", "PHeader", "PDescription", "PImage", "StartDate", "EndDate", "pdf"};
        String url = getResources().getString(R.string.url) + "p_user_promo.php";
        new ServerRequest(getApplicationContext(), url, parameterKeys, parameterValues,
                "NoData", responseKeys, "promofilter", null,
                this);
    }

    /**
     * Requests the country list with mode "7" and an empty type, tagged "country". Existing rows
     * are cleared first, because the reply appends a fresh placeholder and its rows to the same
     * list.
     */
    private void fetchCountries(){
        clearCountries();
        String[] parameterKeys,parameterValues,responseKeys;
        parameterKeys = new String[]{"mode","type","datakey"};
        parameterValues = new String[]{"7","",getResources().getString(R.string.datakey)};
        responseKeys = new String[]{"ID","MasterTitle","MasterDescription"};
        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(getApplicationContext(),url,parameterKeys,parameterValues,"NoData",responseKeys,"country", null,
                this);
    }

    /**
     * Shows a long snackbar at the bottom of the promotions layout. The snackbar is built even
     * while the activity is finishing, but it is shown only when it is not.
     */
    public void showSnackbar(String message){
        Snackbar snackbar;
        snackbar = Snackbar.make(promotionsLayout,message,Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)snackbarView.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        snackbarView.setLayoutParams(layoutParams);
        if(!isFinishing()){
            snackbar.show();
        }
    }

    /**
     * Parses every ServerRequest reply. The tag picks the branch. Each branch first checks whether
     * the raw text contains the no-data marker passed with the request. It then reads the "result"
     * array into a row-by-column string table in the order of columns, and copies the columns it
     * needs into a spinner list or the promotion list. An unknown tag does nothing.
     */
    public void handleResponse(String jsonResponse, String noDataMessage, String[] columns, String tag) {
        AlertDialog alertDialog;
        switch (tag){
            // Four-column promotion rows: id, title, description and image, in that order.
            case "promo":
                // A reply that contains the marker anywhere counts as empty. The dialog's Ok
                // handler does what an empty parsed reply would: it counts the reply and marks
                // promotions unavailable. The view is updated only when the user dismisses the
                // dialog.
                if (jsonResponse.contains(noDataMessage)) {
                    if (getApplicationContext() != null && !isFinishing()) {
                        alertBuilder.setTitle("Info");
                        alertBuilder.setMessage("No more data available");
                        alertBuilder.setCancelable(false);
                        // Removes any Cancel button that onFailure left on the shared builder, so
                        // this dialog shows only Ok.
                        alertBuilder.setNegativeButton(null, null);
                        alertBuilder.setPositiveButton(
                                "Ok",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        pageIndex ++;
                                        promosAvailable = false;
                                        updateResultVisibility(pageIndex);
                                    }
                                });
                    }else{
                        // With no context, or while the activity is finishing, the reply is
                        // dropped without being counted.
                        return;
                    }
                    alertDialog = alertBuilder.create();
                    if (!isFinishing()){
                        alertDialog.show();
                    }
                    // Returns before the updateResultVisibility call at the end of the case,
                    // because the Ok handler makes that call instead.
                    return;
                } else {
                    try {
                        response = new JSONObject(jsonResponse);
                        resultArray = response.getJSONArray("result");
                        // The table is sized from the row count and the requested column count. If
                        // any row lacks a column, getString throws and the catch below drops the
                        // whole reply.
                        resultTable = new String[resultArray.length()][columns.length];
                        JSONObject jsonObject;
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < columns.length; j++) {
                                resultTable[i][j] = jsonObject.getString(columns[j]);
                                // A JSON null read through getString arrives as the text "null".
                                // It is stored as an empty string so that it shows as blank.
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }
                    // resultArray is a field shared by every tag. A failed parse sets it back to
                    // null, so this check never sees the array of an earlier response.
                    if (resultArray != null) {
                        List<String> palette_id = new ArrayList<>();
                        List<String> palette_title = new ArrayList<>();
                        List<String> palette_desc = new ArrayList<>();
                        List<String> palette_image = new ArrayList<>();

                        // Copies columns 0 to 3 of each row into separate lists, which become
                        // arrays indexed by row, so all four arrays have the same length.
                        for (int j = 0; j < resultArray.length(); j++) {
                            Collections.addAll(palette_id,resultTable[j][0]);
                            Collections.addAll(palette_title,resultTable[j][1]);
                            Collections.addAll(palette_desc,resultTable[j][2]);
                            Collections.addAll(palette_image,resultTable[j][3]);
                        }
                        homeIds = palette_id.toArray(new String[palette_id.size()]);
                        homeTitles = palette_title.toArray(new String[palette_title.size()]);
                        homeDescriptions = palette_desc.toArray(new String[palette_desc.size()]);
                        homeImages = palette_image.toArray(new String[palette_image.size()]);
                        for (int i = 0; i < homeIds.length; i++) {
                            // Uses the four-argument Promotion2 constructor in id, title,
                            // description, image order.
                            promotions.add(new Promotion2(homeIds[i], homeTitles[i], homeDescriptions[i], homeImages[i]));
                        }
                        // A new adapter is set over the same list each time. While the activity is
                        // finishing, rows are still added to the list but no adapter is set.
                        if (getApplicationContext() != null && !isFinishing()) {
                            promotionAdapter = new PromotionsAdapter2(this, promotions, null);
                            promotionsList.setAdapter(promotionAdapter);
                        }
                        // Both outcomes count the reply, so the progress spinner stops even when
                        // the parse failed.
                        pageIndex ++;
                        promosAvailable = true;
                    } else {
                        pageIndex ++;
                        promosAvailable = false;
                    }
                }

                updateResultVisibility(pageIndex);
                break;
            // Handles both the filtered and the unfiltered promotion requests. It follows the
            // "promo" branch, but reads seven columns and sets filteredPromosAvailable.
            case "promofilter":
                if (jsonResponse.contains(noDataMessage)) {
                    // Unlike the "promo" branch, this dialog is prepared even while the activity
                    // is finishing. Showing it is still skipped in that case.
                    if (getApplicationContext() != null) {
                        alertBuilder.setTitle("Info");
                        alertBuilder.setMessage("No more data available");
                        alertBuilder.setCancelable(false);
                        // Removes any Cancel button left by onFailure on the shared builder.
                        alertBuilder.setNegativeButton(null, null);
                        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                pageIndex ++;
                                filteredPromosAvailable = false;
                                updateResultVisibility(pageIndex);
                            }
                        });
                    }else{
                        return;
                    }
                    alertDialog = alertBuilder.create();
                    if (!isFinishing()){
                        alertDialog.show();
                    }
                    return;
                } else {
                    try {
                        response = new JSONObject(jsonResponse);
                        resultArray = response.getJSONArray("result");
                        // Seven requested columns mean that a reply of 3 rows gives a 3 by 7
                        // table, and each row becomes one Promotion2.
                        resultTable = new String[resultArray.length()][columns.length];
                        JSONObject jsonObject;
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < columns.length; j++) {
                                resultTable[i][j] = jsonObject.getString(columns[j]);
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }
                    if (resultArray != null) {
                        List<String> promo_id = new ArrayList<>();
                        List<String> promo_header = new ArrayList<>();
                        List<String> promo_desc = new ArrayList<>();
                        List<String> promo_image = new ArrayList<>();
                        List<String> start_date = new ArrayList<>();
                        List<String> end_date = new ArrayList<>();
                        List<String> promo_pdf = new ArrayList<>();

                        // Column positions follow responseKeys in the fetch methods: 0 id, 1
                        // header, 2 description, 3 image, 4 start date, 5 end date, 6 pdf.
                        // Reordering those keys changes which field lands where.
                        for (int j = 0; j < resultArray.length(); j++) {
                            Collections.addAll(promo_id,resultTable[j][0]);
                            Collections.addAll(promo_header,resultTable[j][1]);
                            Collections.addAll(promo_desc,resultTable[j][2]);
                            Collections.addAll(promo_image,resultTable[j][3]);
                            Collections.addAll(start_date,resultTable[j][4]);
                            Collections.addAll(end_date,resultTable[j][5]);
                            Collections.addAll(promo_pdf,resultTable[j][6]);
                        }
                        promoIds = promo_id.toArray(new String[promo_id.size()]);
                        promoHeaders = promo_header.toArray(new String[promo_header.size()]);
                        promoDescriptions = promo_desc.toArray(new String[promo_desc.size()]);
                        promoImages = promo_image.toArray(new String[promo_image.size()]);
                        startDates = start_date.toArray(new String[start_date.size()]);
                        endDates = end_date.toArray(new String[end_date.size()]);
                        pdfs = promo_pdf.toArray(new String[promo_pdf.size()]);
                        for (int i = 0; i < promoIds.length; i++) {
                            // The seven-argument constructor takes the image first, which is not
                            // the column order.
                            promotions.add(new Promotion2(promoImages[i], promoIds[i], promoHeaders[i], promoDescriptions[i],startDates[i],endDates[i],pdfs[i]));
                        }
                        if (getApplicationContext() != null && !isFinishing()) {
                            promotionAdapter = new PromotionsAdapter2(this, promotions, null);
                            promotionsList.setAdapter(promotionAdapter);
                        }
                        // Both outcomes count the reply, so updateResultVisibility passes its
                        // pageIndex check. A failed parse leaves the list empty and shows the
                        // no-data panel.
                        pageIndex ++;
                        filteredPromosAvailable = true;
                    } else {
                        pageIndex ++;
                        filteredPromosAvailable = false;
                    }
                }

                updateResultVisibility(pageIndex);
                break;
            // Country reply. Unlike the promotion branches, a no-data marker or a failed parse
            // shows no dialog and leaves the country list as it was cleared, but the reply is
            // still counted.
            case "country":
                if (!jsonResponse.contains(noDataMessage)) {
                    try {
                        response = new JSONObject(jsonResponse);
                        resultArray = response.getJSONArray("result");
                        resultTable = new String[resultArray.length()][columns.length];
                        JSONObject jsonObject;
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < columns.length; j++) {
                                resultTable[i][j] = jsonObject.getString(columns[j]);
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    if (resultArray != null) {
                        List<String> country_key = new ArrayList<>();
                        List<String> country_label = new ArrayList<>();
                        List<String> country_value = new ArrayList<>();

                        // The placeholder row goes in first at index 0, which the spinner listener
                        // and Apply treat as no choice.
                        Collections.addAll(country_key,"default");
                        Collections.addAll(country_label,"Choose a country");
                        Collections.addAll(country_value,"default");

                        // Country rows use ID, MasterTitle and MasterDescription as key, label and
                        // value. The key is sent to request cities, and the value is saved as the
                        // chosen country.
                        for (int j = 0; j < resultArray.length(); j++) {
                            Collections.addAll(country_key,resultTable[j][0]);
                            Collections.addAll(country_label,resultTable[j][1]);
                            Collections.addAll(country_value,resultTable[j][2]);
                        }
                        countryKeys = country_key.toArray(new String[country_key.size()]);
                        countryLabels = country_label.toArray(new String[country_label.size()]);
                        countryValues = country_value.toArray(new String[country_value.size()]);

                        for (int i = 0; i < countryKeys.length; i++) {
                            countries.add(new CountryItem(countryKeys[i], countryLabels[i],countryValues[i]));
                        }

                        // Replacing the adapter resets the spinner to position 0, the placeholder.
                        if (getApplicationContext() != null && !isFinishing()) {
                            countryAdapter = new SpinnerTextListAdapter(this, countries);
                            countrySpinner.setAdapter(countryAdapter);
                        }
                        // With exactly one country, the labels hold the placeholder plus that
                        // country, so the country at position 1 is selected. For example, a
                        // one-row reply gives length 2, and the selection change reaches the
                        // country listener, which requests that country's cities.
                        if(countryLabels.length == 2){
                            countrySpinner.setSelection(1);
                        }
                    }
                }
                // The counter is shared with the promotion replies, so country, city and store
                // replies also raise it.
                pageIndex ++;
                break;
            // City reply. It is parsed like the country reply, but against four columns with Image
            // first.
            case "emirate":
                if (!jsonResponse.contains(noDataMessage)) {
                    try {
                        response = new JSONObject(jsonResponse);
                        resultArray = response.getJSONArray("result");
                        resultTable = new String[resultArray.length()][columns.length];
                        JSONObject jsonObject;
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < columns.length; j++) {
                                resultTable[i][j] = jsonObject.getString(columns[j]);
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    if (resultArray != null) {
                        List<String> emirate_key = new ArrayList<>();
                        List<String> emirate_label = new ArrayList<>();
                        List<String> emirate_value = new ArrayList<>();

                        Collections.addAll(emirate_key,"default");
                        Collections.addAll(emirate_label,"Choose a city");
                        Collections.addAll(emirate_value,"default");

                        // Column 0 (Image) is skipped. ID, MasterTitle and MasterDescription
                        // become key, label and value. The key later requests stores, and the
                        // value is saved as the chosen city.
                        for (int j = 0; j < resultArray.length(); j++) {
                            Collections.addAll(emirate_key,resultTable[j][1]);
                            Collections.addAll(emirate_label,resultTable[j][2]);
                            Collections.addAll(emirate_value,resultTable[j][3]);
                        }
                        emirateKeys = emirate_key.toArray(new String[emirate_key.size()]);
                        emirateLabels = emirate_label.toArray(new String[emirate_label.size()]);
                        emirateValues = emirate_value.toArray(new String[emirate_value.size()]);

                        for (int i = 0; i < emirateKeys.length; i++) {
                            emirates.add(new EmirateItem(emirateKeys[i], emirateLabels[i],emirateValues[i]));
                        }

                        if (getApplicationContext() != null && !isFinishing()) {
                            emirateAdapter = new EmirateSpinnerAdapter(this, emirates);
                            emirateSpinner.setAdapter(emirateAdapter);
                        }
                        // A single city is selected automatically in the same way as a single
                        // country, which then requests its stores.
                        if(emirateLabels.length == 2){
                            emirateSpinner.setSelection(1);
                        }
                    }
                }
                pageIndex ++;
                break;

            // Store reply, parsed the same way as the city reply.
            case "store":
                if (!jsonResponse.contains(noDataMessage)) {
                    try {
                        response = new JSONObject(jsonResponse);
                        resultArray = response.getJSONArray("result");
                        resultTable = new String[resultArray.length()][columns.length];
                        JSONObject jsonObject;
                        for (int i = 0; i < resultArray.length(); i++) {
                            jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < columns.length; j++) {
                                resultTable[i][j] = jsonObject.getString(columns[j]);
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    if (resultArray != null) {
                        List<String> showroom_key = new ArrayList<>();
                        List<String> showroom_label = new ArrayList<>();
                        List<String> showroom_value = new ArrayList<>();

                        // Placeholder store row at index 0, with key "0".
                        Collections.addAll(showroom_key,"0");
                        Collections.addAll(showroom_label,"default");
                        Collections.addAll(showroom_value,"Choose a store");

                        // Store rows take ID, MasterTitle and MasterDescription as key, label and
                        // value. The filter request sends the value, and the store listener saves
                        // the label.
                        for (int j = 0; j < resultArray.length(); j++) {
                            Collections.addAll(showroom_key,resultTable[j][1]);
                            Collections.addAll(showroom_label,resultTable[j][2]);
                            Collections.addAll(showroom_value,resultTable[j][3]);
                        }
                        showroomKeys = showroom_key.toArray(new String[showroom_key.size()]);
                        showroomLabels = showroom_label.toArray(new String[showroom_label.size()]);
                        showroomValues = showroom_value.toArray(new String[showroom_value.size()]);

                        for (int i = 0; i < showroomKeys.length; i++) {
                            showrooms.add(new SpinnerItem2(showroomKeys[i], showroomLabels[i],showroomValues[i]));
                        }

                        if (getApplicationContext() != null && !isFinishing()) {
                            showroomAdapter = new SpinnerAdapter3(this, showrooms);
                            showroomSpinner.setAdapter(showroomAdapter);
                        }
                        // With exactly one store, it is selected at position 1, so
                        // fetchFilteredPromotions sends that store rather than an empty one.
                        if(showroomLabels.length == 2){
                            showroomSpinner.setSelection(1);
                        }
                    }
                }
                pageIndex ++;
                break;

            default:
                break;
        }
    }

    /**
     * Callback from ServerRequest. The extra request and other parameters are ignored, and
     * the tag alone decides how the response is parsed.
     */
    @Override
    public void onResponse(String jsonResponse, String noDataMessage, String[] columns, String tag,String[] requestParams,
                                   String[] otherParams) {
        handleResponse(jsonResponse, noDataMessage, columns, tag);
    }

    /**
     * Shows the failure title as the dialog message, with Ok and Cancel buttons that only close
     * it. No counters change, so a failed promotion request leaves pageIndex at 0 and the progress
     * spinner turning.
     */
    @Override
    public void onFailure(String contentMessage, String title, String[] requestParams, String[] otherParams) {
        if(!isFinishing()){
            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(title);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton(
                    "Ok",
                    (dialog, id) -> {

                    });
            // The builder is shared, so this Cancel button stays on it until a no-data dialog sets
            // the negative button to null.
            alertBuilder.setNegativeButton(
                    "Cancel",
                    (dialog, id) -> {

                    });
            AlertDialog alertDialog = alertBuilder.create();
            if (!isFinishing()){
                alertDialog.show();
            }
        }
    }

    /**
     * Called by the monitor registered in onResume. On a connection, it sends whichever first load
     * has not yet been sent. Losing the connection changes nothing on screen.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            // Each flag is set before its request, so repeated connection reports send each load
            // only once until Clear resets the flag.
            if(!promosRequested){
                promosRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                promotionsParent.setVisibility(View.VISIBLE);
                fetchAllPromotions();
            }
            if(!countriesRequested){
                countriesRequested = true;
                fetchCountries();
            }
        }
    }

    /**
     * Looks up every view and creates the shared lists and the dialog builder. It must run after
     * setContentView and before any fetch or reply, because those use these fields.
     */
    public void bindViews() {
        //Binding views here via id's from layout files.
        promotionsList = findViewById(R.id.RecyclerPromotionsParent);
        promotionLabel = findViewById(R.id.tvPromotionLabel);
        ImageView filterButton = findViewById(R.id.ivFilter);
        filterLabel = findViewById(R.id.tvFilter);
        filterCloseIcon = findViewById(R.id.iv_filterClose);
        filterLayout = findViewById(R.id.rel_expandablelayout);
        // The lists are created only here and are cleared afterwards, so the adapters built in
        // handleResponse wrap these same objects.
        promotions = new ArrayList<>();
        toolbarBack = findViewById(R.id.tvToolbarBack);
        clearFilterLabel = findViewById(R.id.tv_filterClearLabel);
        filterAppBar = findViewById(R.id.appbarLayout2);
        appBar = findViewById(R.id.appbarLayout);
        countrySpinner = (Spinner)findViewById(R.id.sp_filterCountries);
        countries = new ArrayList<>();
        emirateSpinner = (Spinner)findViewById(R.id.sp_filterEmirates);
        emirates = new ArrayList<>();
        showroomSpinner = (Spinner)findViewById(R.id.sp_filterShowrooms);
        showrooms = new ArrayList<>();
        applyButton = findViewById(R.id.btnApply);
        filterPromoLayout = findViewById(R.id.lin_filter_promo);
        clearFilterLabel = findViewById(R.id.tv_filterClearLabel);
        breadcrumbCountry = findViewById(R.id.tv_filterBreadcrumbCountry);
        breadcrumbEmirate = findViewById(R.id.tv_filterBreadcrumbEmirate);
        breadcrumbShowroom = findViewById(R.id.tv_filterBreadcrumbShowroom);
        noInternetImage = findViewById(R.id.ivNoInternet);
        progressBar = findViewById(R.id.promoProgressbar);

        // One builder serves every dialog on this screen. See the note in onFailure.
        alertBuilder = new AlertDialog.Builder(this);
        promotionsParent = findViewById(R.id.rel_PromotionsParent);
        noDataLayout = findViewById(R.id.rel_NoDataMessageLayout);
        noDataTitle = findViewById(R.id.tv_sorryNoDataLabel);
        noDataContent = findViewById(R.id.tv_contentNoDataLabel);
        promotionsLayout = findViewById(R.id.rel_promotionsLayout);
    }

    /**
     * Sets up tracking, the layout, the views and the fonts. It starts the first loads when a
     * network is active, then wires the back, filter, spinner, Apply and Clear controls.
     */
    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Activating Google Analytics here to track user behaviour while this activity is running
        analyticsApplication = (AnalyticsApplication) getApplication();
        tracker = analyticsApplication.getGlobalTracker();
        tracker.setScreenName("Promotions Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_promotions);
        // The monitor must be set up before onResume calls InternetAvailabilityChecker.getInstance().
        InternetAvailabilityChecker.init(this); // one time setup
        bindViews();
        // loadTypeface must run before applyTypeface, which reads the typeface field it sets.
        loadTypeface();
        applyTypeface();

        layoutManager = new LinearLayoutManager(getApplicationContext());
        promotionsList.setLayoutManager(layoutManager);
        promotionsList.setItemAnimator(new DefaultItemAnimator());
        // promotionAdapter is still null here. handleResponse sets a real adapter once promotions
        // arrive.
        promotionsList.setAdapter(promotionAdapter);

        // A null active network means there is no connection. Requests are then held back until
        // onInternetConnectivityChanged reports a connection.
        if(getNetworkInfo() != null){
            promosRequested = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            promotionsParent.setVisibility(View.VISIBLE);
            fetchAllPromotions();
        }else{
            promosRequested = false;
            noInternetImage.setVisibility(View.VISIBLE);
            promotionsParent.setVisibility(View.INVISIBLE);
        }
        // The country list gets its own network check and flag, so the connectivity listener can
        // send it separately if this check finds no network.
        if(getNetworkInfo() != null){
            countriesRequested = true;
            fetchCountries();
        }else{
            countriesRequested = false;
        }

        // The filter row toggles the panel, while the close icon only collapses it.
        filterPromoLayout.setOnClickListener(v -> {
            toggleFilterLayout();
        });

        filterCloseIcon.setOnClickListener(v -> {
            filterLayout.collapse();
        });

        toolbarBack.setOnClickListener(v -> finish());

        //Tablet specific sizes & properties
        Configuration configuration = getResources().getConfiguration();
        // Picks text sizes by smallest screen width: 600 dp and up gives 16, 360 to 599 gives 14,
        // and below 360 gives 11. A 411 dp phone takes the middle branch.
        if (configuration.smallestScreenWidthDp >= 600) {
            applyTextSize(16);
        } else if (configuration.smallestScreenWidthDp >= 360 && configuration.smallestScreenWidthDp < 600) {
            applyTextSize(14);
        }else if(configuration.smallestScreenWidthDp < 360){
            applyTextSize(11);
        }

        //Listeners implemented here
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
                if(emirateAdapter != null){
                    emirates.clear();
                    emirateAdapter.notifyDataSetChanged();
                }
                // Position 0 is the placeholder. It still empties the cities, but it saves nothing
                // and sends no request.
                if (position != 0) {
                    PrefsStore.saveCountry(getApplicationContext(), countries.get(position).getValue());
                }
                if (position != 0) {
                    // Without a network, no request goes out and countrySelected is false, so the
                    // city spinner stays empty until a country is chosen again.
                    if(getNetworkInfo() != null){
                        countrySelected = true;
                        loadEmirateAds(countries.get(position).getKey());
                    }else{
                        countrySelected = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A city change empties the store list first, in the same way that a country change
        // empties the cities.
        emirateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if(showroomAdapter != null){
                    showrooms.clear();
                    showroomAdapter.notifyDataSetChanged();
                }
                if (position != 0) {
                    if(getNetworkInfo() != null){
                        emirateSelected = true;
                        loadStoreAds(emirates.get(position).getKey());
                    }else{
                        emirateSelected = false;
                    }
                }
                // The city is saved by its value whether or not the store request was sent.
                if (position != 0) {
                    PrefsStore.saveEmirate(PromotionActivity.this, emirates.get(position).getValue());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A store pick only saves its label, and no request follows.
        showroomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (position != 0) {
                    PrefsStore.saveShowroom(PromotionActivity.this, showrooms.get(position).getLabel());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A placeholder position saves a fixed word for that level. getLocation later returns that
        // word in the same slot, and the breadcrumb code below compares against it.
        applyButton.setOnClickListener(v -> {
            if(countrySpinner.getSelectedItemPosition()==0){
                PrefsStore.saveCountry(getApplicationContext(), "country");
            }
            if(emirateSpinner.getSelectedItemPosition()==0){
                PrefsStore.saveEmirate(getApplicationContext(), "emirate");
            }
            if(showroomSpinner.getSelectedItemPosition()==0 || showroomSpinner.getSelectedItemPosition()==-1){
                PrefsStore.saveShowroom(getApplicationContext(), "showroom");
            }

            // Country and city must both be past the placeholder and not -1, which means no
            // selection. The store is optional.
            if ((countrySpinner.getSelectedItemPosition() != 0) && (emirateSpinner.getSelectedItemPosition() != 0) &&
                    ((countrySpinner.getSelectedItemPosition() != -1)) && ((emirateSpinner.getSelectedItemPosition() != -1))) {
                filterApplied = true;
                filterAppBar.setVisibility(View.GONE);
                // Flips the panel state, so pressing Apply inside an open panel closes it.
                toggleFilterLayout();
                // Without a network, the filter is marked applied but no request goes out, and the
                // current list stays on screen.
                if(getNetworkInfo() != null){
                    noInternetImage.setVisibility(View.INVISIBLE);
                    fetchFilteredPromotions();
                }else{
                    noInternetImage.setVisibility(View.VISIBLE);
                }

                // Slots 0, 1 and 2 hold the saved country, city and store. Each holds either a
                // chosen name or the word saved above for a placeholder.
                String[] userLocation = PrefsStore.getLocation(getApplicationContext());
                // Breadcrumbs are only updated when a country was saved. Each level is hidden
                // while its slot holds the placeholder word, so with no store chosen the trail
                // reads country > city.
                if(!userLocation[0].equals("country")){
                    if(userLocation[0].equals("country")){
                        breadcrumbCountry.setVisibility(View.GONE);
                    }else{
                        breadcrumbCountry.setVisibility(View.VISIBLE);
                        breadcrumbCountry.setText(userLocation[0]);
                    }

                    if(userLocation[1].equals("emirate")){
                        breadcrumbEmirate.setVisibility(View.GONE);
                    }else{
                        breadcrumbEmirate.setVisibility(View.VISIBLE);
                        breadcrumbEmirate.setText(" > "+userLocation[1]);
                    }

                    if(userLocation[2].equals("showroom")){
                        breadcrumbShowroom.setVisibility(View.GONE);
                    }else{
                        breadcrumbShowroom.setVisibility(View.VISIBLE);
                        breadcrumbShowroom.setText(" > "+userLocation[2]);
                    }
                }
            } else {
                Toast.makeText(PromotionActivity.this, "All field must be selected", Toast.LENGTH_SHORT).show();
            }

        });

        // Returns the screen to its unfiltered state. The breadcrumbs get their default text, the
        // city and store lists are emptied, and countries and all promotions are fetched again
        // when a network is active. Otherwise the flags are set to false, so the connectivity
        // listener sends those loads once a connection returns.
        clearFilterLabel.setOnClickListener(v -> {
            filterApplied = false;
            filterAppBar.setVisibility(View.GONE);
            breadcrumbCountry.setText("Country");
            breadcrumbEmirate.setText(" > Emirate");
            breadcrumbShowroom.setText(" > Showroom");
            if(showroomAdapter != null){
                showrooms.clear();
                showroomAdapter.notifyDataSetChanged();
            }
            if(emirateAdapter != null){
                emirates.clear();
                emirateAdapter.notifyDataSetChanged();
            }

            if(getNetworkInfo() != null){
                countriesRequested = true;
                fetchCountries();
            }else{
                countriesRequested = false;
            }

            if(getNetworkInfo() != null){
                promosRequested = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                promotionsParent.setVisibility(View.VISIBLE);
                fetchAllPromotions();
            }else{
                promosRequested = false;
                noInternetImage.setVisibility(View.VISIBLE);
                promotionsParent.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Pairs with the registration in onResume, so connectivity events reach this screen only while
     * it is resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        connectivityMonitor.removeInternetConnectivityChangeListener(this);
    }

    /**
     * The listener is registered again on each resume, because onPause removes it.
     */
    @Override
    public void onResume() {
        super.onResume();
        connectivityMonitor = InternetAvailabilityChecker.getInstance();
        connectivityMonitor.addInternetConnectivityListener(this);
    }

    /**
     * Resets pageIndex to 0 in every case. It clears the list and notifies only once an adapter
     * exists; before that, the list is left as it is.
     */
    public void clearPromotions() {
        pageIndex=0;
        if (promotionAdapter != null) {
            promotions.clear();
            promotionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as clearPromotions, for the country rows. It also resets the shared pageIndex.
     */
    public void clearCountries() {
        pageIndex=0;
        if (countryAdapter != null) {
            countries.clear();
            countryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern for the city rows, and it also resets pageIndex.
     */
    public void clearEmirates() {
        pageIndex=0;
        if (emirateAdapter != null) {
            emirates.clear();
            emirateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern for the store rows, and it also resets pageIndex.
     */
    public void clearShowrooms() {
        pageIndex = 0;
        if (showroomAdapter != null) {
            showrooms.clear();
            showroomAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies the font from loadTypeface to the labels, breadcrumbs, button and no-data texts. The
     * spinner rows are left to their adapters.
     */
    public void applyTypeface() {
        promotionLabel.setTypeface(typeface);
        filterLabel.setTypeface(typeface);
        toolbarBack.setTypeface(typeface);
        clearFilterLabel.setTypeface(typeface);
        breadcrumbCountry.setTypeface(typeface);
        breadcrumbEmirate.setTypeface(typeface);
        breadcrumbShowroom.setTypeface(typeface);
        applyButton.setTypeface(typeface);
        noDataTitle.setTypeface(typeface);
        noDataContent.setTypeface(typeface);
    }

    /**
     * Loads the regular and bold fonts from assets and keeps the regular one in the field that
     * applyTypeface uses.
     */
    public void loadTypeface() {
        Typeface regular = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface bold = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        typeface = regular;
    }

    /**
     * Returns the active network's info, or null when there is none. Every network check on this
     * screen treats null as offline.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) Objects.requireNonNull(getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE));
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Expands the filter panel when it is collapsed and collapses it when it is expanded. The
     * filter row and Apply both call it.
     */
    public void toggleFilterLayout() {
        if (filterLayout.isExpanded()) {
            filterLayout.collapse();
        } else {
            filterLayout.expand();
        }
    }
}
