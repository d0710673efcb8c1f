/*
 * Shows one receipt and its line items. The receipt number from the starting intent's string
 * extras is drawn as a CODE_128 barcode at creation. The line items are requested from the server
 * with the stored user details, either at creation when a network is active or on the first
 * connectivity callback that reports online. Replies reach parseReceiptData through onResponse; it
 * turns the "result" array into ProductItem rows for the RecyclerView, writes the intent's header
 * values into their views and advances loadCount. updateProgressVisibility reads loadCount and
 * hasData to decide whether the product section is shown and whether the progress bar keeps
 * spinning. The connectivity listener is registered in onResume and removed in onPause, and every
 * dialog is built from the one shared alertBuilder.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.Tracker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt detail screen: shows the header values passed in the starting intent at once, then
 * fetches the line items from the server. It is notified of network changes through InternetConnectivityListener, and gets
 * server results through ServerRequest.ResponseListener.
 */
public class ReceiptsDetailActivity extends AppCompatActivity implements InternetConnectivityListener,ServerRequest.ResponseListener {

    /*-----------|TEXT VIEWS|-------------*/
    TextView toolbarBack,branchText,totalLabel,priceAmount,priceValue,itemLabel,itemNumber,summaryLabel,subTotalLabel,subtotalPrice,subtotalValue,vatLabel,
            vatPrice,vatValue,grandTotalLabel,grandTotalPrice,grandTotalValue,myClubLabel,earnedPoints,totalEarnedPoints,totalEarnedPointsValue,transactionDetails,transactionIdLabel,transactionIdValue,
            dateTimeLabel,timeText,dateText,receiptNumberLabel,barcodeText,contactUsText,mailUsText;

    /*-----------|IMAGE VIEWS|------------*/
    ImageView barcodeImage,noInternetImage;

    /*-----------|RELATIVE LAYOUT|-----------*/
    RelativeLayout contactUsLayout,mailUsLayout,productParentLayout;

    /*-----------|STRING VARIABLES FOR STORING DATA|-----------*/
    String receiptTime,receiptDate,branchName,receiptNumber,itemCount,totalPrice,vatAmount,subtotalAmount,pointsEarned;

    /*-----------|BITMAP|-------------*/
    Bitmap barcodeBitmap;

    /*-----------|JSONARRAY AND JSONOBJECT|---------------*/
    private JSONArray resultArray = null;
    /**
     * Last reply parsed by parseReceiptData; its "result" array is kept in resultArray and read
     * again when the per-column lists are built.
     */
    JSONObject responseJson;

    /*-----------|RECYCLERVIEW AND ITS COMPONENTS|-----------*/
    RecyclerView productList;
    /**
     * Stays null until the first successful parse creates it, so clearProducts does nothing before
     * then and onCreate attaches a null adapter.
     */
    private ReceiptDetailsAdapter productAdapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Created in bindViews and handed to the adapter; parseReceiptData appends to it and
     * clearProducts empties it at the start of each load.
     */
    private List<ProductItem> productItems;

    /*-----------|TYPEFACES|--------*/
    Typeface boldFont,regularFont,helveticaFont;

    /*-----------|GOOGLE ANALYTICS VARIABLE|--------------*/
    Tracker tracker;
    AnalyticsApplication app;

    /*-----------|ALERT DAILOG|----------*/
    AlertDialog.Builder alertBuilder;

    /*-----------|CIRCULAR PROGRESSBAR|--------*/
    CircularProgressBar progressBar;

    /*-----------|INDIVIDUAL DETAILS FOR A PRODUCT|-----------*/
    String[] productNames,productQuantities,productPrices,productBarcodes;

    /*-----------|NETWORK MONITOR VARIABLE|------*/
    InternetAvailabilityChecker networkMonitor;

    /*-----------|INT AND BOOLEAN VARIABLES|---------*/
    int loadCount = 0;
    /**
     * loadCount counts finished loads, whether they succeeded, returned no data or failed to
     * parse; isConnected becomes true once a load has been started for an online network, and
     * hasData records whether the last finished load produced rows.
     */
    boolean isConnected = false,hasData = false;

    /*-----------|2-D ARRAY TO STORE RECEIPT DETAILS|---------*/
    private String[][] productTable;


