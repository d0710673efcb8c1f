/*
 * Lets a user whose ID and email arrive as intent extras link a 16-digit loyalty card to the
 * account, either typed in or read by a barcode scanner activity, or skip and continue without a
 * card number. Confirm and skip both call updateCard, which shows a progress dialog and posts the
 * user ID and card number. The reply comes back through onResponse under the "updateCard" tag and
 * either shows an error alert or starts a second request, tagged "emailInfo", for the account
 * details. Those details are parsed into rows and the profile image is optionally loaded and
 * Base64-encoded. The welcome dialog's Ok then saves everything to PrefsStore and opens
 * MainActivity, while one AlertDialog.Builder and one progress dialog field are shared across all
 * of these steps.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardApproveActivity extends AppCompatActivity implements ServerRequest.ResponseListener{

    private Button btnConfirm;
    private EditText etCardNumber;
    private ConstraintLayout constraintLayout;
    private TextView tvToolbarBack, tvCardApproveLabel, tvScanLabel, tvNewToMarhabaCardLabel, btnTapHereToSkip, tvOrLabel;
    private LinearLayout linScanBarcode;

    private Typeface regularTypeface, boldTypeface;

    /**
     * Holds the progress dialog shown from the card update until the welcome dialog's Ok or an
     * error alert; it is replaced on each new update and is null before the first one.
     */
    ProgressDialog progressDialog;
    /**
     * Built with the application context and used here only to cancel requests by tag; the
     * requests themselves go through separate ServerRequest instances that report back to this
     * activity.
     */
    private ServerRequest requestManager;

    private ImageView ivProfileImage;

    AnalyticsApplication app;
    Tracker tracker;

    /**
     * Created once in bindViews and reused by the skip, welcome and error dialogs, so each of them
     * sets the title, message, cancelable flag and positive button again before calling create.
     */
    AlertDialog.Builder alertBuilder;

    /**
     * The single entry is both the permission that is requested and the SharedPreferences key that
     * records it was asked for before.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The cast requires the application class to be AnalyticsApplication, otherwise a
        // ClassCastException is thrown here.
        app = (AnalyticsApplication) getApplication();

        tracker = app.getGlobalTracker();

        tracker.setScreenName("Card Approve");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_card_approve);

        // Order matters: applyTypefaces and setTextSizes use the view fields bindViews assigns,
        // and applyTypefaces needs the fonts loadFonts has just created.
        bindViews();
        loadFonts();
        applyTypefaces();

        // The smallest width in dp picks the sp size used by setTextSizes: a phone at 411dp gets
        // 15, a tablet at 600dp or more gets 18, and anything under 360dp gets 12.
        int sw = getResources().getConfiguration().smallestScreenWidthDp;

        if (sw >= 600) {
            //Tablets
            setTextSizes(18);

        } else if (sw >= 360) {
            //Mobiles
            setTextSizes(15);

        } else {
            //Others
            setTextSizes(12);
        }

        linScanBarcode.setOnClickListener(view -> {

            // Runtime camera permission exists only from Android 6.0 (API 23); on older versions
            // it is granted at install, so the scanner opens directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){

                requestCameraPermission();

            }else{

                openBarcodeScanner();
            }
        });

        // Touch listeners are attached to every non-EditText view under the root layout; click
        // listeners set afterwards still fire because the touch handler returns false.
        setupUI(constraintLayout);

        tvToolbarBack.setOnClickListener(view -> finish());

        btnConfirm.setOnClickListener(view ->{

            // Length is counted after trimming both ends. An empty field gets the empty error, any
            // other length than 16 (15 characters, say) gets the length error, and exactly 16
            // characters go to updateCard.
            if(etCardNumber.getText().toString().trim().length() > 0){

                if(etCardNumber.getText().toString().trim().length() == 16){

                    updateCard(etCardNumber.getText().toString().trim());

                }else{
                    //Length not equal
                    etCardNumber.setError("Card Number must be 16 digits. Enter your Marhaba Card Number");
                }

            }else{

                //Empty
                etCardNumber.setError("Card Number cannot be empty");
            }
        });

        btnTapHereToSkip.setOnClickListener(view -> {

            // The shared builder keeps whatever buttons and texts were set by earlier dialogs, so
            // every field is set again before each create, and the Cancel button that only this
            // dialog has is taken off again once it is built.
            alertBuilder.setTitle("Are you sure ?");
            alertBuilder.setMessage("Continue as a new Marhaba Card Member");
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Continue", (dialogInterface, i) -> updateCard(""));
            alertBuilder.setNegativeButton("Cancel", (dialogInterface, i) -> {});

            Dialog dialog = alertBuilder.create();
            alertBuilder.setNegativeButton(null, null);

            if(!isFinishing()){
                dialog.show();
            }
        });
    }

    /**
     * Walks the view tree depth first from the given view. Each view that is not an EditText gets
     * a touch listener that hides the keyboard and returns false, so the touch still reaches the
     * view's own handling. This replaces any touch listener already set on those views. EditTexts
     * get none, so tapping a field does not close the keyboard it opens.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {

        // Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener((v, event) -> {

                hideSoftKeyboard(v);
                return false;
            });
        }

        if (view instanceof ViewGroup) {
            for (int idx = 0; idx < ((ViewGroup) view).getChildCount(); idx++) {
                View innerView = ((ViewGroup) view).getChildAt(idx);
                setupUI(innerView);
            }
        }
    }

    /**
     * Uses the touched view's window token. HIDE_NOT_ALWAYS leaves a keyboard shown with
     * SHOW_FORCED on screen, and getSystemService may return null, hence the check.
     */
    public void hideSoftKeyboard(View view) {

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Also creates the shared dialog builder and the request manager, so it must run in onCreate
     * before any listener can fire.
     */
    private void bindViews(){

        alertBuilder = new AlertDialog.Builder(this);

        constraintLayout = findViewById(R.id.const_CardApprove);

        tvToolbarBack = findViewById(R.id.tvToolbarBack);

        tvCardApproveLabel = findViewById(R.id.tv_card_approve_label);

        tvScanLabel = findViewById(R.id.tv_scan_label);
        tvNewToMarhabaCardLabel = findViewById(R.id.tv_new_to_marhaba_card_label);
        btnTapHereToSkip = findViewById(R.id.btn_tap_here_to_skip);

        tvOrLabel= findViewById(R.id.tv_or_label);

        etCardNumber = findViewById(R.id.et_card_number);
        linScanBarcode = findViewById(R.id.lin_scan_barcode);

        btnConfirm = findViewById(R.id.btnConfirm);

        requestManager = new ServerRequest(getApplicationContext());

        ivProfileImage = findViewById(R.id.iv_profileImage);
    }

    /**
     * setTextSize with a bare float uses sp units; the scan and "or" labels are not passed here
     * and keep their layout sizes.
     */
    private void setTextSizes(float value){

        tvToolbarBack.setTextSize(value);

        tvCardApproveLabel.setTextSize(value);
        tvNewToMarhabaCardLabel.setTextSize(value);
        btnTapHereToSkip.setTextSize(value);

        etCardNumber.setTextSize(value);
        btnConfirm.setTextSize(value);
    }

    /**
     * Both typefaces must exist before applyTypefaces, which uses the bold one only for the skip
     * and confirm buttons.
     */
    private void loadFonts(){

        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
    }

    private void applyTypefaces(){

        tvToolbarBack.setTypeface(regularTypeface);

        tvCardApproveLabel.setTypeface(regularTypeface);

        tvScanLabel.setTypeface(regularTypeface);
        tvNewToMarhabaCardLabel.setTypeface(regularTypeface);
        btnTapHereToSkip.setTypeface(boldTypeface);

        etCardNumber.setTypeface(regularTypeface);
        tvOrLabel.setTypeface(regularTypeface);
        btnConfirm.setTypeface(boldTypeface);

    }

    /**
     * Compresses at JPEG quality 100 into memory and returns Base64 text; Base64.DEFAULT wraps the
     * output into lines separated by newline characters.
     */
    public String encodeBitmap(Bitmap bitmap){

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);

        return Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
    }

    /**
     * Runs once the account row is ready, either straight from handleResponse or from the image
     * loader's callback. imageString is null when there is no image URL or the load failed, and
     * that null is passed on to PrefsStore as it is.
     */
    private void showWelcomeDialog(final String[][] resultRows, String imageString){

        if(!isFinishing()){

            alertBuilder.setTitle("Welcome to Marhaba Rewards");
            alertBuilder.setMessage("Card Successfully Generated.");
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialogInterface, i) -> {

                dismissProgress();

                // The column indexes follow requestAccountInfo's jsonKeys order: 0 UserID, 1
                // UserNAme, 2 UserEmail, 3 IsActive, 4 Points, 6 CardNo, 7 FName, 8 LName.
                // Reordering that key list silently shifts every saved field. The first argument
                // strips the leading "971" from the user name, so a name of "971501234567" is saved
                // as "501234567".
                PrefsStore.saveUserDetails(getApplicationContext(), resultRows[0][1].replaceFirst("^971", ""), "",resultRows[0][0], resultRows[0][1], resultRows[0][2],
                        resultRows[0][3], imageString, resultRows[0][6], resultRows[0][7], resultRows[0][4], resultRows[0][8]);

                Intent intent = new Intent(CardApproveActivity.this, MainActivity.class);
                startActivity(intent);

                // Finishes this activity and the ones below it in the task that share its
                // affinity, so Back from MainActivity does not return to card entry.
                finishAffinity();
            });

            Dialog dialog = alertBuilder.create();
            // On top of the non-cancelable builder, outside taps are also blocked, so Ok is the
            // only way to leave this dialog and save.
            dialog.setCanceledOnTouchOutside(false);

            if(!isFinishing()){
                dialog.show();
            }
        }
    }

    /**
     * One-button alert over the shared builder; it does nothing when the activity is finishing,
     * and Ok just closes it.
     */
    private void showAlert(String title, String message){

        if(!isFinishing()){

            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialogInterface, i) -> {});

            Dialog dialog = alertBuilder.create();

            if(!isFinishing()){
                dialog.show();
            }
        }
    }

    /**
     * Request code 1234 is the one onActivityResult matches, and the boolean "barcode" extra is
     * passed along to BarcodeActivity.
     */
    private void openBarcodeScanner(){

        Intent intent = new Intent(CardApproveActivity.this, BarcodeActivity.class);
        intent.putExtra("barcode", true);
        startActivityForResult(intent, 1234);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Only scanner results with RESULT_OK and a non-null "barcodeValue" extra change the
        // field, so a cancelled scan leaves the typed text as it was.
        if(requestCode == 1234) {

            if (resultCode == RESULT_OK) {

                if(data != null && data.hasExtra("barcodeValue")){

                    String barcodeString = data.getStringExtra("barcodeValue");

                    if(barcodeString != null){

                        // Longer reads are cut to their first 16 characters, so a 20-character
                        // scan fills the field with characters 1 to 16. Shorter ones are kept
                        // whole and fail the length check on confirm.
                        if(barcodeString.length() > 16){

                            barcodeString = barcodeString.substring(0, 16);
                        }

                        etCardNumber.setText(barcodeString);
                        // Places the cursor after the inserted text so that further typing appends
                        // to it.
                        etCardNumber.setSelection(etCardNumber.getText().toString().trim().length());
                    }
                }
            }
        }
    }

    /**
     * When the camera is not granted there are three branches. If the system asks for a rationale,
     * explain and then request. If it does not and the key was never stored, request directly. If
     * it does not but the key was stored, send the user to the app's settings page. When the
     * permission is already granted, the scanner opens at once.
     */
    private void requestCameraPermission(){

        // getPreferences is private to this activity, so the asked-before flag is not shared with
        // other screens.
        SharedPreferences permissionPrefs = getPreferences(Context.MODE_PRIVATE);

        SharedPreferences.Editor prefEditor = permissionPrefs.edit();

        if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0])) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Camera permission necessary");
                builder.setCancelable(false);
                builder.setMessage("Marhaba Rewards need the Camera permission to scan the barcode");
                // Request code 100 is used for both direct permission requests.
                builder.setPositiveButton("Grant",  (dialog2, which) -> {
                    dialog2.cancel();

                    ActivityCompat.requestPermissions(CardApproveActivity.this, permissions, 100);
                });
                builder.setNegativeButton("Cancel",  (dialogInterface, i) -> {});

                if(!isFinishing()){
                    builder.show();
                }

            } else {

                if (!permissionPrefs.getBoolean(permissions[0], false)) {

                    // Camera Permission has not been asked yet
                    // No need to show an explanation
                    // request the permission.
                    ActivityCompat.requestPermissions(CardApproveActivity.this, permissions, 100);

                } else {
                    // Camera Permission has been denied previously

                    // Should show an explanation.

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Camera permission necessary");
                    builder.setMessage("Marhaba Rewards need the Camera permission to scan the barcode");
                    builder.setPositiveButton("Grant", (dialog2, which) -> {
                        dialog2.cancel();

                        // Opens this app's details page in system settings instead of requesting
                        // again; result code 101 is not matched in onActivityResult.
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        // Request camera permission from settings
                        startActivityForResult(intent, 101);

                        Toast.makeText(CardApproveActivity.this, "Go to Permissions to grant the Camera permission",
                                Toast.LENGTH_SHORT).show();

                    });
                    builder.setNegativeButton("Cancel",  (dialogInterface, i) -> {});

                    if(!isFinishing()){
                        builder.show();
                    }
                }
            }

            // Stored after every branch where the permission is still missing, so the first tap
            // requests directly and later taps without a rationale go to settings.
            prefEditor.putBoolean(permissions[0], true);
            prefEditor.apply();

        } else {

            openBarcodeScanner();
        }
    }

    /**
     * Called only after a successful card update. Sends the "mail" intent extra with an empty
     * password field and the datakey resource, and the reply comes back tagged "emailInfo".
     */
    private void requestAccountInfo(){

        String email = getIntent().getStringExtra("mail");
        String password = "";

        String[] credentialsKeys={"user","pass","datakey"};
        String[] credentialsValues={email,password,getResources().getString(R.string.datakey)};
        String URLstring=getResources().getString(R.string.url)+"p_user_emailinfo.php";
        String[] jsonKeys={"UserID","UserNAme","UserEmail","IsActive","Points","UserImageURL","CardNo","FName","LName"};

        new ServerRequest(this,URLstring,credentialsKeys,credentialsValues,
                "NoData",jsonKeys,"emailInfo",null,CardApproveActivity.this);
    }

    /**
     * Used both for a confirmed card number and, with an empty string, for the skip path. The user
     * ID comes from the "userID" intent extra, and the "updateCard" tag lets onResponse and
     * onFailure tell this reply from the account request.
     */
    private void updateCard(String cardNumber){

        showRegisteringDialog();

        String userId = getIntent().getStringExtra("userID");

        String[] credentialsKeys={"user","card","datakey"};
        String[] credentialsValues={userId,cardNumber,getResources().getString(R.string.datakey)};
        String URLstring = getResources().getString(R.string.url)+"p_user_updcard.php";
        // No keys are needed because the update reply is only searched for status substrings and
        // never parsed as JSON.
        String[] jsonKeys = new String[0];

        new ServerRequest(this,URLstring,credentialsKeys,credentialsValues,
                "NoData",jsonKeys,"updateCard",null,CardApproveActivity.this);
    }

    /**
     * Any dialog left from an earlier attempt is closed first, so repeated confirms do not stack
     * progress dialogs.
     */
    private void showRegisteringDialog(){

        dismissProgress();

        progressDialog = new ProgressDialog(CardApproveActivity.this);
        progressDialog.setMessage("Registering your account");
        progressDialog.setIndeterminate(true);
        // Cancelling this dialog, for example with Back, is turned by setCancelAction into
        // cancelling requests tagged "updateCard".
        progressDialog.setCancelable(true);

        if(!isFinishing()){
            progressDialog.show();
        }

        // Must come after show, because setCancelAction only attaches the listener to a dialog
        // that is showing.
        setCancelAction(progressDialog, "updateCard");
    }

    /**
     * Does nothing when no dialog has been made yet, when it is already closed, or when the
     * activity is finishing.
     */
    private void dismissProgress(){

        if(progressDialog != null && progressDialog.isShowing() && !isFinishing()){

            progressDialog.dismiss();
        }
    }

    private void setCancelAction(ProgressDialog dialog, final String tag){

        if(dialog != null && dialog.isShowing() && !isFinishing()){

            dialog.setOnCancelListener(dialog1 -> requestManager.cancelRequests(tag));
        }
    }

    /**
     * Forwards to handleResponse, passing the request values as reqDetails and dropping
     * responseValues.
     */
    @Override
    public void onResponse(String response, String noDataMarker, String[] responseKeys, String tag, String[] values, String[] responseValues) {

        handleResponse(response, noDataMarker, responseKeys, tag, values);
    }

    /**
     * A failed card update shows the error text it receives. A failed account request comes after
     * the card was accepted, and it opens LoginActivity and clears this task.
     */
    @Override
    public void onFailure(String tag, String errorMessage, String[] values, String[] responseValues) {

        if(tag.equals("updateCard")){

            dismissProgress();
            showAlert("Oops!", errorMessage);
        }

        if(tag.equals("emailInfo")){

            Intent intent = new Intent(CardApproveActivity.this, LoginActivity.class);
            startActivity(intent);

            finishAffinity();
        }
    }

    public void handleResponse(String response, String noDataMarker, String[] responseKeys, String tag, String[] reqDetails) {

        if (tag.equals("updateCard")) {

            // Matched by substring, so any reply text containing "Success" counts as success and
            // the failure markers are never checked.
            if (response.contains("Success")) {

                // The progress dialog stays open until the account info arrives, and it is
                // dismissed when the welcome dialog's Ok is pressed, or with the error alert when
                // the account info cannot be read.
                requestAccountInfo();

            } else {

                // "Failed-NoActive" is checked first, then "Failed-Already", and any other reply
                // gets the generic upgrade message. For example, a reply of "Failed-Already" gives
                // the "Card Already In Use" alert.
                if(response.contains("Failed-NoActive")){

                    dismissProgress();

                    String errorTitle = "Card Not Found";
                    String errorMessage = "We have not found any active cards matching with the entered card. Please " +
                            "try again with a new one or contact the nearest Fathima outlet.";
                    showAlert(errorTitle, errorMessage);

                }else{

                    String errorTitle;
                    String errorMessage;
                    boolean alreadyInUse = response.contains("Failed-Already");

                    dismissProgress();

                    if(alreadyInUse){

                        errorTitle = "Card Already In Use";
                        errorMessage = "The entered card is already been registered with us. Please " +
                                "try again with a new one or contact the nearest Fathima outlet.";

                        showAlert(errorTitle, errorMessage);

                    }else{

                        errorTitle = "Cannot Register Now";
                        errorMessage = "Sorry for the inconvenience faced, App upgrading is in process. " +
                                "Please try again after 24 hours.";

                        showAlert(errorTitle, errorMessage);

                        // Only an unrecognised reply is recorded as a non-fatal Crashlytics event,
                        // with the first request value and the full response text in its message.
                        FirebaseCrashlytics.getInstance().recordException(new Throwable("user : " + reqDetails[0] + ", has received an JSON Response " +
                                "of : " + response+ " while updating Marhaba Card Number"));
                    }
                }

            }
        }

        if(tag.equals("emailInfo")){

            String errorTitle = "Oops!";
            String errorMessage = "We are facing some technical issues. Please try again !";

            // noDataMarker is the "NoData" marker passed when the request was built. Any response
            // containing it is treated as an error.
            if (response.contains(noDataMarker)) {

                dismissProgress();
                showAlert(errorTitle, errorMessage);

            } else {

                try {

                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray jsonArray = jsonObject.getJSONArray("result");

                    // One row per entry of "result" and one column per key, with every value held
                    // as a string.
                    final String[][] resultRows = new String[jsonArray.length()][responseKeys.length];

                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject row = jsonArray.getJSONObject(i);

                        for (int j = 0; j < responseKeys.length; j++) {

                            // getString throws JSONException when a key is missing, and the catch
                            // below turns that into the error alert.
                            resultRows[i][j] = row.getString(responseKeys[j]);

                            // org.json returns a JSON null as the text "null", so it becomes an
                            // empty string; this is why the image URL test below compares with "".
                            if (resultRows[i][j].equals("null")) {

                                resultRows[i][j] = "";
                            }
                        }

                    }

                    // Index 5 is "UserImageURL" in the key list built by requestAccountInfo, and
                    // only the first result row is used. An empty "result" array would throw here,
                    // since resultRows[0] does not exist; that case is not caught by the
                    // JSONException handler.
                    if(!resultRows[0][5].equals("")){

                        // Picasso loads the URL in the background, scales it to 100 by 100 pixels,
                        // sets it on the profile ImageView, then calls back on the main thread.
                        RequestCreator requestCreator = Picasso.get().load(resultRows[0][5]);

                        requestCreator.resize(100, 100);

                        requestCreator.into(ivProfileImage, new Callback() {
                            @Override
                            public void onSuccess() {

                                // The bitmap is read back from the ImageView's drawable, so the
                                // saved Base64 holds the resized 100 by 100 image, not the
                                // downloaded one.
                                Bitmap bitmap = ((BitmapDrawable)ivProfileImage.getDrawable()).getBitmap();

                                String imageString = encodeBitmap(bitmap);

                                showWelcomeDialog(resultRows, imageString);
                            }

                            @Override
                            public void onError(Exception e) {

                                // A failed image load still finishes the welcome flow, just
                                // without a saved image.
                                showWelcomeDialog(resultRows, null);
                            }
                        });

                    }else{

                        showWelcomeDialog(resultRows, null);
                    }

                } catch (JSONException e) {

                    // Covers text that is not JSON, a missing "result" array or a missing key; the
                    // progress dialog is closed and the generic technical-issue alert is shown.
                    e.printStackTrace();
                    dismissProgress();
                    showAlert(errorTitle, errorMessage);
                }
            }
        }
    }
}
