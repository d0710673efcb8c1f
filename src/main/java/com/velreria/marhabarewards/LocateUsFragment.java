/*
 * Shows store locations for the Locate Us screen, fed by three server requests: a country list, a
 * city list for the chosen country, and the location rows. onCreateView asks for countries when a
 * network is active. A country or city choice in the spinners then requests cities or reloads
 * locations. onInternetConnectivityChanged sends again whatever an offline check skipped. Every
 * reply ends in parseResponse, which turns the "result" array into rows, fills the shared
 * countries, cities and stores lists and attaches new adapters, while pageNumber and hasMoreData
 * decide through updateListState whether the list is invisible, shown or gone.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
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

/**
 * Lists store locations, filtered by a country spinner and a city spinner; every server reply
 * comes back through parseResponse, keyed by the request token passed to ServerRequest.
 */
public class LocateUsFragment extends Fragment implements InternetConnectivityListener, ServerRequest.ResponseListener {

    // references
    private InternetAvailabilityChecker connectivityMonitor;
    /**
     * Set in onAttach only when the host is MainActivity; the dialogs read it to check whether the
     * activity is finishing.
     */
    private MainActivity mainActivity;
    private CircularProgressBar progressBar;
    /**
     * One builder serves every dialog here, so the title, message and buttons set by one call stay
     * on it until overwritten; a Cancel button set in onFailure remains on info dialogs built from
     * it later.
     */
    private AlertDialog.Builder dialogBuilder;

    // collections
    private List<StoreLocation> stores;
    /**
     * parseResponse puts a hint entry with key "default" first in each of these lists, so spinner
     * positions index them directly.
     */
    private List<CountryItem> countries;
    private List<EmirateItem> cities;
    /**
     * Rows of the last parsed reply: one row per "result" element and one column per response key,
     * in the order of the responseKeys array sent with the request.
     */
    private String[][] locationRows;
    /**
     * Shared by all three response branches; a parse failure sets it back to null, so no branch
     * rebuilds its list from an earlier reply.
     */
    private JSONArray resultArray = null;
    /**
     * Set to 0 by loadLocations and resetList and raised by one for each reply of any of the three
     * requests; updateListState keeps the list invisible while it is 0.
     */
    private int pageNumber = 0;
    /**
     * True once the country request has been sent; onInternetConnectivityChanged sends it when
     * this is still false.
     */
    private boolean countriesRequested = false;
    /**
     * True once a city-filtered location load has been sent; the connectivity callback sends that
     * load again while this is false and a real city is selected.
     */
    private boolean cityFilterApplied = false;
    /**
     * True once a location load has been sent from the country spinner or the connectivity
     * callback; false means the unfiltered load still has to go out on reconnect.
     */
    private boolean countryFilterApplied = false;
    /**
     * Set by the userLocations branch: true when rows were parsed, false on NoData or a parse
     * failure; updateListState shows or hides the list from it.
     */
    private boolean hasMoreData = false;

    // views
    private LocationsAdapter storeAdapter;
    private CustomSpinner countrySpinner;
    private Spinner citySpinner;
    private SpinnerTextAdapter cityAdapter;
    private RecyclerView recyclerView;
    private ImageView noInternetView;
    private Context context;

    /**
     * Requests the cities of one country with mode "8" and the country key as "type". The
     * "homeEmirates" branch of parseResponse reads columns 1 to 3 (ID, MasterTitle,
     * MasterDescription), so the order of responseKeys must stay as written.
     */
    private void loadEmirates(String countryCode) {
        String[] requestKeys = new String[]{  //the actual keys sent to server
                "mode", "type", "datakey"
        };
        String[] requestVales = new String[]{ //the values that will be set to the above keys
                "8", countryCode, getResources().getString(R.string.datakey)
        };
        String[] responseKeys = new String[]{  //keys that are expected back from the server
                "Image", "ID", "MasterTitle", "MasterDescription"
        };

        String HomePath = getResources().getString(R.string.url) + "p_user_homeads.php";
        // The token "homeEmirates" must match a case in parseResponse, because onResponse hands it
        // back as the source.
        new ServerRequest(context, HomePath, requestKeys, requestVales, "NoData", responseKeys, "homeEmirates",null, this);
    }