    /**
     * Returns "UTF-8" at the first character above 0xFF, otherwise null so that no character-set
     * hint is passed to the encoder; for example "12345" gives null, while any text holding a
     * character such as U+0100 gives "UTF-8".
     */
    private static String findEncoding(CharSequence contents) {
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }
        return null;
    }

    /**
     * Applies one size to the body labels and values; toolbarBack, branchText, summaryLabel,
     * myClubLabel and transactionDetails are left out, so they keep their layout sizes.
     */
    private void setTextSizes(float size){

        totalLabel.setTextSize(size);
        priceAmount.setTextSize(size);
        priceValue.setTextSize(size);
        itemLabel.setTextSize(size);
        itemNumber.setTextSize(size);
        subTotalLabel.setTextSize(size);
        subtotalPrice.setTextSize(size);
        subtotalValue.setTextSize(size);
        vatLabel.setTextSize(size);
        vatPrice.setTextSize(size);
        vatValue.setTextSize(size);
        grandTotalLabel.setTextSize(size);
        grandTotalPrice.setTextSize(size);
        grandTotalValue.setTextSize(size);
        earnedPoints.setTextSize(size);
        totalEarnedPoints.setTextSize(size);
        totalEarnedPointsValue.setTextSize(size);
        transactionIdLabel.setTextSize(size);
        transactionIdValue.setTextSize(size);
        dateTimeLabel.setTextSize(size);
        timeText.setTextSize(size);
        dateText.setTextSize(size);
        receiptNumberLabel.setTextSize(size);
        barcodeText.setTextSize(size);
        contactUsText.setTextSize(size);
        mailUsText.setTextSize(size);

    }


    /**
     * A count of 1 is the only case that can show the product section, and only when hasData is
     * true; it also ends the spinner's indeterminate mode. Any other count hides the section:
     * onCreate calls this with 0, so the section stays hidden while the first load is pending, and
     * a later call with 1 and hasData true reveals it.
     */
    private void updateProgressVisibility(int loads){
        if (loads==1){
            if (hasData){
                productParentLayout.setVisibility(View.VISIBLE);
            } else {
                productParentLayout.setVisibility(View.INVISIBLE);
            }
            progressBar.setIndeterminate(false);
        } else {
            productParentLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Copies the intent extras into their views, with totalPrice written to both priceAmount and
     * grandTotalPrice. It is called only after a successful parse, so an empty or unparseable
     * reply leaves these views as the layout defined them.
     */
    private void populateDetails(){

        branchText.setText(branchName);
        priceAmount.setText(totalPrice);
        itemNumber.setText(itemCount);
        subtotalPrice.setText(subtotalAmount);
        vatPrice.setText(vatAmount);
        grandTotalPrice.setText(totalPrice);
        totalEarnedPoints.setText(pointsEarned);
        dateText.setText(receiptDate);
        timeText.setText(receiptTime);
        barcodeText.setText(receiptNumber);
    }

    /**
     * Returns null for null contents or when encode throws IllegalArgumentException, while a
     * WriterException is passed to the caller. The matrix is turned into row-major ARGB pixels,
     * black for set modules and white otherwise.
     */
    Bitmap createBarcodeBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        String encoding = findEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            // hints stays null when findEncoding found no character above 0xFF, so the encoder
            // uses its own default.
            result = writer.encode(contentsToEncode, format, width, height, hints);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        // The size is read back from the matrix instead of reusing width and height, so the pixel
        // buffer matches whatever the encoder returned.
        int matrixWidth = result.getWidth();
        int matrixHeight = result.getHeight();
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            // Row-major index: with a 200-pixel-wide matrix, module (5, 2) lands at 2 * 200 + 5 =
            // 405.
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmapResult = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        bitmapResult.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);

        return bitmapResult;
    }

    /**
     * The literal text "null" is skipped, so no barcode is drawn for it. A WriterException is only
     * logged, and barcodeBitmap keeps its previous value, which the null check then decides on.
     */
    public void showBarcode(String barcode){
        if (!barcode.equals("null")){
            try {
                barcodeBitmap = createBarcodeBitmap(barcode,BarcodeFormat.CODE_128,200,40);
            } catch (WriterException e) {
                e.printStackTrace();
            }
            if (barcodeBitmap!=null){
                barcodeImage.setImageBitmap(barcodeBitmap);
            }
        }
    }

    /**
     * Handles only the "receipt" tag, and other tags fall through the switch untouched. A reply
     * containing the noData text counts as a finished load without rows. Otherwise each object in
     * "result" becomes one row, read in the column order given by keys; loadReceiptDetails passes
     * name, quantity, price and barcode, and columns 0 to 3 are read by position below.
     */
    public void parseReceiptData(String result,String noData,String[] keys,String tag) {
        switch (tag){
            case "receipt":
                if (!result.contains(noData)) {
                    try {
                        responseJson = new JSONObject(result);
                        resultArray = responseJson.getJSONArray("result");
                        // One row per JSON object and one column per key, so a reply with two
                        // objects and four keys gives a 2 x 4 table; a missing key makes getString
                        // throw and sends control to the catch block.
                        productTable = new String[resultArray.length()][keys.length];
                        for (int x = 0; x < resultArray.length(); x++) {
                            JSONObject obj = resultArray.getJSONObject(x);
                            for (int c = 0; c < keys.length; c++) {
                                productTable[x][c] = obj.getString(keys[c]);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A reply that does not parse counts as a load without data.
                        loadCount++;
                        hasData = false;
                        updateProgressVisibility(loadCount);
                        // Leaves the switch, so no list is built and populateDetails is not called
                        // for this reply.
                        break;
                    }
                    // Splits the table into four parallel column lists, where index k in each list
                    // comes from the k-th object of the reply.
                    List<String> productNames1 = new ArrayList<>();
                    List<String> productQuantities1 = new ArrayList<>();
                    List<String> productPrices1 = new ArrayList<>();
                    List<String> productBarcodes1 = new ArrayList<>();

                    for (int k = 0; k < resultArray.length(); k++) {

                        String[] productNamesStrings = new String[1];
                        String[] productQuantitiesStrings = new String[1];
                        String[] productPricesStrings = new String[1];
                        String[] productBarcodesStrings = new String[1];

                        productNamesStrings[0] = productTable[k][0];

                        productQuantitiesStrings[0] = (productTable[k][1]);

                        productPricesStrings[0] = productTable[k][2];

                        productBarcodesStrings[0] = (productTable[k][3]);

                        Collections.addAll(productNames1, productNamesStrings);
                        Collections.addAll(productQuantities1, productQuantitiesStrings);
                        Collections.addAll(productPrices1,productPricesStrings);
                        Collections.addAll(productBarcodes1,productBarcodesStrings);

                    }

                    productNames = productNames1.toArray(new String[productNames1.size()]);
                    productQuantities = productQuantities1.toArray(new String[productQuantities1.size()]);
                    productPrices = productPrices1.toArray(new String[productPrices1.size()]);
                    productBarcodes = productBarcodes1.toArray(new String[productBarcodes1.size()]);

                    // Appends to productItems, which clearProducts emptied when this load started,
                    // so rows from an earlier load are not kept once an adapter exists.
                    for (int t=0;t < productNames.length;t++){
                        productItems.add(new ProductItem(productNames[t],productQuantities[t],productPrices[t],productBarcodes[t]));
                    }

                    // When the activity is finishing, the rows are still collected but no adapter
                    // is attached to show them.
                    if (!isFinishing() &&getApplicationContext()!=null){
                        productAdapter = new ReceiptDetailsAdapter(ReceiptsDetailActivity.this,productItems);
                        productList.setAdapter(productAdapter);
                    }
                    populateDetails();
                    // loadCount is never reset; the details load once, at creation or on the
                    // first reconnect.
                    loadCount++;
                    hasData = true;
                    updateProgressVisibility(loadCount);
                } else {
                    // Empty reply: the load is counted with hasData false, so the product section
                    // stays hidden and an info dialog is shown.
                    loadCount++;
                    hasData = false;
                    updateProgressVisibility(loadCount);
                    if (getApplicationContext()!=null) {
                        alertBuilder.setTitle("Info");
                        alertBuilder.setMessage("No more data available");
                        alertBuilder.setCancelable(false);
                        // The Ok button has no action of its own and only closes the dialog.
                        alertBuilder.setPositiveButton("Ok", (dialog, id) -> {

                        });
                        final Dialog alert = alertBuilder.create();
                        if (!isFinishing()) {
                            alert.show();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Forwards to parseReceiptData; inputKeys and inputValues are not used here.
     */
    @Override
    public void onResponse(String response,String noDataString,String[] keys,String tagType,String[] inputKeys,String[] inputValues){
        parseReceiptData(response,noDataString,keys,tagType);
    }

    /**
     * Shows the message passed in with Ok and Cancel buttons, both of which only close the dialog.
     * loadCount is not changed, so the product section stays hidden and the spinner stays
     * indeterminate.
     */
    @Override
    public void onFailure(String errorResponse,String message,String[] inputKeys,String[] inputValues){
        if (!isFinishing()) {
            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(message);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog, id) -> {

            });
            alertBuilder.setNegativeButton("Cancel", (dialog, id) -> {

            });
            final Dialog alert = alertBuilder.create();
            if (!isFinishing()) {
                alert.show();
            }
        }
    }

    /*-----------|CALLED WHEN THE NETWORK STATE CHANGES|-------*/
    @Override
    public void onInternetConnectivityChanged(boolean isConnected){
        // Loads only on the first change from offline to online after an offline creation.
        if (isConnected&&!this.isConnected) {
            // Set before loading, so a later report of being online does not start a second
            // request.
            this.isConnected = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            loadReceiptDetails();
        }
    }

    /*-----------|ALL VIEWS ARE BINDED HERE|-------*/
    public void bindViews(){
        CoordinatorLayout receiptDetailsCoordinatorLayout;
        ScrollView nestedScrollView;
        ImageView earnedPointsIcon,contactUsIcon,mailUsIcon;

        receiptDetailsCoordinatorLayout = findViewById(R.id.receiptDetailCoordinatorLayout);
        nestedScrollView = findViewById(R.id.nestedScrollView);
        contactUsLayout = findViewById(R.id.rel_ContactUs);
        mailUsLayout = findViewById(R.id.rel_MailUs);

        earnedPointsIcon = findViewById(R.id.ivEarnedPoints);
        barcodeImage = findViewById(R.id.ivBarcode);
        contactUsIcon = findViewById(R.id.ivContactUs);
        mailUsIcon = findViewById(R.id.ivMailUs);

        toolbarBack = findViewById(R.id.tvToolbarBack);
        branchText = findViewById(R.id.tvBranch);
        totalLabel = findViewById(R.id.tvTotal);
        priceAmount = findViewById(R.id.tvPriceAmount);
        priceValue = findViewById(R.id.tvPriceValue);
        itemLabel = findViewById(R.id.tvItemLabel);
        itemNumber = findViewById(R.id.tvItemNumber);
        summaryLabel = findViewById(R.id.tvSummaryLabel);
        subTotalLabel = findViewById(R.id.tvSubTotal);
        subtotalPrice = findViewById(R.id.tvSubtotalPrice);
        subtotalValue = findViewById(R.id.tvSubtotalValue);
        vatLabel = findViewById(R.id.tvVAT);
        vatPrice = findViewById(R.id.tvVATPrice);
        vatValue = findViewById(R.id.tvVATValue);
        grandTotalLabel = findViewById(R.id.tvGrandTotal);
        grandTotalPrice = findViewById(R.id.tvGrandTotalPrice);
        grandTotalValue = findViewById(R.id.tvGrandTotalValue);
        myClubLabel = findViewById(R.id.tvMyClubLabel);
        earnedPoints = findViewById(R.id.tvEarnedPoints);
        totalEarnedPoints = findViewById(R.id.tvTotalEarnedPoints);
        totalEarnedPointsValue = findViewById(R.id.tvTotalEarnedPointsValue);
        transactionDetails = findViewById(R.id.tvTransactionDetails);
        transactionIdLabel = findViewById(R.id.tvTransactionID);
        transactionIdValue = findViewById(R.id.tvTransactionIDValue);
        dateTimeLabel = findViewById(R.id.tvDateTimeLabel);
        timeText = findViewById(R.id.tvTime);
        dateText = findViewById(R.id.tvDate);
        receiptNumberLabel = findViewById(R.id.tvReceiptNumberLabel);
        barcodeText = findViewById(R.id.tvbarcode);
        contactUsText = findViewById(R.id.tvContactUs);
        mailUsText = findViewById(R.id.tvMailUs);
        productList = findViewById(R.id.rv_productDetails);
        // productItems and alertBuilder are created here, so bindViews has to run before anything
        // that loads or shows a dialog.
        productItems = new ArrayList<>();
        alertBuilder = new AlertDialog.Builder(ReceiptsDetailActivity.this);
        progressBar = findViewById(R.id.receiptDetailProgressbar);
        productParentLayout = findViewById(R.id.rel_receiptProductParent);
        noInternetImage = findViewById(R.id.ivReceiptDetailNoInternet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast requires the application object to be an AnalyticsApplication, and the screen
        // view is sent before the layout is set.
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("Receipt Detail Page");
        tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_receipts_detail);

        // Initialised here so that getInstance in onResume, which runs after onCreate, has an
        // instance to return.
        InternetAvailabilityChecker.init(this);

        /*-----------|METHOD CALL TO BIND VIEWS|------*/
        bindViews();

        /*-----------|METHOD CALL TO INITIALIZE TYPEFACES|-------------*/
        loadFonts();

        /*-----------|METHOD CALL TO APPLY FONTS|------------*/
        applyTypefaces();

        /*--------|VARIABLES TO RECEIVE DATA FROM THE STARTING INTENT|-----------*/
        Intent receiveIntent = getIntent();

        // Header values come only from the intent; an extra that is absent reads as null, and
        // receiptNumber is used for both the barcode and the server request.
        receiptTime = receiveIntent.getStringExtra("time");
        receiptDate = receiveIntent.getStringExtra("date");
        branchName = receiveIntent.getStringExtra("branch") ;
        receiptNumber = receiveIntent.getStringExtra("receiptnumber");
        itemCount = receiveIntent.getStringExtra("itemnumber");
        totalPrice = receiveIntent.getStringExtra("TotalPrice");
        vatAmount = receiveIntent.getStringExtra("vat");
        subtotalAmount = receiveIntent.getStringExtra("subtotal");
        pointsEarned = receiveIntent.getStringExtra("points");


        layoutManager = new LinearLayoutManager(getApplicationContext());
        productList.setLayoutManager(layoutManager);
        productList.setItemAnimator(new DefaultItemAnimator());
        // productAdapter is still null at this point, so the list has no adapter until the first
        // successful parse.
        productList.setAdapter(productAdapter);

        toolbarBack.setOnClickListener(v -> ReceiptsDetailActivity.this.finish());

        /*-------|CONDITIONS CHECKED TO SET APPROPERIATE TEXT SIZE FOR DIFFERENT RESOLUTION DEVICES|--------*/
        Configuration configuration = this.getResources().getConfiguration();

        // Three buckets by smallest width: 600 dp and up gives 15, 360 to 599 gives 13, and below
        // 360 gives 10; a 411 dp phone, for example, gets 13.
        if (configuration.smallestScreenWidthDp >= 600)
            setTextSizes(15);
        else if (configuration.smallestScreenWidthDp >= 360 && (configuration.smallestScreenWidthDp < 600))
            setTextSizes(13);
        else if (configuration.smallestScreenWidthDp < 360)
            setTextSizes(10);


        showBarcode(receiptNumber);
        // loadCount is 0 here, so the product section is hidden until a load finishes.
        updateProgressVisibility(loadCount);

        // Any active network counts as online and loads at once; otherwise the no-internet image
        // is shown and loading waits for onInternetConnectivityChanged.
        if (getNetworkInfo()!=null){
            isConnected = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            loadReceiptDetails();
        } else {
            isConnected = false;
            noInternetImage.setVisibility(View.VISIBLE);
        }

        contactUsLayout.setOnClickListener(view -> {
            // Without the CALL_PHONE grant the tap does nothing, and no permission is requested
            // here.
            if (ContextCompat.checkSelfPermission(ReceiptsDetailActivity.this, Manifest.permission.CALL_PHONE)!= PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+15555550100")));
            }
        });

        mailUsLayout.setOnClickListener(view -> {
            Intent mIntent = new Intent(Intent.ACTION_SENDTO);
            String uriText = "mailto:support@shop.example";
            Uri uri = Uri.parse(uriText);

            mIntent.setData(uri);
            // The mail app is started only when some activity can handle the mailto intent.
            if (mIntent.resolveActivity(this.getPackageManager()) != null) {
                startActivity(mIntent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // While paused no connectivity callbacks arrive, so a change from offline to online during
        // that time does not trigger a load.
        networkMonitor.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The instance is fetched again on every resume and the listener is added again, pairing
        // with its removal in onPause.
        networkMonitor = InternetAvailabilityChecker.getInstance();
        networkMonitor.addInternetConnectivityListener(this);
    }

    /**
     * Does nothing before an adapter exists; once one does, the list is emptied and the adapter
     * told to redraw.
     */
    public void clearProducts(){
        if (productAdapter!=null){
            productItems.clear();
            productAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Clears the current rows, then builds a request only when the first stored user detail
     * differs from the fixed string checked below.
     */
    public void loadReceiptDetails(){
        clearProducts();
        String [] details = PrefsStore.getUserDetails(getApplicationContext());
        if (!details[0].equals("!@#")) {
            String[] key,values,jsonkeys;
            String pURL;

            // Request keys and values pair up by position: the user comes from stored detail 2,
            // then the receipt number, then the string resource datakey.
            key = new String[] {"user","receipt","datakey"};
            values = new String[] {details[2],receiptNumber,getResources().getString(R.string.datakey)};
            // This order sets the column indexes that parseReceiptData reads: 0 name, 1 quantity,
            // 2 price, 3 barcode.
            jsonkeys = new String[] {"ItemName","Quantity","Price","Barcode"};
            pURL = getResources().getString(R.string.url) +"p_user_billdetails.php" ;
            // "NoData" is the text parseReceiptData looks for to detect an empty reply, and
            // "receipt" is the tag it handles; this activity is passed as the listener, so results
            // come back through onResponse or onFailure.
            new ServerRequest(getApplicationContext(),pURL,key,values,"NoData",jsonkeys,"receipt",null,this);
        }
    }

    /**
     * Bold is used for section headings, the Helvetica face for values and the regular face for
     * labels. loadFonts has to run first, since before it the fields are null.
     */
    public void applyTypefaces(){
        toolbarBack.setTypeface(regularFont);
        branchText.setTypeface(boldFont);
        totalLabel.setTypeface(regularFont);
        priceAmount.setTypeface(helveticaFont);
        priceValue.setTypeface(regularFont);
        itemLabel.setTypeface(regularFont);
        itemNumber.setTypeface(helveticaFont);
        summaryLabel.setTypeface(boldFont);
        subTotalLabel.setTypeface(regularFont);
        subtotalPrice.setTypeface(helveticaFont);
        subtotalValue.setTypeface(regularFont);
        vatLabel.setTypeface(regularFont);
        vatPrice.setTypeface(helveticaFont);
        vatValue.setTypeface(regularFont);
        grandTotalLabel.setTypeface(regularFont);
        grandTotalPrice.setTypeface(helveticaFont);
        grandTotalValue.setTypeface(regularFont);
        myClubLabel.setTypeface(boldFont);
        earnedPoints.setTypeface(regularFont);
        totalEarnedPoints.setTypeface(helveticaFont);
        totalEarnedPointsValue.setTypeface(regularFont);
        transactionDetails.setTypeface(boldFont);
        transactionIdLabel.setTypeface(regularFont);
        transactionIdValue.setTypeface(helveticaFont);
        dateTimeLabel.setTypeface(regularFont);
        timeText.setTypeface(helveticaFont);
        dateText.setTypeface(helveticaFont);
        receiptNumberLabel.setTypeface(regularFont);
        barcodeText.setTypeface(helveticaFont);
        contactUsText.setTypeface(regularFont);
        mailUsText.setTypeface(regularFont);

    }

    /**
     * Loads each face from the app's assets; the Helvetica-Bold result is not kept in any field.
     */
    public void loadFonts(){
        boldFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Bold.ttf");
        helveticaFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
    }

    /**
     * Returns null when there is no connectivity service or no active network, and onCreate treats
     * any non-null result as online.
     */
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            return connectivityManager.getActiveNetworkInfo();
        }
        return null;
    }
}
