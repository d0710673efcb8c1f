/*
 * Shows store locations in a list that can be filtered by country and city spinners, fetching each
 * list from a web service. A country pick requests that country's cities and reloads locations,
 * and a city pick reloads locations filtered by both spinners. Each reply arrives through
 * onResponse and goes to handleResponse, which switches on the request tag, parses the JSON
 * "result" array into the shared responseRows table and fills the matching list and adapter. Three
 * flags record which requests have been made, so onInternetConnectivityChanged repeats only the
 * missing ones after a reconnect. pageCount and hasLocations decide what updateListVisibility
 * shows.
 */
package com.velreria.marhabarewards;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocateUsActivity extends AppCompatActivity implements ServerRequest.ResponseListener, InternetConnectivityListener {
    private TextView labelView, searchLabel, backLabel;
    private Typeface ralewayTypeface, boldTypeface;
    private CustomSpinner countrySpinner;
    private Spinner citySpinner;
    private LocationsAdapter locationsAdapter;
    private SpinnerTextAdapter cityAdapter;
    private RecyclerView locationsRecycler;
    private List<StoreLocation> locations;
    private List<EmirateItem> cities;
    /**
     * Holds the parsed "result" array of the most recent reply of any request type; it is null
     * before the first reply and after a parse failure.
     */
    private JSONArray responseArray = null;
    /**
     * One row per result entry, with columns in the order of the responseKeys passed to the
     * request, and JSON "null" strings replaced by "".
     */
    private String[][] responseRows;
    /**
     * Counts replies handled since the last location reload; loadLocations and resetLocations set
     * it to 0, and updateListVisibility treats 0 as still loading.
     */
    private int pageCount = 0;
    /**
     * Set just before loadHomeCountries is called, so the countries list, which is appended to and
     * never cleared, is filled at most once.
     */
    private boolean homeCountryRequested = false;
    private AlertDialog.Builder dialogBuilder;
    private CircularProgressBar progressBar;
    private ImageView noInternetView;
    private InternetAvailabilityChecker networkMonitor;
    /**
     * countryFilterSelected and cityFilterSelected are set when an unfiltered or filtered location
     * load has been sent, and cleared when a spinner pick happened offline. hasLocations says
     * whether the last location reply produced rows.
     */
    private boolean cityFilterSelected = false, countryFilterSelected = false, hasLocations = false;
    private List<CountryItem> countries;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports a screen view to the app-wide analytics tracker before the layout is inflated.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        Tracker mTracker = application.getGlobalTracker();
        mTracker.setScreenName("Locate Us Page");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_locate_us);
        // Runs before onResume, which fetches the checker instance and registers this activity for
        // connectivity changes.
        InternetAvailabilityChecker.init(this);
        initViews();
        // Typefaces are loaded before they are applied; applied first, they would still be null
        // and the labels would keep the default font.
        loadTypefaces();
        applyTypefaces();

        // The layout manager uses one span, but the decoration below is built with two, so it lays
        // out offsets as if items alternated between two columns.
        final GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        locationsRecycler.addItemDecoration(new GridSpacingDecoration(2, dpToPx(2), true));
        locationsRecycler.setLayoutManager(layoutManager);
        locationsRecycler.setItemAnimator(new DefaultItemAnimator());
        // locationsAdapter is still null here; a real adapter is attached when the first
        // userLocations reply is parsed.
        locationsRecycler.setAdapter(locationsAdapter);
        backLabel.setOnClickListener(view -> finish());
        // pageCount is 0 at this point, so the list starts INVISIBLE until a location reply
        // arrives.
        updateListVisibility(pageCount);
        // Without an active network nothing is requested here; onInternetConnectivityChanged sends
        // the country request later because the flag stays false.
        if (getNetworkInfo() != null) {
            homeCountryRequested = true;
            loadHomeCountries();
        } else {
            homeCountryRequested = false;
        }
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Any country change empties the city list first, so a city from the previous
                // country cannot stay selected while the new country's cities load.
                if (cityAdapter != null) {
                    cities.clear();
                    cityAdapter.notifyDataSetChanged();
                }
                // Position 0 is the "Choose a country" placeholder that handleResponse puts first,
                // so it has no key to ask cities for.
                if (i != 0) {
                    if (getNetworkInfo() != null) {
                        loadHomeEmirates(countries.get(i).getKey());
                    }
                }

                if (getNetworkInfo() != null) {
                    countryFilterSelected = true;
                    noInternetView.setVisibility(View.INVISIBLE);
                    // This load is sent as "initial", so it carries empty country and emirate
                    // values whichever country was picked; only a city pick sends a filtered
                    // request.
                    loadLocations("initial");
                } else {
                    noInternetView.setVisibility(View.VISIBLE);
                    countryFilterSelected = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the "Choose a city" placeholder, so only a real city triggers the
                // filtered load.
                if (i != 0) {
                    if (getNetworkInfo() != null) {
                        cityFilterSelected = true;
                        noInternetView.setVisibility(View.INVISIBLE);
                        loadLocations("filtered");
                    } else {
                        // Clearing the flag lets onInternetConnectivityChanged repeat the filtered
                        // load once the network returns.
                        noInternetView.setVisibility(View.VISIBLE);
                        cityFilterSelected = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with onResume, so connectivity callbacks arrive only while the activity is in the
        // foreground; networkMonitor is always set here because onResume runs before onPause.
        networkMonitor.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkMonitor = InternetAvailabilityChecker.getInstance();
        networkMonitor.addInternetConnectivityListener(this);
    }

    @Override
    public void onResponse(String response, String noDataKey, String[] responseKeys, String requestType, String[] requestKeys, String[] requestedValues) {
        // requestType is the tag each load method gave its ServerRequest, and it selects the
        // parsing branch in handleResponse.
        handleResponse(response, noDataKey, responseKeys, requestType);
    }

    @Override
    public void onFailure(String url, String errorMessage, String[] requestKeys, String[] requestValues) {
        // Reuses the shared dialogBuilder, so the title, message and buttons set here replace
        // those of any earlier dialog.
        dialogBuilder.setTitle("Oops!");
        dialogBuilder.setMessage(errorMessage);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Ok", (dialog, id) -> { // User clicked OK button

        });

        dialogBuilder.setNegativeButton("Cancel", (dialog, id) -> { // User cancelled the dialog
        });

        Dialog confirmDialog = dialogBuilder.create();

        // The dialog is only shown while the activity is not finishing.
        if (!isFinishing()) {
            confirmDialog.show();
        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Disconnect events change nothing; all three steps below run only when the connection
        // comes back.
        if (isConnected) {
            if (!cityFilterSelected) {
                // Without an adapter a spinner reports -1, so both checks together require that
                // each spinner has a real, non-placeholder selection before the filtered load is
                // repeated.
                if (citySpinner.getSelectedItemPosition() != -1 && countrySpinner.getSelectedItemPosition() != -1) {
                    if (citySpinner.getSelectedItemPosition() != 0 && countrySpinner.getSelectedItemPosition() != 0) {
                        // The filtered load covers the country as well, so the initial load below
                        // does not follow it and wipe the city filter.
                        cityFilterSelected = true;
                        countryFilterSelected = true;
                        noInternetView.setVisibility(View.INVISIBLE);
                        loadLocations("filtered");
                    }
                }
            }
            // For an activity started offline, this is where the country list is first requested.
            if (!homeCountryRequested) {
                homeCountryRequested = true;
                loadHomeCountries();
            }
            // Example: started offline with empty spinners, a reconnect skips the city block
            // because both positions are -1, requests countries, then sends one unfiltered
            // location load.
            if (!countryFilterSelected) {
                countryFilterSelected = true;
                noInternetView.setVisibility(View.INVISIBLE);
                loadLocations("initial");
            }
        }
    }

    /**
     * Spreads a fixed spacing among the items of each row so every column ends up with the same
     * total horizontal offset.
     */
    public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        GridSpacingDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // Adapter position, so the column is derived from the item's index rather than from
            // its place on screen.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, worked example for spacing 4 and spanCount 2: column 0 gets left 4
                // and right 2, column 1 gets left 2 and right 4, so the outer edges get full
                // spacing and the gap between columns adds up to 4.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets a top offset; every item gets a bottom one, so rows are
                // separated by a single spacing.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, the same example gives column 0 left 0 and right 2, and column 1
                // left 2 and right 0, so only the gap between columns is spaced.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Every row except the first gets the spacing above it in place of a bottom
                // offset.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }

    private void loadHomeCountries() {
        // The reply is handled by the "homeCountry" case; its three response columns fill each
        // CountryItem in that order.
        String[] requestKeys = {"mode", "type", "datakey"};
        String[] requestValues = {"7", "", getResources().getString(R.string.datakey)};
        String[] responseKeys = new String[]{"ID", "MasterTitle", "MasterDescription"};
        String webServiceMethod = "p_user_homeads.php";
        String url = getResources().getString(R.string.url) + webServiceMethod;
        new ServerRequest(this, url, requestKeys, requestValues, "NoData", responseKeys, "homeCountry", null, this);
    }

    /**
     * Called with the key of the picked country; the reply goes to the "homeEmirates" case, which
     * uses columns 1 to 3 for each EmirateItem and leaves column 0 aside.
     */
    private void loadHomeEmirates(String id) {
        String[] requestKeys = {"mode", "type", "datakey"};
        String[] requestValues = {"8", id, getResources().getString(R.string.datakey)};
        String[] responseKeys = new String[]{"Image", "ID", "MasterTitle", "MasterDescription"};
        String webServiceMethod = "p_user_homeads.php";
        String url = getResources().getString(R.string.url) + webServiceMethod;
        new ServerRequest(this, url, requestKeys, requestValues, "NoData", responseKeys, "homeEmirates", null, this);
    }

    private void loadLocations(String type) {
        // Clears the current rows and restarts the counter before sending, so updateListVisibility
        // sees 0 until this reply is handled.
        pageCount = 0;
        progressBar.setIndeterminate(true);
        resetLocations();
        String country = "";
        String emirate = "";
        // Anything other than "initial" reads both spinners. Their positions index the countries
        // and cities lists directly, which works because each list holds its placeholder at index
        // 0, the same order the spinner adapters were built from.
        if (!type.equals("initial")) {
            country = countries.get(countrySpinner.getSelectedItemPosition()).getKey();
            emirate = cities.get(citySpinner.getSelectedItemPosition()).getKey();
        }
        String[] requestKeys = {"country", "emirates", "datakey"};
        String[] requestValues = {country, emirate, getResources().getString(R.string.datakey)};
        // handleResponse reads these seven columns by position (0 name through 6 country), so
        // reordering them here changes which StoreLocation field each value lands in.
        String[] responseKeys = new String[]{"title", "phone", "StoreAddress", "geo", "mail", "emirate", "country"};
        String webServiceMethod = "p_user_locations.php";
        String url = getResources().getString(R.string.url) + webServiceMethod;
        new ServerRequest(this, url, requestKeys, requestValues, "NoData", responseKeys, "userLocations", null, this);
    }

    public void handleResponse(String response, String noDataKey, String[] columnNames, String requestType) {
        switch (requestType) {
            case "homeCountry":
                // A reply counts as empty when its text contains the noDataKey marker anywhere,
                // and it is checked before any JSON parsing.
                if (response.contains(noDataKey)) {
                    pageCount++;
                    progressBar.setIndeterminate(false);
                    // Bails out before building the dialog if no application context is available.
                    if (getApplicationContext() == null) return;
                    dialogBuilder.setTitle("Info");
                    dialogBuilder.setMessage("No more data available");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, id) -> { // User clicked OK button

                    });
                    Dialog confirmDialog = dialogBuilder.create();
                    if (isFinishing()) {
                        return;
                    }
                    confirmDialog.show();
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        responseArray = jsonResponse.getJSONArray("result");
                        // Rows are sized from the result array and columns from the requested
                        // keys; getString throws if an entry lacks a key, which lands in the catch
                        // and discards the whole reply.
                        responseRows = new String[responseArray.length()][columnNames.length];
                        for (int j = 0; j < responseArray.length(); j++) {
                            JSONObject jsonObject = responseArray.getJSONObject(j);
                            for (int k = 0; k < columnNames.length; k++) {
                                responseRows[j][k] = jsonObject.getString(columnNames[k]);
                                // Turns the literal text "null" into an empty string so the UI
                                // shows blanks instead of the word.
                                if (responseRows[j][k].equals("null")) {
                                    responseRows[j][k] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseArray = null;
                    }

                    // responseArray is a field shared by all three request types. A failed parse
                    // sets it back to null, so no rows from an earlier response are used.
                    if (responseArray == null) {
                        // A failed parse still counts as a handled reply, then stops the progress
                        // spinner below.
                        pageCount++;
                    } else {
                        List<String> countryIdCollection = new ArrayList<>();
                        List<String> countryNameCollection = new ArrayList<>();
                        List<String> countryFlagCollection = new ArrayList<>();
                        // The placeholder entry goes first, so index 0 of the spinner never maps
                        // to a real country key.
                        Collections.addAll(countryIdCollection, "default");
                        Collections.addAll(countryNameCollection, "Choose a country");
                        Collections.addAll(countryFlagCollection, "default");
                        for (int i = 0; i < responseArray.length(); i++) {
                            Collections.addAll(countryIdCollection, responseRows[i][0]);
                            Collections.addAll(countryNameCollection, responseRows[i][1]);
                            Collections.addAll(countryFlagCollection, responseRows[i][2]);
                        }
                        String[] countryIdArray = countryIdCollection.toArray(new String[0]);
                        String[] countryNameArray = countryNameCollection.toArray(new String[0]);
                        String[] countryFlagArray = countryFlagCollection.toArray(new String[0]);
                        for (int i = 0; i < countryIdArray.length; i++) {
                            countries.add(new CountryItem(countryIdArray[i], countryNameArray[i], countryFlagArray[i]));
                        }

                        if (!isFinishing() && getApplicationContext() != null) {
                            final CountrySpinnerAdapter countryAdapter = new CountrySpinnerAdapter(this, countries);
                            countrySpinner.setAdapter(countryAdapter);
                        }

                        // Length 2 means the placeholder plus exactly one country, which is picked
                        // automatically so the user does not need to open the spinner.
                        if (countryNameArray.length == 2) {
                            countrySpinner.setSelection(1);
                        }
                        pageCount++;
                        // Returns before the progress bar is touched, so a successful country load
                        // leaves it as the location request set it.
                        return;
                    }
                    progressBar.setIndeterminate(false);
                }
                break;
            case "homeEmirates":
                // A "homeEmirates" reply carrying the no-data marker is skipped without a dialog,
                // leaving the city list empty after the country listener cleared it.
                if (!response.contains(noDataKey)) {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        responseArray = jsonResponse.getJSONArray("result");
                        responseRows = new String[responseArray.length()][columnNames.length];
                        for (int j = 0; j < responseArray.length(); j++) {
                            JSONObject jsonObject = responseArray.getJSONObject(j);
                            for (int k = 0; k < columnNames.length; k++) {
                                responseRows[j][k] = jsonObject.getString(columnNames[k]);
                                if (responseRows[j][k].equals("null")) {
                                    responseRows[j][k] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseArray = null;
                    }

                    if (responseArray != null) {
                        List<String> citiesCollection = new ArrayList<>();
                        List<String> citiesNameCollection = new ArrayList<>();
                        List<String> citiesEmirateCollection = new ArrayList<>();
                        // As with countries, the placeholder at index 0 keeps spinner positions
                        // aligned with this list for loadLocations.
                        Collections.addAll(citiesCollection, "default");
                        Collections.addAll(citiesNameCollection, "Choose a city");
                        Collections.addAll(citiesEmirateCollection, "default");
                        for (int i = 0; i < responseArray.length(); i++) {
                            Collections.addAll(citiesCollection, responseRows[i][1]);
                            Collections.addAll(citiesNameCollection, responseRows[i][2]);
                            Collections.addAll(citiesEmirateCollection, responseRows[i][3]);
                        }
                        String[] citiesIdArray = citiesCollection.toArray(new String[0]);
                        String[] cityNameArray = citiesNameCollection.toArray(new String[0]);
                        String[] citiesEmirateArray = citiesEmirateCollection.toArray(new String[0]);
                        for (int i = 0; i < citiesIdArray.length; i++) {
                            cities.add(new EmirateItem(citiesIdArray[i], cityNameArray[i], citiesEmirateArray[i]));
                        }
                        if (!isFinishing() && getApplicationContext() != null) {
                            // A new adapter is kept in cityAdapter so the country listener can
                            // notify it after clearing cities on the next country change.
                            cityAdapter = new SpinnerTextAdapter(this, cities);
                            citySpinner.setAdapter(cityAdapter);
                        }

                        // A single city (placeholder plus one entry) is selected at once, which
                        // sends the filtered location load through the city listener.
                        if (cityNameArray.length == 2) {
                            citySpinner.setSelection(1);
                        }
                    }
                }
                pageCount++;
                // Returns in every case, so the city reply never changes the progress bar.
                return;
            case "userLocations":
                if (response.contains(noDataKey)) {
                    pageCount++;
                    // An empty location reply hides the list (GONE) rather than showing an empty
                    // one, and tells the user with a dialog.
                    hasLocations = false;
                    updateListVisibility(pageCount);
                    progressBar.setIndeterminate(false);
                    if (getApplicationContext() == null) return;
                    dialogBuilder.setTitle("Info");
                    dialogBuilder.setMessage("No more data available");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, id) -> { // User clicked OK button

                    });
                    Dialog confirmDialog = dialogBuilder.create();
                    if (isFinishing()) {
                        return;
                    }
                    confirmDialog.show();
                } else {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        responseArray = jsonResponse.getJSONArray("result");
                        responseRows = new String[responseArray.length()][columnNames.length];
                        for (int j = 0; j < responseArray.length(); j++) {
                            JSONObject jsonObject = responseArray.getJSONObject(j);
                            for (int k = 0; k < columnNames.length; k++) {
                                responseRows[j][k] = jsonObject.getString(columnNames[k]);
                                if (responseRows[j][k].equals("null")) {
                                    responseRows[j][k] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        responseArray = null;
                    }

                    if (responseArray != null) {
                        List<String> nameCollection = new ArrayList<>();
                        List<String> contactCollection = new ArrayList<>();
                        List<String> addressCollection = new ArrayList<>();
                        List<String> mapCollection = new ArrayList<>();
                        List<String> mailCollection = new ArrayList<>();
                        List<String> emirateCollection = new ArrayList<>();
                        List<String> countryCollection = new ArrayList<>();
                        for (int i = 0; i < responseArray.length(); i++) {
                            Collections.addAll(nameCollection, responseRows[i][0]);
                            Collections.addAll(contactCollection, responseRows[i][1]);
                            Collections.addAll(addressCollection, responseRows[i][2]);
                            Collections.addAll(mapCollection, responseRows[i][3]);
                            Collections.addAll(mailCollection, responseRows[i][4]);
                            Collections.addAll(emirateCollection, responseRows[i][5]);
                            Collections.addAll(countryCollection, responseRows[i][6]);
                        }
                        String[] nameArray = nameCollection.toArray(new String[0]);
                        String[] contactArray = contactCollection.toArray(new String[0]);
                        String[] addressArray = addressCollection.toArray(new String[0]);
                        String[] mapArray = mapCollection.toArray(new String[0]);
                        String[] mailArray = mailCollection.toArray(new String[0]);
                        String[] emirateArray = emirateCollection.toArray(new String[0]);
                        String[] countryArray = countryCollection.toArray(new String[0]);

                        // The old rows are dropped here because the list is refilled in place and
                        // would otherwise be appended to.
                        if (locationsAdapter != null) {
                            locations.clear();
                            locationsAdapter.notifyDataSetChanged();
                        }

                        // All seven arrays come from the same rows, so they share one length and
                        // the index i lines up a name with its phone, address and other fields.
                        for (int i = 0; i < nameArray.length; i++) {
                            locations.add(new StoreLocation(nameArray[i], contactArray[i], addressArray[i], mapArray[i], mailArray[i], emirateArray[i], countryArray[i]));
                        }

                        if (!isFinishing() && getApplicationContext() != null) {
                            // A new adapter is attached on each reply even though it wraps the
                            // same locations list.
                            locationsAdapter = new LocationsAdapter(this, locations, "locate");
                            locationsRecycler.setAdapter(locationsAdapter);
                        }
                        pageCount++;
                        hasLocations = true;
                        updateListVisibility(pageCount);
                    } else {
                        pageCount++;
                        hasLocations = false;
                        updateListVisibility(pageCount);
                    }

                }
                break;
            default:
                return;
        }
        // Reached by the "homeCountry" and "userLocations" cases that break instead of returning.
        progressBar.setIndeterminate(false);
    }

    /**
     * Same reset as at the start of loadLocations; the list is cleared only once an adapter exists
     * to be notified.
     */
    public void resetLocations() {
        pageCount = 0;
        if (locationsAdapter != null) {
            locations.clear();
            locationsAdapter.notifyDataSetChanged();
        }
    }

    private int dpToPx(int dp) {
        Resources r = getResources();
        // Example: 2 dp at a density of 1.5 gives 3.0 and rounds to 3 px; at 2.0 it gives 4 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    private void updateListVisibility(int itemsCount) {

        // Below 1, nothing has been handled yet, so the list stays INVISIBLE and keeps its layout
        // space. From 1 on, hasLocations chooses between showing it and removing it (GONE), and
        // the spinner stops.
        if (itemsCount >= 1) {
           if (hasLocations){
               locationsRecycler.setVisibility(View.VISIBLE);
           }else{
               locationsRecycler.setVisibility(View.GONE);
           }
            progressBar.setIndeterminate(false);
        } else {
            locationsRecycler.setVisibility(View.INVISIBLE);
        }
    }


    public void initViews() {
        labelView = findViewById(R.id.tvLocateUsLabel);
        searchLabel = findViewById(R.id.tvSearch);
        countrySpinner = findViewById(R.id.spCountry);
        citySpinner = findViewById(R.id.spCity);
        locationsRecycler = findViewById(R.id.Recyclerview_LocateUs);
        // The three lists are created here, before any request is sent, so every reply handler and
        // spinner listener can rely on them being non-null.
        locations = new ArrayList<>();
        countries = new ArrayList<>();
        cities = new ArrayList<>();

        backLabel = findViewById(R.id.tvToolbarBack);
        // One builder is shared by every dialog this activity shows; each use overwrites the
        // settings it needs.
        dialogBuilder = new AlertDialog.Builder(this);
        progressBar = findViewById(R.id.locateProgressbar);
        noInternetView = findViewById(R.id.ivLocateNoInternet);
        RelativeLayout relativeLayout = findViewById(R.id.relativeLayout);
    }

    public void applyTypefaces() {
        labelView.setTypeface(ralewayTypeface);
        searchLabel.setTypeface(boldTypeface);
        backLabel.setTypeface(ralewayTypeface);
    }

    public void loadTypefaces() {
        // Both fonts are read from the app's assets; a missing file makes createFromAsset throw
        // and onCreate fail.
        ralewayTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
    }

    /**
     * Used as the online check throughout: null means no connectivity service or no active
     * network, and any non-null result counts as connected.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo();
        }
        return null;
    }

}