    /**
     * Starts a fresh location load: it empties the list, puts the progress bar into indeterminate
     * mode and requests locations; the reply goes to the "userLocations" branch.
     */
    private void loadLocations(String triggerSource) {
        pageNumber = 0;
        progressBar.setIndeterminate(true);
        resetList();
        String countryCode, emirateCode;
        // "initial" sends empty country and emirate codes. Any other value reads the keys at both
        // spinners' selected positions, so both spinners need an adapter and a selection that lies
        // inside the countries and cities lists.
        if (triggerSource.equals("initial")) {
            countryCode = "";
            emirateCode = "";
        } else {
            countryCode = countries.get(countrySpinner.getSelectedItemPosition()).getKey();
            emirateCode = cities.get(citySpinner.getSelectedItemPosition()).getKey();
        }

        String[] requestKeys = new String[]{  //the actual keys sent to server
                "country", "emirates", "datakey"
        };
        String[] requestVales = new String[]{ //the values that will be set to the above keys
                countryCode, emirateCode, getResources().getString(R.string.datakey)
        };
        // parseResponse passes these seven columns by position to the StoreLocation constructor,
        // whose parameter order matches this list; reordering one needs the other changed as well.
        String[] responseKeys = new String[]{  //keys that are expected back from the server
                "title", "phone", "StoreAddress", "geo", "mail", "emirate", "country"
        };
        String Locations = getResources().getString(R.string.url) + "p_user_locations.php";
        new ServerRequest(context, Locations, requestKeys, requestVales, "NoData", responseKeys, "userLocations",null, this);
    }

