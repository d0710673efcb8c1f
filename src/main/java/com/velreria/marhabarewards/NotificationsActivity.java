/*
 * Shows the signed-in user's notifications, fetched from the server, in a RecyclerView. onCreate
 * records an analytics screen view, subscribes to the "MR" topic, prepares the views and fonts,
 * and checks the network once. If online, it calls loadNotifications, which posts a request tagged
 * "notify" through ServerRequest. Replies come back through onResponse into handleResponse.
 * handleResponse parses the "result" array into table, turns it into NotificationItem objects and
 * installs a new adapter. Connectivity events are received only between onResume and onPause, and
 * they trigger one load after an offline start. updateVisibility uses loadCount and hasData to
 * decide whether the list shows.
 */
package com.velreria.marhabarewards;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.firebase.messaging.FirebaseMessaging;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener {

    TextView titleLabel,backButton;
    RecyclerView notificationsList;
    AnalyticsApplication app;
    Tracker tracker;
    InternetAvailabilityChecker networkReceiver;
    /**
     * Set true once a network is seen, either at creation or by a connect event. Nothing sets it
     * back to false afterwards, so later reconnects never reload the list.
     */
    boolean connected=false;
    private List<NotificationItem> notifications;

    Typeface typeface;

    androidx.appcompat.app.AlertDialog.Builder dialogBuilder;
    JSONObject response;
    private JSONArray results = null;
    /**
     * One row per entry of the "result" array and one column per heading, filled in by
     * handleResponse; rows keep the server's order.
     */
    private String table[][];
    NotificationsAdapter adapter;

    String notificationIds[];
    String notificationDates[];
    String notificationHeaders[];
    String notificationDescriptions[];
    String readFlags[];
    /**
     * loadNotifications resets this to 0 and each "notify" response adds one, so the first reply
     * after a load makes updateVisibility see 1.
     */
    int loadCount=0;
    boolean hasData=false;
    CircularProgressBar progressBar;
    ImageView noInternetImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("Feeds Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_notifications);

        // The topic subscription is requested again each time the activity is created.
        FirebaseMessaging.getInstance().subscribeToTopic("MR");
        // The checker is initialised here so that onResume, which always follows onCreate, can
        // fetch its instance.
        InternetAvailabilityChecker.init(this);
        initViews();
        loadFonts();
        applyTypeface();

        // Overwrites the promo values that the messaging service's data handler saved, using
        // "fromnotification" and an empty source.
        PrefsStore.saveNotificationPromo(getApplicationContext(), "fromnotification", "");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        notificationsList.setLayoutManager(layoutManager);
        notificationsList.setItemAnimator(new DefaultItemAnimator());
        // adapter is still null here; handleResponse installs the real adapter once data arrives.
        notificationsList.setAdapter(adapter);

        String headers[] = {"Hurry...! Hot Deals Expire Soon",
                "Monthly points expired",
                "Hurry...! Hot Deals Expire Soon",
                "Hurry...! Hot Deals Expire Soon",
                "Hurry...! Hot Deals Expire Soon"
        };

        String times[] = {"2 Hours ago",
                "1 Day ago",
                "31 June 2018",
                "31 June 2018",
                "31 June 2018"
        };

        String desc[] = {"Donec nec justo eget felis facilisis fermentum. Aliquam porttitor mauris sit amet orci. Aenean dignissim pellentesque felis.",
                "Morbi in sem quis dui placerat ornare. Pellentesque odio nisi, euismod in, pharetra a, ultricies in, diam. Sed arcu. Cras consequat.",
                "Lorem ipsum dolor sit amet, consectetuer adipiscing elit. Donec odio. Quisque volutpat mattis eros. Nullam malesuada erat ut turpis. Suspendisse urna nibh, viverra non, semper suscipit, posuere a, pede.",
                "Donec nec justo eget felis facilisis fermentum. Aliquam porttitor mauris sit amet orci. Aenean dignissim pellentesque felis.",
                "Donec nec justo eget felis facilisis fermentum. Aliquam porttitor mauris sit amet orci. Aenean dignissim pellentesque felis."};

        // Only an initial check; a later reconnect is handled by onInternetConnectivityChanged.
        if (getActiveNetworkInfo() != null) {
            connected = true;

            // The no-internet image is hidden only when a load is actually started.
            noInternetImage.setVisibility(View.INVISIBLE);
            loadNotifications();
        }
        else{
            connected = false;
            noInternetImage.setVisibility(View.VISIBLE);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so connectivity events reach the activity only
        // while it is in the foreground.
        networkReceiver.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        networkReceiver = InternetAvailabilityChecker.getInstance();
        networkReceiver.addInternetConnectivityListener(this);
    }

    @Override
    public void onInternetConnectivityChanged(boolean connectionStatus) {


        if (connectionStatus) {
            // After an offline start only the first connect event loads the list.
            if (!connected) {
                connected = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                loadNotifications();
            }
        }

    }

    private void loadNotifications(){

        loadCount=0;
        String details[] = PrefsStore.getUserDetails(getApplicationContext());
        // A request is sent only when the first stored user detail differs from "!@#". Otherwise
        // nothing is requested and loadCount stays 0.
        if (!details[0].equals("!@#")) {

            String[] headings = {"user",  "datakey"};
            // details[3] is sent as "user", so getUserDetails must return at least four entries.
            String[] values = {details[3], getResources().getString(R.string.datakey)};
            String path = getResources().getString(R.string.url) + "p_user_notifications.php";
            String returnItems[] = {"ID","Date","NHeader","NDescription","ReadFlag"};

            // Tag "notify" routes the reply to the "notify" cases of handleResponse and onFailure.
            // "NoData" is the marker that handleResponse looks for to detect an empty result.
            new ServerRequest(getApplicationContext(), path, headings, values, "NoData",returnItems, "notify", null, this);
        }


    }

    /**
     * Posts the id and new flag with tag "flag". Neither handleResponse nor onFailure has a "flag"
     * case, so the reply and any failure are not acted on here.
     */
    public void updateNotificationFlag(String id,String flag){

        String details[] = PrefsStore.getUserDetails(getApplicationContext());
        if (!details[0].equals("!@#")) {

            String[] headings = {"user", "id","flag","datakey"};
            String[] values = {details[3], id,flag, getResources().getString(R.string.datakey)};
            String path = getResources().getString(R.string.url) + "p_user_updnotification.php";
            String returnItems[] = {""};

            new ServerRequest(getApplicationContext(), path, headings, values, "NoData",returnItems, "flag", null, this);
        }

    }

    @Override
    public void onResponse(String result, String nullResponse, String headings[],String tag, String values[],String returnItems[]) {
        // Only result, marker, headings and tag are used. The headings array supplied by the
        // callback gives the JSON keys read for each column.
        handleResponse(result, nullResponse,headings, tag);

    }

    @Override
    public void onFailure(String tag, String message, String headings[], String values[]) {

        // Only "notify" failures reach the user; any other tag leaves the switch without effect.
        switch (tag) {
            case "notify":
                if (getApplicationContext() != null) {
                    if (!isFinishing()) {
                        dialogBuilder.setTitle("Oops!");
                        dialogBuilder.setMessage(message);
                        // Back presses and outside taps cannot dismiss the dialog. Each button has
                        // an empty listener, and AlertDialog buttons close the dialog by default.
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        // dialogBuilder is shared with the no-data dialog, so create uses whatever
                        // title, message and buttons were last set on it.
                        Dialog dialog = dialogBuilder.create();
                        if (!(isFinishing())) {
                            dialog.show();
                        }
                    }
                }
                break;
        }
    }

    public void handleResponse(String result, String nullResponse, String[] headings,String tag) {


        switch (tag) {
            case "notify":

                // A reply containing the marker anywhere counts as empty. It still adds one to
                // loadCount and hides the list through updateVisibility.
                if (result.contains(nullResponse)) {

                    loadCount++;
                    hasData=false;
                    updateVisibility(loadCount);
                    if (getApplicationContext() != null) {
                        if (!isFinishing()) {
                            dialogBuilder.setTitle("Info");
                            dialogBuilder.setMessage("No more data available");
                            dialogBuilder.setCancelable(false);
                            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                            Dialog dialog = dialogBuilder.create();
                            if (!(isFinishing())) {
                                dialog.show();
                            }
                        }
                    }
                }
                else {

                    try {

                        response = new JSONObject(result);
                        results = response.getJSONArray("result");
                        // Sized from the reply: for example, 3 results and 5 headings give a 3×5
                        // table.
                        table = new String[results.length()][headings.length];

                        for (int j = 0; j < results.length(); j++) {
                            JSONObject c = results.getJSONObject(j);
                            for (int i = 0; i < headings.length; i++) {
                                // org.json's getString returns the text "null" for a JSON null,
                                // and the next check turns that into an empty string. Missing keys
                                // throw instead.
                                table[j][i] = c.getString(headings[i]);
                                if ("null".equals(table[j][i])) {
                                    table[j][i] = "";
                                }
                            }
                        }

                    } catch (JSONException e) {
                        // A parse error drops the partly read results, so the list is not built.
                        e.printStackTrace();
                        // results is cleared so the check below falls into the no-data branch.
                        results = null;
                    }
                    if (results!=null) {

                        List<String> notificationIdsList = new ArrayList<>();
                        List<String> notificationDatesList = new ArrayList<>();
                        List<String> notificationHeadersList = new ArrayList<>();
                        List<String> notificationDescriptionsList = new ArrayList<>();
                        List<String> readFlagsList = new ArrayList<>();

                        // Columns 0 to 4 are read as id, date, header, description and read flag.
                        // The headings array must therefore have at least five entries, in that
                        // order.
                        for (int j = 0; j < results.length(); j++) {
                            Collections.addAll(notificationIdsList, table[j][0]);
                        }

                        for (int j = 0; j < results.length(); j++) {
                            Collections.addAll(notificationDatesList, table[j][1]);
                        }

                        for (int j = 0; j < results.length(); j++) {
                            Collections.addAll(notificationHeadersList, table[j][2]);
                        }

                        for (int j = 0; j < results.length(); j++) {
                            Collections.addAll(notificationDescriptionsList, table[j][3]);
                        }

                        for (int j = 0; j < results.length(); j++) {
                            Collections.addAll(readFlagsList, table[j][4]);
                        }

                        notificationIds = notificationIdsList.toArray(new String[notificationIdsList.size()]);
                        notificationDates = notificationDatesList.toArray(new String[notificationDatesList.size()]);
                        notificationHeaders = notificationHeadersList.toArray(new String[notificationHeadersList.size()]);
                        notificationDescriptions = notificationDescriptionsList.toArray(new String[notificationDescriptionsList.size()]);
                        readFlags = readFlagsList.toArray(new String[readFlagsList.size()]);

                        for (int i = 0; i < notificationIds.length; i++) {

                            // Items are appended to the existing list; the list loads only once.
                            notifications.add(new NotificationItem(notificationIds[i], notificationDates[i],
                                    notificationHeaders[i], notificationDescriptions[i],readFlags[i]));
                        }

                        if (!isFinishing()) {
                            if (getApplicationContext() != null) {

                                // A fresh adapter is built over the whole notifications list each
                                // time a reply is parsed.
                                adapter = new NotificationsAdapter(this, notifications);
                                notificationsList.setAdapter(adapter);
                            }
                        }

                        // Both outcomes add one to loadCount, so each reply counts once however it
                        // ends.
                        loadCount++;
                        hasData=true;
                    }
                    else{
                        loadCount++;
                        hasData=false;
                    }
                    updateVisibility(loadCount);
                }
              break;
        }

    }

    public void initViews() {

        dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        titleLabel = findViewById(R.id.tvNotificationsLabel);
        notificationsList = findViewById(R.id.recyclerNotificationsParent);
        backButton = findViewById(R.id.tvToolbarBack);
        // Created here, before any request is sent, because handleResponse appends to this list.
        notifications = new ArrayList<>();
        progressBar = findViewById(R.id.notifyProgressbar);
        noInternetImage = findViewById(R.id.ivNotifyNoInternet);
    }

    /**
     * Relies on initViews and loadFonts having run first, which is the order onCreate uses.
     */
    public void applyTypeface() {
        titleLabel.setTypeface(typeface);
        backButton.setTypeface(typeface);
    }

    public void loadFonts() {
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
    }

    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Returns null when there is no connectivity manager or no active network; onCreate treats
        // null as offline.
        return connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
    }

    private void updateVisibility(int loadCount) {

        // A count of 1 means the first reply since loadNotifications: the list shows if hasData is
        // true, is removed from layout otherwise, and the progress bar leaves indeterminate mode.
        // Any other count, for example 2 after a second reply without a new load, makes the list
        // invisible.
        if (loadCount == 1) {

            if (hasData) {
                notificationsList.setVisibility(View.VISIBLE);
            } else {

                notificationsList.setVisibility(View.GONE);
            }
            progressBar.setIndeterminate(false);

        } else {

            notificationsList.setVisibility(View.INVISIBLE);
        }
    }
}
