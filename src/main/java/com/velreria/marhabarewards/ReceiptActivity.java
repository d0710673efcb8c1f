/*
 * Shows the receipts a server endpoint returns for the stored user and a chosen date, in a
 * RecyclerView. loadReceipts clears the rows and sends a ServerRequest with this activity as
 * listener. The reply comes back through onResponse into handleResponse, which either shows a
 * no-data dialog or turns the JSON result array into RewardItem rows; onFailure shows the error
 * text instead. InternetAvailabilityChecker reports connectivity between onResume and onPause, and
 * a change from offline to online triggers a load. The receipts list, the loadedPages counter that
 * controls list visibility, the connected flag and selectedDate are shared by these paths.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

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
import com.tsongkha.spinnerdatepicker.DatePicker;
import com.tsongkha.spinnerdatepicker.SpinnerDatePickerDialogBuilder;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own connectivity listener and the ResponseListener passed to each
 * ServerRequest, so every network reply and connectivity change lands in its methods.
 */
public class ReceiptActivity extends AppCompatActivity implements InternetConnectivityListener,ServerRequest.ResponseListener {

    //datamodel

    private List<RewardItem> receipts;


    RecyclerView receiptsList;
    RecyclerView.LayoutManager layoutManager;

    private ReceiptsAdapter adapter;

    Calendar calendar=Calendar.getInstance(TimeZone.getDefault());



    TextView myReceiptsLabel,toolbarBack,chooseDateLabel;
    Typeface ralewayRegular,helvetica;
    ImageView dateButton,noInternetIcon;

    /**
     * Scratch data for one reply: table holds one row per result object and one column per web
     * key, and the per-column arrays are rebuilt from it on every successful reply.
     */
    private JSONArray resultArray=null;
    String [] dates,times,storeNumbers,receiptNumbers,items,amounts,ids,vats,subtotals,points;
    private String[][] table ;

    InternetAvailabilityChecker connectivityMonitor;

    CircularProgressBar progressBar;

    /**
     * Number of replies handled since the last clearReceipts; updateListVisibility shows the list
     * only when this is exactly 1.
     */
    int loadedPages=0;

    /**
     * One builder is shared by the info and error dialogs; each use sets the title, message,
     * cancelable flag and buttons again before create.
     */
    AlertDialog.Builder dialogBuilder;

    /**
     * Last known connection state, so onInternetConnectivityChanged loads only when it goes from
     * offline to online, not on every connected callback.
     */
    boolean connected=false;

