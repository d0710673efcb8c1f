/*
 * Shows a list of promotions and lets the user narrow it by country, then city, then an optional
 * store, through three chained spinners in an expandable filter panel. Each request goes through
 * ServerRequest with a tag. Each reply comes back to handleResponse, which picks a parsing branch
 * by that tag, fills the matching list and, while attached, installs a new adapter over it.
 * Picking a country requests its cities, and picking a city requests its stores. Apply sends the
 * three choices to fetch filtered promotions, and the chosen labels are saved to PrefsStore to
 * build the breadcrumb. Loads start only when a network is active, a listener registered between
 * onResume and onPause retries the first loads when the device comes back online, and all replies
 * share one pageIndex counter that gates the list and no-data visibility.
 */
package com.velreria.marhabarewards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;

import net.cachapa.expandablelayout.ExpandableLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as both the connectivity listener and the response listener passed as the last argument
 * to each ServerRequest, so replies arrive in onResponse and errors in onFailure.
 */
public class PromotionsFragment extends Fragment implements InternetConnectivityListener, ServerRequest.ResponseListener {
    /**
     * Set in onAttach. Every load, dialog, network check and PrefsStore call uses it, so none of
     * them can run before the fragment is attached.
     */
    Context context;
    /**
     * Set only when the host is MainActivity. The dialog code calls isFinishing on it, and
     * onCreate reads the analytics tracker through it.
     */
    MainActivity mainActivity;
    RecyclerView promotionsRecycler;
    /**
     * Backing list of promotionAdapter. Both promotion branches of handleResponse append to it,
     * and clearPromotions empties it.
     */
    private List<Promotion2> promotions;
    /**
     * Null until the first promotion reply is parsed. After that, each parsed reply replaces it
     * with a new adapter over the same promotions list.
     */
    PromotionsAdapter2 promotionAdapter;
    ImageView noInternetImage;

    /**
     * The filter panel that holds the spinners. toggleFilter opens and closes it, and the close
     * icon only collapses it.
     */
    ExpandableLayout filterLayout;
    LinearLayout filterPromoLayout;
    Button applyButton;

    /**
     * Branch 0 of handleResponse rebuilds these four parallel arrays on every reply, and index i
     * in each of them belongs to the same promotion.
     */
    String[] promoImages;
    String[] promoIds;
    String[] promoHeaders;
    String[] promoDescriptions;

    /**
     * Branch 4 rebuilds these seven parallel arrays on every reply, in the order of the promotion
     * response keys.
     */
    String[] promotionIds;
    String[] promotionHeaders;
    String[] promotionDescriptions;
    String[] promotionImages;
    String[] promotionStartDates;
    String[] promotionEndDates;
    String[] promotionPdfs;
    /**
     * Parallel arrays behind the city spinner, with the placeholder entry at index 0.
     */
    String[] emirateIds;
    String[] emirateNames;
    String[] emirateExtras;

    /**
     * Parallel arrays behind the store spinner. Index 0 is the placeholder, so
     * stores.get(position) lines up with the spinner position.
     */
    String[] storeIds;
    String[] storeCodes;
    String[] storeNames;
    private List<SpinnerItem2> stores;
    private SpinnerAdapter3 storeAdapter;

    /**
     * Parallel arrays behind the country spinner, with the "Choose a country" placeholder at index
     * 0.
     */
    String[] countryCodes;
    String[] countryNames;
    String[] countryExtras;
    private List<CountryItem> countries;
    private SpinnerTextListAdapter countryAdapter;

    private List<EmirateItem> emirates;
    private EmirateSpinnerAdapter emirateAdapter;

    TextView promotionLabel;
    TextView filterLabel;
    TextView clearFilterLabel;
    TextView breadcrumbCountry;
    TextView breadcrumbEmirate;
    TextView breadcrumbShowroom;

    TextView sorryLabel;
    TextView noDataContentLabel;

    AppBarLayout filterAppBar;
    AppBarLayout mainAppBar;

    Typeface typeface;

    ImageView filterCloseIcon;

    /**
     * Set by Apply and cleared by the clear-filter label. loadFilteredPromotions reads it to pick
     * which app bar it changes.
     */
    boolean countryFilterActive = false;
    boolean hasLoadedPromotions = false;
    /**
     * Written only by branch 0 of handleResponse and its dialog, and read by updateListVisibility.
     */
    boolean hasMorePromotions = false;
    boolean countryLoading;
    boolean emirateFilterActive;

    /**
     * Both the unfiltered and the filtered loads are tagged promofilter, so branch 4 sets this
     * flag for either kind of promotion load.
     */
    boolean hasMoreFilteredPromotions = false;

    boolean promotionsFilterActive;
    boolean countriesRequested = false;

    RecyclerView.LayoutManager layoutManager;
    /**
     * One builder shared by every dialog in this fragment. Each use sets the title, message and
     * buttons it relies on, because the previous use may have left others set.
     */
    AlertDialog.Builder alertBuilder;
    InternetAvailabilityChecker connectivityMonitor;
    RelativeLayout promotionsParentLayout;
    RelativeLayout noDataLayout;
    Spinner countrySpinner;
    Spinner emirateSpinner;
    Spinner storeSpinner;

    CircularProgressBar progressBar;
    RelativeLayout promotionsLayout;