    /**
     * Converts density-independent pixels to whole pixels using the display density and rounding:
     * 2 dp gives 3 px at density 1.5 and 4 px at density 2.
     */
    private int dpToPx(int dp) {
        Resources r = getResources();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()));
    }

    /**
     * The parameter shadows the field of the same name. At 0 the list is invisible but keeps its
     * space. From 1 on the progress bar stops spinning, and the list is shown when hasMoreData is
     * true and removed from layout when it is false.
     */
    private void updateListState(int pageNumber){
        if (pageNumber>=1){
            if (hasMoreData){
                recyclerView.setVisibility(View.VISIBLE);
            } else {
                recyclerView.setVisibility(View.GONE);
            }
            progressBar.setIndeterminate(false);
        } else {
            recyclerView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Clears stores only once an adapter exists; the first location reply creates that adapter.
     */
    private void resetList(){
        pageNumber = 0;
        if (storeAdapter != null) {
            stores.clear();
            storeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the country list with mode "7" and an empty type; the "homeCountry" branch reads
     * columns 0 to 2 as key, title and description.
     */
    private void loadCountries() {
        String[] requestKeys = new String[]{  //the actual keys sent to server
                "mode", "type", "datakey"
        };
        String[] requestVales = new String[]{ //the values that will be set to the above keys
                "7", "", getResources().getString(R.string.datakey)
        };
        String[] responseKeys = new String[]{  //keys that are expected back from the server
                "ID", "MasterTitle", "MasterDescription"
        };

        String HomePath = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(context, HomePath, requestKeys, requestVales, "NoData", responseKeys, "homeCountry",null, this);
    }

    /**
     * Unregisters from the connectivity monitor that onResume registers with, so the pair must stay matched.
     */
    @Override
    public void onPause() {
        super.onPause();
        connectivityMonitor.removeInternetConnectivityChangeListener(this);
    }

    /**
     * Fetches the monitor instance that onCreate set up through init, and registers for
     * connectivity changes while the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        connectivityMonitor = InternetAvailabilityChecker.getInstance();
        connectivityMonitor.addInternetConnectivityListener(this);
    }

    /**
     * Inflates the layout, creates the empty stores, countries and cities lists and sends the
     * country request when a network is active. The spinner listeners set here drive later loads:
     * a country choice requests that country's cities and reloads locations, and a city choice
     * reloads locations filtered by both spinners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_locate_us, container, false);
        TextView tvLocateUsLabel = view.findViewById(R.id.tvLocateUsLabel);
        TextView tvSearch = view.findViewById(R.id.tvSearch);
        countrySpinner = view.findViewById(R.id.spCountry);
        citySpinner = view.findViewById(R.id.spCity);
        recyclerView = view.findViewById(R.id.Recyclerview_LocateUs);
        stores = new ArrayList<>();
        countries = new ArrayList<>();
        cities = new ArrayList<>();
        // onAttach runs before onCreateView, so this.context is already set when the builder is
        // made.
        dialogBuilder = new AlertDialog.Builder(this.context);
        noInternetView = view.findViewById(R.id.ivLocateNoInternet);
        progressBar = view.findViewById(R.id.locateProgressbar);

        Typeface Raleway = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface Helvetica = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Bold.ttf");

        tvLocateUsLabel.setTypeface(Raleway);
        tvSearch.setTypeface(Helvetica);

        // The layout has one column per row, while the decoration below computes columns from its
        // own span count of 2, so alternate items get mirrored left and right insets.
        GridLayoutManager layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);

        recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(2), true));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // On a first view creation storeAdapter is still null; the userLocations branch of
        // parseResponse creates it and attaches it.
        recyclerView.setAdapter(storeAdapter);

        // pageNumber is 0 here, so the list stays invisible until a reply arrives.
        updateListState(pageNumber);
        // check network connection
        if (isNetworkAvailable() != null) {
            // Recorded so that onInternetConnectivityChanged can send the country request later if
            // no network was active now.
            countriesRequested = true;
            // grab the countries
            loadCountries();
        } else {
            // set the retry flag to false
            countriesRequested = false;
        }

        // The cities list is cleared before any new request because the homeEmirates branch only
        // appends to it; otherwise a second country's cities would follow the first country's.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // clear the cities collection and notify the city adapter
                if (cityAdapter != null) {
                    cities.clear();
                    cityAdapter.notifyDataSetChanged();
                }
                // check the selection
                if (position != 0) {
                    // check network connection
                    if (isNetworkAvailable() != null) {
                        // Skipped for position 0, the hint entry, so no cities are requested for
                        // it.
                        loadEmirates(countries.get(position).getKey());
                    }
                }
                // A separate network check: when offline, the no-internet image shows and
                // countryFilterApplied stays false, so a reconnect sends this load.
                if (isNetworkAvailable() != null) {
                    countryFilterApplied = true;
                    noInternetView.setVisibility(View.INVISIBLE);
                    // Whatever country is chosen, this load uses "initial" and sends empty codes;
                    // the country and city filters are sent only by the city spinner's "filtered"
                    // load.
                    loadLocations("initial");
                } else {
                    noInternetView.setVisibility(View.VISIBLE);
                    countryFilterApplied = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the hint entry and starts no load.
                if (position != 0) {
                    // check network connection
                    if (isNetworkAvailable() != null) {
                        cityFilterApplied = true;
                        noInternetView.setVisibility(View.INVISIBLE);
                        // "filtered" also reads the country key from countrySpinner, so this
                        // request carries both filters.
                        loadLocations("filtered");
                    } else {
                        noInternetView.setVisibility(View.VISIBLE);
                        cityFilterApplied = false;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // This context is what onCreate, isNetworkAvailable and the dialogs use; it is stored
        // before onCreate and onCreateView run.
        this.context = context;
        if (context instanceof MainActivity){
            mainActivity = (MainActivity) context;
        }
    }

    /**
     * Every branch advances pageNumber even on NoData, so updateListState treats any reply as
     * having moved past the first load. Rows whose keys are missing throw JSONException; that
     * reply then counts as one without rows.
     */
    public void parseResponse(String responses, String NoData, String[] responseKeys, String source) {
        // dispatch on the request that produced the response
        switch (source) {
            // Cities reply: after a hint entry "Choose a city" with key "default", columns 1 to 3
            // of each row become the key, title and description of an EmirateItem.
            case "homeEmirates":
                // contains is a substring test, so a reply that includes the NoData marker
                // anywhere is handled as empty.
                if (responses.contains(NoData)) {
                    pageNumber++;
                } else {
                    try {
                        //get json object
                        JSONObject JO_response = new JSONObject(responses);

                        //get the result array from response
                        resultArray = JO_response.getJSONArray("result");
                        // Columns follow the order of responseKeys, so here column 1 is ID and
                        // column 2 is MasterTitle.
                        locationRows = new String[resultArray.length()][responseKeys.length];

                        //iterate through json array
                        for (int R = 0; R < resultArray.length(); R++) {
                            JSONObject jsonObject = resultArray.getJSONObject(R);

                            //iterate through json object keys
                            for (int C = 0; C < responseKeys.length; C++) {
                                locationRows[R][C] = jsonObject.getString(responseKeys[C]);

                                //replace 'null' string from server with empty string
                                if (locationRows[R][C].equals("null")) {
                                    locationRows[R][C] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    // Example: a result array holding one city with ID "5" gives two entries, the
                    // hint and city "5", so cityTitles has length 2 and that city is selected
                    // below.
                    if (resultArray != null) {
                        List<String> IDs = new ArrayList<>();
                        List<String> Titles = new ArrayList<>();
                        List<String> Descriptions = new ArrayList<>();

                        Collections.addAll(IDs, new String[]{"default"});
                        Collections.addAll(Titles, new String[]{"Choose a city"});
                        Collections.addAll(Descriptions, new String[]{"default"});

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(IDs, new String[]{locationRows[i][1]});
                            Collections.addAll(Titles, new String[]{locationRows[i][2]});
                            Collections.addAll(Descriptions, new String[]{locationRows[i][3]});
                        }

                        String[] cityIDs = IDs.toArray(new String[0]);
                        String[] cityTitles = Titles.toArray(new String[0]);
                        String[] cityDescriptions = Descriptions.toArray(new String[0]);

                        for (int i = 0; i < cityIDs.length; i++) {
                            cities.add(new EmirateItem(cityIDs[i], cityTitles[i], cityDescriptions[i]));
                        }

                        // inform adapter of data changes
                        if (context != null) {
                            // Each reply builds a new adapter over the same cities list; if
                            // context is null the items are still added but no adapter is
                            // attached.
                            cityAdapter = new SpinnerTextAdapter(context, cities);
                            citySpinner.setAdapter(cityAdapter);
                        }

                        // a single city besides the hint entry is selected right away
                        if (cityTitles.length == 2) {
                            // Selecting position 1 fires the city listener, which sends the
                            // filtered location load.
                            citySpinner.setSelection(1);
                        }
                    }
                    pageNumber++;
                }
                break;
            // Countries reply: after a hint entry "Choose a country", columns 0 to 2 become key,
            // title and description; the countries list is only appended to, never cleared.
            case "homeCountry":
                // On NoData the progress bar stops and an info dialog is shown, unless the
                // fragment no longer has a context.
                if (responses.contains(NoData)) {
                    pageNumber++;
                    progressBar.setIndeterminate(false);

                    // check for view context
                    if (context == null) {
                        return;
                    }

                    // create and show info dialog
                    dialogBuilder.setTitle("Info");
                    dialogBuilder.setMessage("No more data available");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    });

                    AlertDialog alertDialog = dialogBuilder.create();

                    // The dialog is shown only while the host activity is not finishing.
                    if (context != null && !mainActivity.isFinishing()) {
                        //show dialog
                        alertDialog.show();
                    }
                } else {
                    try {
                        //get json object
                        JSONObject JO_response = new JSONObject(responses);

                        //get the result array from response
                        resultArray = JO_response.getJSONArray("result");
                        locationRows = new String[resultArray.length()][responseKeys.length];

                        //iterate through json array
                        for (int R = 0; R < resultArray.length(); R++) {
                            JSONObject jsonObject = resultArray.getJSONObject(R);

                            //iterate through json object keys
                            for (int C = 0; C < responseKeys.length; C++) {
                                locationRows[R][C] = jsonObject.getString(responseKeys[C]);

                                //replace 'null' string from server with empty string
                                if (locationRows[R][C].equals("null")) {
                                    locationRows[R][C] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    if (resultArray != null) {
                        List<String> IDs = new ArrayList<>();
                        List<String> Titles = new ArrayList<>();
                        List<String> Descriptions = new ArrayList<>();

                        Collections.addAll(IDs, new String[]{"default"});
                        Collections.addAll(Titles, new String[]{"Choose a country"});
                        Collections.addAll(Descriptions, new String[]{"default"});

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(IDs, new String[]{locationRows[i][0]});
                            Collections.addAll(Titles, new String[]{locationRows[i][1]});
                            Collections.addAll(Descriptions, new String[]{locationRows[i][2]});
                        }

                        String[] countryIDs = IDs.toArray(new String[0]);
                        String[] countryTitles = Titles.toArray(new String[0]);
                        String[] countryDescriptions = Descriptions.toArray(new String[0]);

                        for (int i = 0; i < countryIDs.length; i++) {
                            countries.add(new CountryItem(countryIDs[i], countryTitles[i], countryDescriptions[i]));
                        }


                        // inform adapter of data changes
                        if (context != null) {
                            CountrySpinnerAdapter adapter = new CountrySpinnerAdapter(context, countries);
                            countrySpinner.setAdapter(adapter);
                        }

                        // a single country besides the hint entry is selected right away
                        if (countryTitles.length == 2) {
                            // Selecting position 1 fires the country listener, which requests that
                            // country's cities and reloads locations.
                            countrySpinner.setSelection(1);
                        }
                        pageNumber++;
                    } else {
                        // After a parse failure the reply is still counted, and the progress bar
                        // is stopped here.
                        pageNumber++;
                        progressBar.setIndeterminate(false);
                    }
                }
                break;
            // Locations reply: each row becomes a StoreLocation, and the shown list is replaced
            // with them.
            case "userLocations":
                if (responses.contains(NoData)) { // NoData response
                    pageNumber++;
                    // With hasMoreData false and pageNumber at least 1, updateListState removes
                    // the list from layout.
                    hasMoreData = false;
                    updateListState(pageNumber);
                    progressBar.setIndeterminate(false);

                    // check for view context
                    if (context == null) {
                        return;
                    }

                    // create and show info dialog
                    dialogBuilder.setTitle("Info");
                    dialogBuilder.setMessage("No more data available");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    });

                    AlertDialog alertDialog = dialogBuilder.create();

                    if (context != null && !mainActivity.isFinishing()) {
                        //show dialog
                        alertDialog.show();
                    }
                } else {
                    try {
                        //get json object
                        JSONObject JO_response = new JSONObject(responses);

                        //get the result array from response
                        resultArray = JO_response.getJSONArray("result");
                        locationRows = new String[resultArray.length()][responseKeys.length];

                        //iterate through json array
                        for (int R = 0; R < resultArray.length(); R++) {
                            JSONObject jsonObject = resultArray.getJSONObject(R);

                            //iterate through json object keys
                            for (int C = 0; C < responseKeys.length; C++) {
                                locationRows[R][C] = jsonObject.getString(responseKeys[C]);

                                //replace 'null' string from server with empty string
                                if (locationRows[R][C].equals("null")) {
                                    locationRows[R][C] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }

                    // Example: two rows give two StoreLocation objects in server order, with
                    // column i of each row passed as parameter i of the constructor.
                    if (resultArray != null) {
                        List<String> Titles = new ArrayList<>();
                        List<String> Phones = new ArrayList<>();
                        List<String> Addresses = new ArrayList<>();
                        List<String> Geos = new ArrayList<>();
                        List<String> Mails = new ArrayList<>();
                        List<String> Emirates = new ArrayList<>();
                        List<String> Countries = new ArrayList<>();

                        for (int i = 0; i < resultArray.length(); i++) {
                            Collections.addAll(Titles, new String[]{locationRows[i][0]});
                            Collections.addAll(Phones, new String[]{locationRows[i][1]});
                            Collections.addAll(Addresses, new String[]{locationRows[i][2]});
                            Collections.addAll(Geos, new String[]{locationRows[i][3]});
                            Collections.addAll(Mails, new String[]{locationRows[i][4]});
                            Collections.addAll(Emirates, new String[]{locationRows[i][5]});
                            Collections.addAll(Countries, new String[]{locationRows[i][6]});
                        }

                        String[] locationTitles = Titles.toArray(new String[0]);
                        String[] locationPhones = Phones.toArray(new String[0]);
                        String[] locationAddresses = Addresses.toArray(new String[0]);
                        String[] locationGeos = Geos.toArray(new String[0]);
                        String[] locationMails = Mails.toArray(new String[0]);
                        String[] locationEmirates = Emirates.toArray(new String[0]);
                        String[] locationCountries = Countries.toArray(new String[0]);

                        // create location objects
                        // first clear the old collections
                        if (storeAdapter != null) {
                            stores.clear();
                            storeAdapter.notifyDataSetChanged();
                        }

                        for (int i = 0; i < locationTitles.length; i++) {
                            stores.add(new StoreLocation(locationTitles[i], locationPhones[i], locationAddresses[i], locationGeos[i], locationMails[i], locationEmirates[i], locationCountries[i]));
                        }

                        // inform adapter of data changes
                        if (context != null) {
                            // Each reply builds a new adapter over the same stores list and passes
                            // "main" to LocationsAdapter.
                            storeAdapter = new LocationsAdapter(context, stores, "main");
                            recyclerView.setAdapter(storeAdapter);
                        }
                        pageNumber++;
                        // Marks the reply as having rows, so updateListState shows the list and
                        // stops the progress bar.
                        hasMoreData = true;
                        updateListState(pageNumber);
                    } else {
                        // A parse failure is handled like NoData but without the dialog: the list
                        // is removed from layout and the progress bar stops.
                        pageNumber++;
                        hasMoreData = false;
                        updateListState(pageNumber);
                        progressBar.setIndeterminate(false);
                    }
                }
                break;
        }
    }

    /**
     * Passes the request token on as the source, so the token given to each ServerRequest chooses
     * the branch in parseResponse; postValues and postKeys are not passed on.
     */
    @Override
    public void onResponse(String response, String noDataValue, String[] responseKeys, String requestToken, String[] postValues, String[] postKeys) {
        parseResponse(response, noDataValue, responseKeys, requestToken);
    }

    /**
     * Shows the failure message with Ok and Cancel buttons, which both only close the dialog;
     * pageNumber, the flags and the progress bar are left unchanged.
     */
    @Override
    public void onFailure(String errorTag, String message, String[] requestKeys, String[] requestValues) {
        // create and show error dialog
        dialogBuilder.setTitle("Oops!");
        dialogBuilder.setMessage(message);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
        });
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {

        });

        AlertDialog alertDialog = dialogBuilder.create();

        //show dialog
        if (context != null && !mainActivity.isFinishing()){
            alertDialog.show();
        }
    }

    /**
     * On reconnect it sends, in this order, whatever an earlier offline check skipped: a
     * city-filtered location load, the country request, then the unfiltered location load.
     * Example: starting offline leaves countriesRequested and countryFilterApplied false and no
     * spinner adapters, so reconnecting sends the country request and one unfiltered load.
     */
    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        if (isConnected) {
            // check city and country filter presence
            if (!cityFilterApplied && citySpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION &&
                    countrySpinner.getSelectedItemPosition() != AdapterView.INVALID_POSITION &&
                    citySpinner.getSelectedItemPosition() != 0 &&
                    countrySpinner.getSelectedItemPosition() != 0) {
                // the filtered load covers the country too, so the initial load below does not
                // follow it and wipe the city filter
                cityFilterApplied = true;
                countryFilterApplied = true;
                noInternetView.setVisibility(View.INVISIBLE);
                loadLocations("filtered");
            }
            // check for retry countries request
            if (!countriesRequested){
                countriesRequested = true;
                // grab the countries
                loadCountries();
            }
            if (!countryFilterApplied) {
                countryFilterApplied = true;
                noInternetView.setVisibility(View.INVISIBLE);
                loadLocations("initial");
            }
        }
    }

    /**
     * Runs after onAttach, so context and mainActivity are set. The screen view is sent only when
     * the host is MainActivity, and the connectivity monitor is initialised here before onResume
     * fetches its instance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tracker tracker;
        if (mainActivity != null){
            // google analytics
            tracker = ((AnalyticsApplication) mainActivity.getApplication()).getGlobalTracker();
            tracker.setScreenName("Locate Us Main Page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
        InternetAvailabilityChecker.init(context);
    }

    /**
     * Returns the active network info, or null when there is no active network or no connectivity
     * service; callers treat any non-null result as online.
     */
    public NetworkInfo isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Adds spacing around items laid out as a grid of spanCount columns, using each item's adapter
     * position to find its column.
     */
    public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view); // item position
            final int column = position % spanCount; // item column

            if (includeEdge) {
                // Example with spanCount 2 and spacing 4: column 0 gets left 4 and right 2, column
                // 1 gets left 2 and right 4, so every outer edge and inner gap is 4; only the
                // first spanCount items get a top inset, and every item gets a bottom one.
                outRect.left = spacing - column * spacing / spanCount;
                outRect.right = (column + 1) * spacing / spanCount;

                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges the outer sides get 0 and the inner gap is split: with spacing 4,
                // column 0 gets right 2 and column 1 gets left 2, and rows after the first get a
                // top inset in place of a bottom one.
                outRect.left = column * spacing / spanCount;
                outRect.right = spacing - (column + 1) * spacing / spanCount;
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