    /**
     * Called after each counted reply: a count of 1 makes the list visible and stops the
     * indefinite spinner; any other count hides the list.
     */
    private void updateListVisibility(int loadedpages){
        if(loadedpages==1){
            receiptsList.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);}
        else receiptsList.setVisibility(View.INVISIBLE);

    }

    Tracker tracker;
    AnalyticsApplication application;

    /**
     * Sent as the date form field on every load, in year-month-day form with zero-padded parts;
     * the picker callback overwrites it.
     */
    String selectedDate="2000-01-01";

    /**
     * Only the receipt page type is handled; any other page type falls through the switch and does
     * nothing.
     */
    public void handleResponse(String response, String emptyTag, String[] webKeys, String pageType) {

        switch (pageType) {
            case "receipt":
                // A reply containing the empty tag (NoData from loadReceipts) still counts as a
                // loaded page, so the already cleared list becomes visible and empty before the
                // info dialog appears.
                if (response.contains(emptyTag)) {
                    loadedPages++;
                    updateListVisibility(loadedPages);

                    if(getApplicationContext()!=null){
                        dialogBuilder.setTitle("Info");
                        dialogBuilder.setMessage("No more data available");
                        dialogBuilder.setCancelable(false);

                        dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        Dialog dialog=dialogBuilder.create();
                        // The dialog is shown only while the activity is not finishing, since
                        // showing a window for a finishing activity can fail with a bad token
                        // error.
                        if(!this.isFinishing()){
                            dialog.show();}

                    }


                } else {
                    try {
                        responseJson = new JSONObject(response);
                        resultArray = responseJson.getJSONArray("result");
                        // Columns follow the order of webKeys; getString throws JSONException on a
                        // missing key, which aborts the whole reply before any row is added to
                        // receipts.
                        table = new String[resultArray.length()][webKeys.length];
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject resultObject = resultArray.getJSONObject(i);
                            for(int j=0;j<webKeys.length;j++){
                                table[i][j] = resultObject.getString(webKeys[j]);
                                if(table[i][j]=="null")table[i][j]="";
                            }
                        }
                        List<String> Dates=new ArrayList<>();
                        List<String> Times=new ArrayList<>();
                        List<String> StoreNumbers=new ArrayList<>();
                        List<String> ReceiptNumbers=new ArrayList<>();
                        List<String> Items=new ArrayList<>();
                        List<String> Amounts=new ArrayList<>();
                        List<String> Ids=new ArrayList<>();
                        List<String> Vats=new ArrayList<>();
                        List<String> Subtotals=new ArrayList<>();
                        List<String> Points=new ArrayList<>();

                        // Each column of table is copied into its own list and then into an array,
                        // so index i in every array refers to result object i.
                        for(int i=0;i<resultArray.length();i++){
                            Collections.addAll(Dates,table[i][0]);
                            Collections.addAll(Times,table[i][1]);
                            Collections.addAll(StoreNumbers,table[i][2]);
                            Collections.addAll(ReceiptNumbers,table[i][3]);
                            Collections.addAll(Items,table[i][4]);
                            Collections.addAll(Amounts,table[i][5]);
                            Collections.addAll(Ids,table[i][6]);
                            Collections.addAll(Vats,table[i][7]);
                            Collections.addAll(Subtotals,table[i][8]);
                            Collections.addAll(Points,table[i][9]);
                        }
                        dates=Dates.toArray(new String[0]);
                        times=Times.toArray(new String[0]);
                        storeNumbers=StoreNumbers.toArray(new String[0]);
                        receiptNumbers=ReceiptNumbers.toArray(new String[0]);
                        items=Items.toArray(new String[0]);
                        amounts=Amounts.toArray(new String[0]);
                        ids=Ids.toArray(new String[0]);
                        vats=Vats.toArray(new String[0]);
                        subtotals=Subtotals.toArray(new String[0]);
                        points=Points.toArray(new String[0]);


                        // Arguments are passed in webKeys order (date, time, store number, receipt
                        // number, items, amount, id, vat, subtotal, points), so reordering the
                        // keys in loadReceipts changes which value lands in which field. A result
                        // array of 3 objects appends 3 RewardItems.
                        for (int i = 0; i < dates.length; i++) {
                            receipts.add(new RewardItem(
                                    dates[i],
                                    times[i],
                                    storeNumbers[i],
                                    receiptNumbers[i],
                                    items[i],
                                    amounts[i],
                                    ids[i],
                                    vats[i],
                                    subtotals[i],
                                    points[i]));
                        }

                        // A new adapter wraps the same receipts list on each reply; the step is
                        // skipped while the activity is finishing.
                        if(!this.isFinishing()&&getApplicationContext()!=null){
                        adapter = new ReceiptsAdapter(this, receipts);
                        receiptsList.setAdapter(adapter);}

                        loadedPages++;

                        updateListVisibility(loadedPages);

                    } catch (JSONException e) {
                        // On a parse error the count and list visibility stay as they were, and
                        // the spinner keeps spinning.
                        e.printStackTrace();
                    }
                }
                break;
        }
    }



    /**
     * Holds the most recently parsed reply; only handleResponse uses it.
     */
    JSONObject responseJson;

    @Override
    public void onResponse(String response, String emptyTag, String[] webKeys, String pageType, String[] formKeys, String[] formValues) {
        handleResponse(response,emptyTag,webKeys,pageType);
    }

    @Override
    public void onFailure(String pageType, String error, String[] formKeys, String[] formValues) {
        if(!this.isFinishing()) {
            dialogBuilder.setTitle("Oops!");
            dialogBuilder.setMessage(error);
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

            Dialog dialog=dialogBuilder.create();

            if(!this.isFinishing()){
                dialog.show();}

        }
    }

    @Override
    public void onInternetConnectivityChanged(boolean connected) {
        if(connected&&!this.connected){
            this.connected=true;
            this.noInternetIcon.setVisibility(View.INVISIBLE);
            loadReceipts();

        }
        else if(!connected){
            this.connected=false;
            this.noInternetIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Maps 1 to 12 onto three-letter English month abbreviations and returns null for any other
     * number; the picker passes its zero-based month index plus one, so index 0 maps to Jan.
     */
    public String monthName(int num) {
        String month=null;
        switch (num){
            case 1:
                month="Jan";
                break;
            case 2:
                month="Feb";
                break;
            case 3:
                month="Mar";
                break;
            case 4:
                month="Apr";
                break;
            case 5:
                month="May";
                break;
            case 6:
                month="Jun";
                break;
            case 7:
                month="Jul";
                break;
            case 8:
                month="Aug";
                break;
            case 9:
                month="Sep";
                break;
            case 10:
                month="Oct";
                break;
            case 11:
                month="Nov";
                break;
            case 12:
                month="Dec";
                break;


        }

        return month;
    }

    /**
     * Looks up views from activity_receipt and creates the empty receipts list and the dialog
     * builder, so it must run after setContentView and before any load.
     */
    public void initViews(){
        receiptsList=findViewById(R.id.recyclerReceiptsParent);
        receipts=new ArrayList<>();
        myReceiptsLabel=findViewById(R.id.tvMyReceiptsLabel);
        toolbarBack=findViewById(R.id.tvToolbarBack);
        chooseDateLabel=findViewById(R.id.tvChooseDate);
        dateButton=findViewById(R.id.ivReceiptsDate);
        RelativeLayout receiptLayout=findViewById(R.id.receiptLayout);
        RelativeLayout mainparent=findViewById(R.id.Mainparent);
        progressBar=findViewById(R.id.receiptProgressbar);
        dialogBuilder=new AlertDialog.Builder(this);
        noInternetIcon=findViewById(R.id.ivReceiptNoInternet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (AnalyticsApplication) getApplication();
        tracker = application.getGlobalTracker();
        tracker.setScreenName("Receipt Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_receipt);
        // Must come before onResume, which calls InternetAvailabilityChecker.getInstance.
        InternetAvailabilityChecker.init(this);
        initViews();
        loadFonts();
        applyTypefaces();


        layoutManager = new LinearLayoutManager(getApplicationContext());
        receiptsList.setLayoutManager(layoutManager);

        receiptsList.setItemAnimator(new DefaultItemAnimator());
        receiptsList.setAdapter(adapter);
        String []times={"8:12 AM","5:36 PM","5:25 PM","2:05 AM","5:00PM"};
        String []dates={"02 Jun 2018","31 May 2018","28 May 2018","20 May 2018","15 May 2018"};
        String []stores={"Fujairah Branch","Bur Dubai","Al Yahar","Al Yahar","Abu Dhabi"};
        String []receiptno={"6007500700391806021212","6007500700391806054251","6007500700391806050256","6007500700391806050126","600750070039180606012"};
        String []items={"15","9","5","3","10"};
        String []amounts={"1335.65","635.00","396.70","256.26","1230.25"};



        // With no active network nothing is requested and the offline icon is shown;
        // onInternetConnectivityChanged triggers the first load later.
        if(getNetworkInfo()!=null){
            connected=true;
            noInternetIcon.setVisibility(View.INVISIBLE);
            loadReceipts();
        }else {
            connected=false;
            noInternetIcon.setVisibility(View.VISIBLE);
        }

        toolbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Each tap opens a spinner date picker preset to today; picking a date updates the label
        // and selectedDate, then reloads if a network is active.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                calendar = Calendar.getInstance();
                SpinnerDatePickerDialogBuilder builder = new SpinnerDatePickerDialogBuilder();
                builder.context(ReceiptActivity.this);
                builder.dialogTheme(R.style.Theme_AppCompat_DayNight_Dialog_MinWidth);
                builder.callback((DatePicker view, int year, int monthOfYear, int dayOfMonth) -> {
                        // monthOfYear is zero-based: for day 5 and month index 2 the label reads
                        // 05-Mar- followed by the year, and selectedDate becomes the year followed
                        // by -03-05.
                        int selectedMonth=monthOfYear+1;
                        chooseDateLabel.setText(String.format("%02d",dayOfMonth)+
                                "-"+monthName(selectedMonth)+"-"+year);
                        selectedDate=year+"-"+String.format("%02d",selectedMonth)+"-"+String.format("%02d",dayOfMonth);
                        // Without a network the new date is kept and connected is set false, so
                        // the load triggered by the next connected callback uses it.
                        if(getNetworkInfo()!=null){
                            connected=true;
                            noInternetIcon.setVisibility(View.INVISIBLE);
                            loadReceipts();
                        }
                        else {
                            connected=false;
                            noInternetIcon.setVisibility(View.VISIBLE);
                        }
                });
                builder.showTitle(false);
                builder.showDaySpinner(true);
                builder.defaultDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                builder.maxDate(2100, 0, 0);
                builder.minDate(1950, 0, 0);
                builder.build().show();



            }
        });
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so connectivity callbacks arrive only while
        // the activity is in the foreground.
        this.connectivityMonitor.removeInternetConnectivityChangeListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        this.connectivityMonitor = InternetAvailabilityChecker.getInstance();
        this.connectivityMonitor.addInternetConnectivityListener(this);

    }

    /**
     * Resets the reply count so the next reply makes the list visible; the rows are cleared only
     * once an adapter exists, and before the first successful reply the list is still empty.
     */
    public void clearReceipts(){
        loadedPages=0;
        if(adapter!=null) {
            receipts.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Starts the progress spinner and clears the current rows before sending the request; the
     * response arrives through onResponse or onFailure.
     */
    public void loadReceipts(){
        progressBar.setIndeterminate(true);
        clearReceipts();
        // When the first stored user detail equals the marker !@#, no request is sent and the
        // spinner keeps spinning; otherwise the third detail is sent as the user field.
        String [] userdetails=PrefsStore.getUserDetails(getApplicationContext());
        if(!userdetails[0].equals("!@#")){

            String []formKeys={"user","date","datakey"};
            String []formValues={userdetails[2],selectedDate,getResources().getString(R.string.datakey)};
            // handleResponse reads these ten columns by position, so this order must match the
            // RewardItem argument order there.
            String []webKeys={"Date","Time","StoreNumber","ReceiptNo","Items","Amount","ID","vat","subtotal","points"};
            String url=getResources().getString(R.string.url)+"p_user_billheader.php";

            // A load still in flight is dropped, so only this reply fills the cleared list.
            new ServerRequest(getApplicationContext()).cancelRequests("receipt");
            // The empty tag NoData and page type receipt are passed back to onResponse, where
            // handleResponse uses them to pick the receipt case and detect an empty result.
            new ServerRequest(getApplicationContext(),url,formKeys,formValues,"NoData",webKeys,"receipt",null,this);

        }
    }

    /**
     * loadFonts must run first, since the typeface fields are null until then.
     */
    public void applyTypefaces(){
        myReceiptsLabel.setTypeface(ralewayRegular);
        toolbarBack.setTypeface(ralewayRegular);
        chooseDateLabel.setTypeface(helvetica);


    }

    public void loadFonts(){
        ralewayRegular=Typeface.createFromAsset(getResources().getAssets(),"fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getResources().getAssets(),"fonts/Raleway-Bold.ttf");
        helvetica=Typeface.createFromAsset(getResources().getAssets(),"fonts/Helvetica-Regular.ttf");
    }

    /**
     * Returns null when there is no ConnectivityManager or no active network; callers treat null
     * as offline.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            return conMgr.getActiveNetworkInfo();
        }
        return null;
    }
}