    /**
     * Scratch state for handleResponse. Every reply overwrites it, whatever its tag.
     */
    private JSONArray resultArray = null;

    /**
     * resultRows[i][j] holds row i's value for resultKeys[j], with JSON null turned into an empty
     * string.
     */
    private String[][] resultRows;

    JSONObject response;

    /**
     * Counts the replies handled since the last clear call. Every clear method resets it to 0, and
     * updateListVisibility treats 1 or more as "a reply has arrived".
     */
    int pageIndex = 0;

    /**
     * The two no-data labels are 4 units larger than the filter label, so a size of 14 gives 14
     * for the filter label and 18 for the other two. setTextSize(float) uses sp units.
     */
    private void setLabelTextSize(float size) {
        filterLabel.setTextSize(size);
        sorryLabel.setTextSize(size + 4);
        noDataContentLabel.setTextSize(size + 4);
    }

    /**
     * Asks p_user_homeads.php, with mode 8, for the cities of the given country value. The reply
     * comes back tagged emirate, and branch 2 reads its ID, MasterTitle and MasterDescription
     * columns and skips Image.
     */
    private void loadEmirates(String country) {
        // Empties the city spinner before the request goes out, so cities of the previous country
        // cannot stay selectable. This also resets pageIndex.
        clearEmirates();
        String[] param_keys = {"mode", "type", "datakey"};
        // The country listener passes the chosen item's value as type. Every request also sends
        // the datakey string from resources.
        String[] param_values = {"8", country, getResources().getString(R.string.datakey)};
        String[] response_keys = {"Image", "ID", "MasterTitle", "MasterDescription"};
        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        // The request object is not kept. The reply reaches this fragment through the listener
        // passed last, and the tag chooses the parsing branch.
        new ServerRequest(this.context.getApplicationContext(), url, param_keys, param_values, "NoData", response_keys, "emirate", null, this);
    }

    /**
     * Decides whether the list or the "no data" layout is shown, once at least one reply has been
     * counted in pageCount. Below 1, the list is hidden but the layout stays as it is.
     */
    private void updateListVisibility(int pageCount) {
        // pageIndex is passed in here. After a clear and before any reply it is 0, so the list is
        // only hidden and the progress bar keeps spinning.
        if (pageCount >= 1) {
            if (this.hasMorePromotions) {
                promotionsRecycler.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            } else {
                promotionsRecycler.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }

            if (this.hasMoreFilteredPromotions) {
                promotionsRecycler.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
            } else {
                promotionsRecycler.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
            }
            // Stops the indeterminate animation that loadPromotions and loadFilteredPromotions
            // started.
            progressBar.setIndeterminate(false);
        } else {
            // INVISIBLE keeps the list's space in the layout, unlike GONE.
            promotionsRecycler.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Takes the selected emirate's value. Stores are listed per emirate and tagged "store".
     */
    private void loadStores(String emirate) {
        // Empties the store spinner and resets pageIndex before asking for the stores of the new
        // city.
        clearStores();
        String[] param_keys = {"mode", "type", "datakey"};
        // Mode 6 with the city's value as type. The reply is tagged store and parsed by branch 3,
        // which skips the Image column like the city branch does.
        String[] param_values = {"6", emirate, getResources().getString(R.string.datakey)};
        String[] response_keys = {"Image", "ID", "MasterTitle", "MasterDescription"};

        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(this.context.getApplicationContext(), url, param_keys, param_values, "NoData", response_keys, "store", null, this);
    }

    /**
     * Precondition: the country and city spinners both have a real selection. The Apply handler
     * checks this before calling, because both lists are indexed by the selected position without
     * a bounds check.
     */
    private void loadFilteredPromotions() {
        progressBar.setIndeterminate(true);
        pageIndex = 0;
        clearPromotions();
        // Apply sets countryFilterActive and hides filterAppBar just before calling this method,
        // so on that path the bar is shown again here.
        if (countryFilterActive) {
            filterAppBar.setVisibility(View.VISIBLE);
        } else {
            mainAppBar.setVisibility(View.GONE);
        }
        // get on a position of -1, or one past the end of the list, would throw, which is why
        // Apply rejects 0 and -1 first.
        String selectedCountry = countries.get(countrySpinner.getSelectedItemPosition()).getValue();
        String emirate = emirates.get(emirateSpinner.getSelectedItemPosition()).getValue();
        // The store is optional. Position 0 is the "Choose a store" placeholder and -1 means the
        // spinner has no selection, for example when no stores were loaded, and in both cases an
        // empty string is sent.
        String store = "";
        if (storeSpinner.getSelectedItemPosition() != 0 && storeSpinner.getSelectedItemPosition() != -1) {
            store = stores.get(storeSpinner.getSelectedItemPosition()).getValue();
        }

        String[] param_keys = {"country", "emirates", "store", "datakey"};
        String[] param_values = {selectedCountry, emirate, store, getResources().getString(R.string.datakey)};
        String[] response_keys = {"PromotionID", "PHeader", "PDescription", "PImage", "StartDate", "EndDate", "pdf"};

        String url = getResources().getString(R.string.url) + "p_user_promo.php";
        // Tagged promofilter, so branch 4 parses the reply and appends the results to promotions.
        new ServerRequest(this.context.getApplicationContext(), url, param_keys, param_values, "NoData", response_keys, "promofilter", null, this);
    }

    /**
     * Unfiltered load. It uses the same endpoint, keys and tag as the filtered load, with country
     * and city empty and store set to "0".
     */
    private void loadPromotions() {
        progressBar.setIndeterminate(true);
        pageIndex = 0;
        clearPromotions();

        String[] param_keys = {"country", "emirates", "store", "datakey"};
        String[] param_values = {"", "", "0", getResources().getString(R.string.datakey)};
        String[] response_keys = {"PromotionID", "PHeader", "PDescription", "PImage", "StartDate", "EndDate", "pdf"};

        String url = getResources().getString(R.string.url) + "p_user_promo.php";
        new ServerRequest(this.context.getApplicationContext(), url, param_keys, param_values, "NoData", response_keys, "promofilter", null, this);
    }

    /**
     * Requests the country list with mode 7 and an empty type. Branch 1 parses the reply and puts
     * a placeholder first.
     */
    private void loadCountries() {
        clearCountries();
        String[] param_keys = {"mode", "type", "datakey"};
        String[] param_values = {"7", "", getResources().getString(R.string.datakey)};
        // Only three keys here, so branch 1 reads columns 0 to 2. The city and store requests ask
        // for Image first, so their branches read columns 1 to 3.
        String[] response_keys = {"ID", "MasterTitle", "MasterDescription"};

        String url = getResources().getString(R.string.url) + "p_user_homeads.php";
        new ServerRequest(this.context.getApplicationContext(), url, param_keys, param_values, "NoData", response_keys, "country", null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops network callbacks. This pairs with the registration in onResume().
        this.connectivityMonitor.removeInternetConnectivityChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers with the shared monitor so onInternetConnectivityChanged can retry loads that were
        // skipped while offline.
        this.connectivityMonitor = InternetAvailabilityChecker.getInstance();
        this.connectivityMonitor.addInternetConnectivityListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every view field is bound before the loads at the end of this method start, because
        // handleResponse and the listeners write to these views.
        View v = inflater.inflate(R.layout.fragment_promotions, container, false);
        promotionsRecycler = (RecyclerView) v.findViewById(R.id.RecyclerPromotionsParent);

        promotionLabel = (TextView) v.findViewById(R.id.tvPromotionLabel);
        ImageView filterIcon = (ImageView) v.findViewById(R.id.ivFilter);
        filterLabel = (TextView) v.findViewById(R.id.tvFilter);
        filterCloseIcon = (ImageView) v.findViewById(R.id.iv_filterClose);

        filterLayout = (ExpandableLayout) v.findViewById(R.id.rel_expandablelayout);
        // The spinner lists and the promotions list are created anew with each view. The adapters
        // built later wrap these same list objects.
        promotions = new ArrayList<>();
        filterAppBar = (AppBarLayout) v.findViewById(R.id.appbarLayout2);
        mainAppBar = (AppBarLayout) v.findViewById(R.id.appbarLayout);
        countrySpinner = (Spinner) v.findViewById(R.id.sp_filterCountries);
        countries = new ArrayList<>();
        emirateSpinner = (Spinner) v.findViewById(R.id.sp_filterEmirates);
        emirates = new ArrayList<>();
        storeSpinner = (Spinner) v.findViewById(R.id.sp_filterShowrooms);
        stores = new ArrayList<>();
        applyButton = (Button) v.findViewById(R.id.btnApply);
        filterPromoLayout = (LinearLayout) v.findViewById(R.id.lin_filter_promo);
        clearFilterLabel = (TextView) v.findViewById(R.id.tv_filterClearLabel);
        breadcrumbCountry = (TextView) v.findViewById(R.id.tv_filterBreadcrumbCountry);
        breadcrumbEmirate = (TextView) v.findViewById(R.id.tv_filterBreadcrumbEmirate);
        breadcrumbShowroom = (TextView) v.findViewById(R.id.tv_filterBreadcrumbShowroom);
        noDataLayout = (RelativeLayout) v.findViewById(R.id.rel_NoDataMessageLayout);
        sorryLabel = (TextView) v.findViewById(R.id.tv_sorryNoDataLabel);
        noDataContentLabel = (TextView) v.findViewById(R.id.tv_contentNoDataLabel);
        // Built with the context from onAttach and reused by every dialog.
        alertBuilder = new AlertDialog.Builder(this.context);
        promotionsParentLayout = (RelativeLayout) v.findViewById(R.id.rel_PromotionsParent);
        noInternetImage = (ImageView) v.findViewById(R.id.ivNoInternet);
        progressBar = (CircularProgressBar) v.findViewById(R.id.promoProgressbar);
        promotionsLayout = (RelativeLayout) v.findViewById(R.id.rel_promotionsLayout);

        // The regular Raleway face from the app's assets is applied to the labels, the breadcrumbs
        // and the Apply button.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        promotionLabel.setTypeface(typeface);
        filterLabel.setTypeface(typeface);
        breadcrumbCountry.setTypeface(typeface);
        breadcrumbEmirate.setTypeface(typeface);
        breadcrumbShowroom.setTypeface(typeface);
        applyButton.setTypeface(typeface);
        sorryLabel.setTypeface(typeface);
        noDataContentLabel.setTypeface(typeface);

        layoutManager = new LinearLayoutManager(this.context);
        promotionsRecycler.setLayoutManager(layoutManager);
        promotionsRecycler.setItemAnimator(new DefaultItemAnimator());
        // promotionAdapter is still null on the first pass, so the list stays empty until
        // handleResponse installs an adapter.
        promotionsRecycler.setAdapter(promotionAdapter);

        // Tapping the filter row opens or closes the panel, while the close icon can only collapse
        // it.
        filterPromoLayout.setOnClickListener(view -> toggleFilter());
        filterCloseIcon.setOnClickListener(view -> filterLayout.collapse());

        // Sizes are picked by the smallest screen width in dp: 600 or more gives 16, 360 to 599
        // gives 14, and below 360 gives 11. A 411 dp phone, for example, gets 14, with 18 for the
        // no-data labels.
        Configuration config = getResources().getConfiguration();
        if (config.smallestScreenWidthDp >= 600) {
            setLabelTextSize(16);
        } else if (config.smallestScreenWidthDp >= 360 && config.smallestScreenWidthDp < 600) {
            setLabelTextSize(14);
        } else if (config.smallestScreenWidthDp < 360) {
            setLabelTextSize(11);
        }

        // These flags record that a load was started, not that it succeeded. onInternetConnectivityChanged
        // retries only when a flag is false.
        if (getActiveNetwork() != null) {
            hasLoadedPromotions = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            promotionsParentLayout.setVisibility(View.VISIBLE);
            loadPromotions();
        } else {
            hasLoadedPromotions = false;
            noInternetImage.setVisibility(View.VISIBLE);
            promotionsParentLayout.setVisibility(View.INVISIBLE);
        }

        // A second network check, so the country load is tracked separately from the promotions
        // load.
        if (getActiveNetwork() != null) {
            countriesRequested = true;
            loadCountries();
        } else {
            countriesRequested = false;
        }
        // A country change empties the cities, saves the label and, when online, requests the
        // cities of the new country.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                     @Override
                                                     public void onNothingSelected(AdapterView<?> adapterView) {
                                                     }

                                                     @Override
                                                     public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
                                                         // Any change of country empties the city list first,
                                                         // so cities of the previous country cannot be
                                                         // picked. The store list is left as it is.
                                                         if (emirateAdapter != null) {
                                                             emirates.clear();
                                                             emirateAdapter.notifyDataSetChanged();
                                                         }

                                                         // Position 0 is the "Choose a country" placeholder,
                                                         // so it is neither saved nor used for a request.
                                                         if (position != 0) {
                                                             // The label is saved for the breadcrumb that Apply
                                                             // builds.
                                                             PrefsStore.saveCountry(context, countries.get(position).getLabel());
                                                         }

                                                         if (position != 0) {
                                                             if (getActiveNetwork() != null) {
                                                                 countryLoading = true;
                                                                 // The item's value, not its label, is sent as the
                                                                 // country.
                                                                 loadEmirates(countries.get(position).getValue());
                                                             } else {
                                                                 countryLoading = false;
                                                             }
                                                         }
                                                     }
                                                 }
        );
        // Mirrors the country listener one level down: a city change empties the stores and
        // requests the stores of that city.
        emirateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                     @Override
                                                     public void onNothingSelected(AdapterView<?> adapterView) {
                                                     }

                                                     @Override
                                                     public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
                                                         // Empties the store list so stores of the previous
                                                         // city cannot be picked.
                                                         if (storeAdapter != null) {
                                                             stores.clear();
                                                             storeAdapter.notifyDataSetChanged();
                                                         }

                                                         if (position != 0) {
                                                             if (getActiveNetwork() != null) {
                                                                 emirateFilterActive = true;
                                                                 // When the city list holds a single real entry,
                                                                 // branch 2 selects it, and that selection fires this
                                                                 // listener too, so stores load without a tap.
                                                                 loadStores(emirates.get(position).getValue());
                                                             } else {
                                                                 emirateFilterActive = false;
                                                             }
                                                         }
                                                         if (position != 0) {
                                                             // Saved for the breadcrumb. Position 0 is the
                                                             // "Choose a city" placeholder and is skipped.
                                                             PrefsStore.saveEmirate(context, emirates.get(position).getLabel());
                                                         }
                                                     }
                                                 }
        );
        // Picking a store only saves its label. No request follows, because the store is sent
        // later by loadFilteredPromotions.
        storeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                   @Override
                                                   public void onNothingSelected(AdapterView<?> adapterView) {
                                                   }

                                                   @Override
                                                   public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                                                       if (position != 0) {
                                                           PrefsStore.saveShowroom(context, stores.get(position).getLabel());
                                                       }
                                                   }
                                               }
        );
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An unselected spinner saves a fixed word in place of a label. The breadcrumb
                // code below compares against these same words to decide which parts to hide.
                if (countrySpinner.getSelectedItemPosition() == 0) {
                    PrefsStore.saveCountry(context, "country");
                }
                if (emirateSpinner.getSelectedItemPosition() == 0) {
                    PrefsStore.saveEmirate(context, "emirate");
                }
                if (storeSpinner.getSelectedItemPosition() == 0 || storeSpinner.getSelectedItemPosition() == -1) {
                    PrefsStore.saveShowroom(context, "showroom");
                }
                // -1 covers a spinner with no items, such as a city list that has not loaded yet.
                // The store is not required.
                if (countrySpinner.getSelectedItemPosition() == 0 || emirateSpinner.getSelectedItemPosition() == 0 || countrySpinner.getSelectedItemPosition() == -1 || emirateSpinner.getSelectedItemPosition() == -1) {
                    Toast.makeText(context, "Atleast country and city must be selected.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // countryFilterActive is set before loadFilteredPromotions runs, because that
                // method reads it. toggleFilter collapses the panel if it is open.
                countryFilterActive = true;
                filterAppBar.setVisibility(View.GONE);
                toggleFilter();
                // When offline, only the no-internet image is shown. promotionsFilterActive
                // records whether the filtered request was sent.
                if (getActiveNetwork() != null) {
                    promotionsFilterActive = true;
                    noInternetImage.setVisibility(View.INVISIBLE);
                    loadFilteredPromotions();
                } else {
                    noInternetImage.setVisibility(View.VISIBLE);
                    promotionsFilterActive = false;
                }
                // getLocation is read as country, city and showroom at indexes 0, 1 and 2,
                // matching the fixed words saved above.
                String[] locationPrefs = PrefsStore.getLocation(context);
                if (!locationPrefs[0].equals("country")) {
                    if (locationPrefs[0].equals("country")) {
                        breadcrumbCountry.setVisibility(View.GONE);
                    } else {
                        breadcrumbCountry.setVisibility(View.VISIBLE);
                        breadcrumbCountry.setText(locationPrefs[0]);
                    }
                    // A saved city shows with a separator, so "Dubai" becomes " > Dubai", while
                    // the fixed word "emirate" hides this part.
                    if (locationPrefs[1].equals("emirate")) {
                        breadcrumbEmirate.setVisibility(View.GONE);
                    } else {
                        breadcrumbEmirate.setVisibility(View.VISIBLE);
                        breadcrumbEmirate.setText(" > " + locationPrefs[1]);
                    }
                    // The same rule for the store: the fixed word "showroom" hides it, and any
                    // other label shows after " > ".
                    if (locationPrefs[2].equals("showroom")) {
                        breadcrumbShowroom.setVisibility(View.GONE);
                    } else {
                        breadcrumbShowroom.setVisibility(View.VISIBLE);
                        breadcrumbShowroom.setText(" > " + locationPrefs[2]);
                    }
                }
            }
        });
        // Resets the filter: breadcrumbs go back to their default text, the city and store lists
        // are emptied, and countries and unfiltered promotions are fetched again.
        clearFilterLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                countryFilterActive = false;
                filterAppBar.setVisibility(View.GONE);
                breadcrumbCountry.setText("Country");
                breadcrumbEmirate.setText(" > Emirate");
                breadcrumbShowroom.setText(" > Showroom");

                // Both lower spinners are emptied here. The country list is emptied by
                // loadCountries through clearCountries.
                if (storeAdapter != null) {
                    stores.clear();
                    storeAdapter.notifyDataSetChanged();
                }

                if (emirateAdapter != null) {
                    emirates.clear();
                    emirateAdapter.notifyDataSetChanged();
                }

                // Reloading the countries puts the country spinner back on its placeholder with a
                // fresh list.
                if (getActiveNetwork() != null) {
                    countriesRequested = true;
                    loadCountries();
                } else {
                    countriesRequested = false;
                }

                // The same online and offline handling as the first load in this method, so the
                // full list comes back.
                if (getActiveNetwork() != null) {
                    hasLoadedPromotions = true;
                    noInternetImage.setVisibility(View.INVISIBLE);
                    promotionsParentLayout.setVisibility(View.VISIBLE);
                    loadPromotions();
                } else {
                    hasLoadedPromotions = false;
                    noInternetImage.setVisibility(View.VISIBLE);
                    promotionsParentLayout.setVisibility(View.INVISIBLE);
                }
            }

        });

        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        // With any other host, mainActivity stays null and the analytics in onCreate is skipped.
        if (context instanceof MainActivity) {
            this.mainActivity = (MainActivity) context;
        }
    }

    /**
     * Parses a server reply. The tag set by the request picks the branch that reads it.
     * A reply that contains dataMessage (the "NoData" marker) means the list is empty. Promotion
     * branches show an info dialog for that case, and list branches just skip it.
     */
    public void handleResponse(String response, String dataMessage, String[] resultKeys, String tag) {
        // Maps the request tag to the branch that parses its result
        int branch;
        switch (tag) {
            case "emirate":
                branch = 2;
                break;
            case "promo":
                branch = 0;
                break;
            case "store":
                branch = 3;
                break;
            case "promofilter":
                branch = 4;
                break;
            case "country":
                branch = 1;
                break;
            default:
                branch = -1;
                break;
        }
        // Every parsing branch follows the same steps: build resultRows from the result array,
        // copy its columns into parallel arrays, wrap each row in an item, install a new adapter,
        // then increase pageIndex.
        switch (branch) {
            case 0:
                // This is a substring check, so any occurrence of the marker anywhere in the body
                // counts as an empty reply and nothing is parsed.
                if (response.contains(dataMessage)) {
                    if (this.context != null) {
                        alertBuilder.setTitle("Info");
                        alertBuilder.setMessage("No more data available");
                        // Not cancelable, so the user must tap Ok before the flag and the
                        // visibility are updated.
                        alertBuilder.setCancelable(false);
                        // Clears any Cancel button that onFailure left on the shared builder.
                        alertBuilder.setNegativeButton(null, null);
                        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // The list visibility changes only when the user taps Ok.
                                        // Until then, the previous layout stays on screen.
                                        pageIndex++;
                                        hasMorePromotions = false;
                                        updateListVisibility(pageIndex);
                                    }
                                }
                        );
                        Dialog alertDialog = alertBuilder.create();
                        // No dialog is shown once the activity is finishing. The reply is then
                        // dropped without changing any flag or pageIndex.
                        if (this.context != null && !this.mainActivity.isFinishing()) {
                            alertDialog.show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");
                    resultRows = new String[this.resultArray.length()][resultKeys.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject json_responses = this.resultArray.getJSONObject(i);
                        for (int j = 0; j < resultKeys.length; j++) {
                            // getString throws JSONException when a key is missing, and the catch
                            // below then drops the whole reply. JSON null comes back as the text
                            // "null", which is turned into an empty string.
                            resultRows[i][j] = json_responses.getString(resultKeys[j]);
                            if (resultRows[i][j].equals("null")) {
                                resultRows[i][j] = "";
                            }
                        }
                    }
                    List<String> images = new ArrayList<>();
                    List<String> ids = new ArrayList<>();
                    List<String> headers = new ArrayList<>();
                    List<String> descriptions = new ArrayList<>();

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        // Columns follow the order of the resultKeys the request passed in, read
                        // here as image, ID, header and description.
                        images.add(resultRows[i][0]);
                        ids.add(resultRows[i][1]);
                        headers.add(resultRows[i][2]);
                        descriptions.add(resultRows[i][3]);
                    }

                    promoImages = images.toArray(new String[0]);
                    promoIds = ids.toArray(new String[0]);
                    promoHeaders = headers.toArray(new String[0]);
                    promoDescriptions = descriptions.toArray(new String[0]);

                    // Appends rather than replaces. The list is emptied only by clearPromotions,
                    // which every promotion load calls first.
                    for (int i = 0; i < promoImages.length; i++) {
                        promotions.add(new Promotion2(promoImages[i], promoIds[i], promoHeaders[i], promoDescriptions[i]));
                    }

                    if (this.context != null) {
                        // A new adapter is built on every reply and given this fragment as its
                        // third argument.
                        promotionAdapter = new PromotionsAdapter2(this.context, promotions, this);
                        promotionsRecycler.setAdapter(promotionAdapter);
                    }
                    pageIndex++;
                    hasMorePromotions = true;
                    updateListVisibility(pageIndex);
                    return;
                } catch (JSONException e) {
                    // A reply that cannot be parsed leaves the flags and pageIndex unchanged, so
                    // the visibility is not updated.
                    e.printStackTrace();
                    return;
                }
            case 1:
                // An empty list reply only counts toward pageIndex, and the spinner keeps whatever
                // it had.
                if (response.contains(dataMessage)) {
                    pageIndex++;
                    return;
                }
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");

                    resultRows = new String[this.resultArray.length()][resultKeys.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject json_responses = this.resultArray.getJSONObject(i);
                        for (int j = 0; j < resultKeys.length; j++) {
                            resultRows[i][j] = json_responses.getString(resultKeys[j]);
                            if (resultRows[i][j].equals("null")) {
                                resultRows[i][j] = "";
                            }
                        }
                    }
                    List<String> ids = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    List<String> extras = new ArrayList<>();

                    // The placeholder at index 0 is why the listeners ignore position 0. Real
                    // countries start at index 1.
                    ids.add("default");
                    names.add("Choose a country");
                    extras.add("default");

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        // Columns 0 to 2 are ID, MasterTitle and MasterDescription, and become the
                        // item's value, name and extra.
                        ids.add(resultRows[i][0]);
                        names.add(resultRows[i][1]);
                        extras.add(resultRows[i][2]);
                    }
                    countryCodes = ids.toArray(new String[0]);
                    countryNames = names.toArray(new String[0]);
                    countryExtras = extras.toArray(new String[0]);

                    for (int i = 0; i < countryCodes.length; i++) {
                        countries.add(new CountryItem(countryCodes[i], countryNames[i], countryExtras[i]));
                    }
                    if (this.context != null) {
                        countryAdapter = new SpinnerTextListAdapter(this.context, countries);
                        countrySpinner.setAdapter(countryAdapter);
                    }
                    // A length of 2 means one real country plus the placeholder, so it is picked
                    // automatically. A reply with one row, for example, gives ["Choose a country",
                    // name] and selects index 1.
                    if (countryNames.length == 2) {
                        countrySpinner.setSelection(1);
                    }
                    pageIndex++;
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            case 2:
                // An empty city reply leaves the list as clearEmirates left it.
                if (response.contains(dataMessage)) {
                    pageIndex++;
                    return;
                }
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");
                    resultRows = new String[this.resultArray.length()][resultKeys.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject json_responses = this.resultArray.getJSONObject(i);
                        for (int j = 0; j < resultKeys.length; j++) {
                            resultRows[i][j] = json_responses.getString(resultKeys[j]);
                            if (resultRows[i][j].equals("null")) {
                                resultRows[i][j] = "";
                            }
                        }
                    }
                    List<String> ids = new ArrayList<>();
                    List<String> names = new ArrayList<>();
                    List<String> extras = new ArrayList<>();

                    ids.add("default");
                    names.add("Choose a city");
                    extras.add("default");

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        // Column 0 (Image) is skipped. ID, MasterTitle and MasterDescription sit
                        // in columns 1 to 3.
                        ids.add(resultRows[i][1]);
                        names.add(resultRows[i][2]);
                        extras.add(resultRows[i][3]);
                    }

                    emirateIds = ids.toArray(new String[0]);
                    emirateNames = names.toArray(new String[0]);
                    emirateExtras = extras.toArray(new String[0]);

                    for (int i = 0; i < emirateIds.length; i++) {
                        emirates.add(new EmirateItem(emirateIds[i], emirateNames[i], emirateExtras[i]));
                    }
                    if (this.context != null) {
                        emirateAdapter = new EmirateSpinnerAdapter(this.context, emirates);
                        emirateSpinner.setAdapter(emirateAdapter);
                    }
                    // A single city is selected automatically, and the city listener can then
                    // request its stores.
                    if (emirateNames.length == 2) {
                        emirateSpinner.setSelection(1);
                    }
                    pageIndex++;
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            case 3:
                if (response.contains(dataMessage)) {
                    pageIndex++;
                    return;
                }
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");
                    resultRows = new String[this.resultArray.length()][resultKeys.length];

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject json_responses = this.resultArray.getJSONObject(i);

                        for (int j = 0; j < resultKeys.length; j++) {
                            resultRows[i][j] = json_responses.getString(resultKeys[j]);
                            if (resultRows[i][j].equals("null")) {
                                resultRows[i][j] = "";
                            }
                        }
                    }

                    // These local lists shadow the store array fields, which is why the fields are
                    // assigned through this below.
                    List<String> storeIds = new ArrayList<>();
                    List<String> storeCodes = new ArrayList<>();
                    List<String> storeNames = new ArrayList<>();
                    // The placeholder id is "0". loadFilteredPromotions never reads position 0 and
                    // sends an empty string for it instead.
                    storeIds.add("0");
                    storeCodes.add("default");
                    storeNames.add("Choose a store");

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        storeIds.add(resultRows[i][1]);
                        storeCodes.add(resultRows[i][2]);
                        storeNames.add(resultRows[i][3]);
                    }

                    this.storeIds = storeIds.toArray(new String[0]);
                    this.storeCodes = storeCodes.toArray(new String[0]);
                    this.storeNames = storeNames.toArray(new String[0]);

                    for (int i = 0; i < this.storeIds.length; i++) {
                        stores.add(new SpinnerItem2(this.storeIds[i], this.storeCodes[i], this.storeNames[i]));
                    }

                    if (this.context != null) {
                        storeAdapter = new SpinnerAdapter3(this.context, stores);
                        storeSpinner.setAdapter(storeAdapter);
                    }

                    // A single real store is selected automatically, which only saves its label.
                    if (this.storeCodes.length == 2) {
                        storeSpinner.setSelection(1);
                    }
                    pageIndex++;
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            case 4:
                // Same empty-reply handling as branch 0, except that confirming the dialog clears
                // hasMoreFilteredPromotions.
                if (response.contains(dataMessage)) {
                    if (this.context != null) {
                        alertBuilder.setTitle("Info");
                        alertBuilder.setMessage("No more data available");
                        alertBuilder.setCancelable(false);
                        alertBuilder.setNegativeButton(null, null);
                        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        pageIndex++;
                                        hasMoreFilteredPromotions = false;
                                        updateListVisibility(pageIndex);
                                    }
                                }
                        );
                        Dialog alertDialog = alertBuilder.create();
                        if (this.context != null && !this.mainActivity.isFinishing()) {
                            alertDialog.show();
                            return;
                        }
                        return;
                    }
                    return;
                }
                try {
                    this.response = new JSONObject(response);
                    this.resultArray = this.response.getJSONArray("result");
                    resultRows = new String[this.resultArray.length()][resultKeys.length];
                    for (int i = 0; i < this.resultArray.length(); i++) {
                        JSONObject json_responses = this.resultArray.getJSONObject(i);

                        for (int j = 0; j < resultKeys.length; j++) {
                            resultRows[i][j] = json_responses.getString(resultKeys[j]);
                            if (resultRows[i][j].equals("null")) {
                                resultRows[i][j] = "";
                            }
                        }
                    }

                    List<String> PromoIDs = new ArrayList<>();
                    List<String> PromoHeaders = new ArrayList<>();
                    List<String> PromoDescriptions = new ArrayList<>();
                    List<String> PromoImages = new ArrayList<>();
                    List<String> PromoStartDates = new ArrayList<>();
                    List<String> PromoEndDates = new ArrayList<>();
                    List<String> PromoPDFs = new ArrayList<>();

                    for (int i = 0; i < this.resultArray.length(); i++) {
                        // Columns follow the promofilter response keys: ID, header, description,
                        // image, start date, end date and pdf.
                        PromoIDs.add(resultRows[i][0]);
                        PromoHeaders.add(resultRows[i][1]);
                        PromoDescriptions.add(resultRows[i][2]);
                        PromoImages.add(resultRows[i][3]);
                        PromoStartDates.add(resultRows[i][4]);
                        PromoEndDates.add(resultRows[i][5]);
                        PromoPDFs.add(resultRows[i][6]);
                    }

                    promotionIds = PromoIDs.toArray(new String[0]);
                    promotionHeaders = PromoHeaders.toArray(new String[0]);
                    promotionDescriptions = PromoDescriptions.toArray(new String[0]);
                    promotionImages = PromoImages.toArray(new String[0]);
                    promotionStartDates = PromoStartDates.toArray(new String[0]);
                    promotionEndDates = PromoEndDates.toArray(new String[0]);
                    promotionPdfs = PromoPDFs.toArray(new String[0]);

                    for (int i = 0; i < promotionIds.length; i++) {
                        // Promotion2 takes the image first, so a row ["12", "Sale", "Text",
                        // "a.jpg", ...] becomes Promotion2("a.jpg", "12", "Sale", "Text", ...).
                        promotions.add(new Promotion2(promotionImages[i], promotionIds[i], promotionHeaders[i], promotionDescriptions[i], promotionStartDates[i], promotionEndDates[i], promotionPdfs[i]));
                    }

                    if (this.context != null) {
                        promotionAdapter = new PromotionsAdapter2(this.context, promotions, this);
                        promotionsRecycler.setAdapter(promotionAdapter);
                    }
                    pageIndex++;
                    // This flag is set on success and cleared when the "no more data" dialog is
                    // dismissed or a reply fails to parse. updateListVisibility reads it last.
                    hasMoreFilteredPromotions = true;
                    updateListVisibility(pageIndex);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed counts as a reply with no results, so the
                    // no-data layout shows and the progress bar stops.
                    pageIndex++;
                    hasMoreFilteredPromotions = false;
                    updateListVisibility(pageIndex);
                    return;
                }
            default:
                return;
        }
    }

    @Override
    public void onResponse(String response, String dataMessage, String[] resultKeys, String tag, String[] paramkeys, String[] paramValues) {
        // Every successful reply goes to the parser. The request parameters sent back with it are
        // not used.
        handleResponse(response, dataMessage, resultKeys, tag);
    }

    @Override
    public void onFailure(String tag, String errorMessage, String[] paramkeys, String[] paramValues) {
        // Shown only while attached and while the activity is not finishing. The list state is
        // left unchanged.
        if (this.context != null) {
            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setCancelable(false);
            // Both buttons only dismiss the dialog. They are set on each use because the no-data
            // dialog clears the negative button on the shared builder.
            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            alertBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }
            );
            Dialog alertDialog = alertBuilder.create();
            if (this.context != null && !this.mainActivity.isFinishing()) {
                alertDialog.show();
            }
        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Only gaining a connection matters here. Losing it does not hide anything already shown.
        if (isConnected) {
            if (!this.hasLoadedPromotions) {
                // The flag is set before loading, so another "connected" event during the request
                // does not start a duplicate load.
                this.hasLoadedPromotions = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                promotionsParentLayout.setVisibility(View.VISIBLE);
                loadPromotions();
            }

            if (!this.countriesRequested) {
                // Same rule for countries: it is set first, and the load is retried only if it was
                // never started.
                this.countriesRequested = true;
                loadCountries();
            }
        }
    }

    public void showSnackbar(String message) {
        // The layout params are cast to FrameLayout, so the snackbar view must sit in a FrameLayout
        // parent.
        Snackbar snackbar = Snackbar.make(promotionsLayout, message, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        // Bottom gravity pins the bar to the lower edge of that parent.
        params.gravity = Gravity.BOTTOM;
        sbView.setLayoutParams(params);
        snackbar.show();
    }

    /**
     * Set in onCreate only when hosted by MainActivity.
     */
    AnalyticsApplication application;
    Tracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mainActivity is set by onAttach, which runs first. One screen-view hit is sent each time
        // the fragment is created.
        if (mainActivity != null) {
            application = (AnalyticsApplication) mainActivity.getApplication();
            tracker = application.getGlobalTracker();
            tracker.setScreenName("Promotions Main Page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // The monitor is initialized here with the fragment's context before onResume() looks up its
        // instance.
        InternetAvailabilityChecker.init(this.context);
    }

    /**
     * Resets the shared pageIndex even when nothing is cleared. The list is emptied through its
     * adapter so the view redraws, and with no adapter yet the list is left as it is.
     */
    public void clearPromotions() {
        pageIndex = 0;
        if (promotionAdapter != null) {
            promotions.clear();
            promotionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern as clearPromotions, for the country spinner.
     */
    public void clearCountries() {
        pageIndex = 0;
        if (countryAdapter != null) {
            countries.clear();
            countryAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern, for the city spinner. Both the country listener and loadEmirates call it.
     */
    public void clearEmirates() {
        pageIndex = 0;
        if (emirateAdapter != null) {
            emirates.clear();
            emirateAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Same pattern, for the store spinner. Both the city listener and loadStores call it.
     */
    public void clearStores() {
        pageIndex = 0;
        if (storeAdapter != null) {
            stores.clear();
            storeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A null result means there is no active network, and every caller treats that as offline.
     */
    public NetworkInfo getActiveNetwork() {
        // Needs an attached context, and is called before every load and in the spinner listeners.
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            return cm.getActiveNetworkInfo();
        }
        return null;
    }

    /**
     * Flips the panel's state. The filter row and the Apply button both call it.
     */
    public void toggleFilter() {
        if (filterLayout.isExpanded()) {
            filterLayout.collapse();
        } else {
            filterLayout.expand();
        }
    }

}
