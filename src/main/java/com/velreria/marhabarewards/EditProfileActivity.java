/*
 * Shows and edits the user's profile. The header is filled from PrefsStore, and the form is filled
 * from a server fetch made whenever a network is active. Save runs a three-step chain, with each
 * step's reply routed through onResponse into handleServerResponse by its tag: the displayed
 * picture is uploaded ("userImage"), that reply goes into the form update ("updateProfile"), and a
 * "Success" reply triggers a short re-fetch ("prefprofile") that is written back to PrefsStore.
 * The fields pageIndex, profileLoaded and hasNetwork coordinate the loading view across fetches.
 * An email-update broadcast resets them and fetches again. A photo from the camera or the gallery
 * replaces the displayed image, which is what Save uploads.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.hbb20.CCPCountry;
import com.hbb20.CountryCodePicker;
import com.iceteck.silicompressorr.SiliCompressor;
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker;
import com.treebo.internetavailabilitychecker.InternetConnectivityListener;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives connectivity callbacks through InternetConnectivityListener. Receives every server
 * reply or failure through ServerRequest.ResponseListener, with each request naming itself by a
 * tag string.
 */
public class EditProfileActivity extends AppCompatActivity implements InternetConnectivityListener, ServerRequest.ResponseListener {
    Spinner genderSpinner;
    CircleImageView profileImage;
    TextView changePhotoLabel, profileName, profileEmail, toolbarCancel, editProfileLabel,
            firstNameLabel, lastNameLabel, genderLabel, nationalityLabel,
            phoneNumberLabel, emailLabel, phoneNumberValue, addressLabel, emailAddress, emailEdit,
            dobText, dobLabel;
    EditText firstNameEdit, lastNameEdit, address1Edit, address2Edit;
    Button saveButton;
    ImageView datePickerIcon, noInternetImage;
    RelativeLayout changePhotoLayout, profileDetailsLayout;
    CountryCodePicker countryPicker;
    Typeface typeface;
    Bitmap photoBitmap;
    /**
     * requestPermissions reads both permissions by index 0 and 1. The name at index 0 also serves
     * as the preference key that records that a request was already made.
     */
    String[] genderNames, permissions = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * currentPhotoPath is written by createImageFile just before the camera starts, and
     * loadCapturedImage reads it when the camera returns. Most of the other strings hold the last
     * fetched or chosen profile values.
     */
    String currentPhotoPath, dateOfBirth, savedFirstName, savedEmail, savedLastName, encodedImage,
            firstName, lastName, email, mobileNumber, gender, birthDate, nationality, address1,
            address2, subscribedEmail;
    /**
     * Each request code tells onActivityResult which picker returned: 0 for the camera and 1 for
     * the gallery.
     */
    private int captureRequestCode = 0, pickRequestCode = 1;
    /**
     * Both profile reply branches reuse these two fields, and each reply overwrites them. Each
     * branch's guard checks the field that its own catch block clears.
     */
    private JSONArray resultArray = null;
    private String[][] resultTable;
    /**
     * Filled in genderNames order, so spinner position 0 is "Male" and position 1 is "Female". The
     * selection logic for fetched profiles and sendProfileUpdate both rely on this order.
     */
    private List<TextHolder> genderOptions;
    CollapsingToolbarLayout collapsingToolbar;
    JSONObject profileJson;
    Tracker analyticsTracker;
    AnalyticsApplication app;
    /**
     * Counts finished profile fetches: successes, empty replies and failures alike.
     * updateLoadingState treats only the value 1 as the first load, and only emailUpdateReceiver
     * resets the count to 0.
     */
    int pageIndex = 0;
    Boolean hasNetwork = false, profileLoaded = false;
    ProgressDialog progressDialog;
    /**
     * A single builder is reused for every dialog in this activity. Each use sets the title, the
     * message, cancelable and the positive button again before calling create.
     */
    androidx.appcompat.app.AlertDialog.Builder alertBuilder;
    CircularProgressBar progressBar;
    /**
     * Assigned in onResume and detached in onPause, so connectivity callbacks arrive only while
     * the activity is in the foreground.
     */
    InternetAvailabilityChecker networkMonitor;


    /**
     * The camera wrote its full-size photo to the file at currentPhotoPath through EXTRA_OUTPUT.
     * This method loads a compressed bitmap from that file, not from the result intent.
     */
    private void loadCapturedImage() {
        //photo result
        if (AnalyticsApplication.debugLogging) {
            Log.d("registercheck", "mCurrentPhotoPath : " + currentPhotoPath);
        }
        // Releases the previous photo's pixel memory before a new bitmap replaces it, so repeated
        // captures do not pile up large bitmaps.
        if (photoBitmap != null) {
            photoBitmap.recycle();
            photoBitmap = null;
        }
        try {
            // If compression throws, photoBitmap stays null and the following call clears the
            // image view.
            photoBitmap = SiliCompressor.with(this).getCompressBitmap(currentPhotoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        profileImage.setImageBitmap(photoBitmap);

    }


    /**
     * Paired with the unregisterReceiver call in onDestroy. Broadcasts with this action restart
     * the profile fetch through emailUpdateReceiver.
     */
    private void registerEmailReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.velreria.marhabarewards.emailUpdateEvent");
        registerReceiver(emailUpdateReceiver, intentFilter);
    }

    private void showPhotoChoices() {
        // The click handler matches the tapped entry by its label text, so each label here must
        // stay identical to its comparison below.
        final CharSequence[] items = {"Take Photo", "Choose from Library", "Cancel"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Take Photo")) {
                dispatchCameraIntent();
            } else if (items[item].equals("Choose from Library")) {
                openGalleryPicker();
            } else if (items[item].equals("Cancel")) {
                if (!isFinishing())
                    dialog.dismiss();
            }
        });
        // Showing a dialog on a finishing activity would fail because its window is going away.
        // The same isFinishing guard appears before every show in this class.
        if (!isFinishing())
            builder.show();
    }

    @SuppressLint("SetTextI18n")
    private void showSavedProfile() {
        String[] user = PrefsStore.getUserDetails(getApplicationContext());
        if (!user[0].equals("!@#")) {
            if (user[6] != null) { //image
                profileImage.setImageBitmap(decodeBase64Image(user[6]));
            } else {
                profileImage.setImageResource(R.mipmap.user);
            }
            profileName.setText(user[8] + " " + user[10]); //fname+lname
            profileEmail.setText(user[4]);
        }
    }

    /**
     * Must run only once: addGenderOptions appends to genderOptions without clearing it, so a
     * second call would list each gender twice. genderNames must be set before this call.
     */
    private void setupGenderSpinner() {
        addGenderOptions(genderNames.length);
        if (!isFinishing() && getApplicationContext() != null) {
            SpinnerAdapter2 genderAdapter = new SpinnerAdapter2(this, genderOptions);
            genderSpinner.setAdapter(genderAdapter);
        }
    }

    /**
     * Sizes are in sp, the unit TextView.setTextSize(float) uses. The labels in the header and the
     * Save button keep their layout sizes because this method does not touch them.
     */
    private void applyTextSize(float size) {
        toolbarCancel.setTextSize(size);
        firstNameLabel.setTextSize(size);
        lastNameLabel.setTextSize(size);
        emailLabel.setTextSize(size);
        nationalityLabel.setTextSize(size);
        phoneNumberLabel.setTextSize(size);
        genderLabel.setTextSize(size);
        addressLabel.setTextSize(size);
        firstNameEdit.setTextSize(size);
        lastNameEdit.setTextSize(size);
        emailAddress.setTextSize(size);
        emailEdit.setTextSize(size);
        phoneNumberValue.setTextSize(size);
        dobText.setTextSize(size);
        address1Edit.setTextSize(size);
        address2Edit.setTextSize(size);
        dobLabel.setTextSize(size);
    }


    /**
     * Takes the bitmap currently shown in profileImage, so a photo picked or captured since the
     * last load is what gets sent. A reply without the noData marker is passed on by the
     * "userImage" case as the image value of sendProfileUpdate.
     */
    private void uploadProfileImage(String userEmail) {


        String[] user = PrefsStore.getUserDetails(getApplicationContext());
        if (!user[0].equals("!@#")) {
            // The cast assumes the image view holds a BitmapDrawable.
            Bitmap bitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
            if (bitmap != null)
                encodedImage = toBase64String(bitmap);
            else encodedImage = "";
            // Keys and values pair up by position, so both arrays must keep the same order and
            // length.
            String keys[] = {"data", "ID", "mode", "datakey"};
            String values[] = {encodedImage, userEmail, "a", getResources().getString(R.string.datakey)};
            // An empty key list means the reply is handled as raw text, not parsed into fields.
            String[] responseKeys = {};
            String url = getResources().getString(R.string.url) + "p_user_image.php";
            new ServerRequest(this, url, keys, values, "NoData",
                    responseKeys, "userImage", null, EditProfileActivity.this);
        }

    }


    /**
     * Only displays the chosen content URI. The upload later reads the picture back from the view
     * as a bitmap.
     */
    private void handleGalleryResult(Intent data) {
        Uri pickedUri = data.getData();
        Uri selectedImage = Uri.parse(pickedUri != null ? pickedUri.toString() : null);
        profileImage.setImageURI(selectedImage);
    }


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroy, so broadcasts are received for the whole
        // life of the activity, including while it is paused.
        registerEmailReceiver();
        super.onCreate(savedInstanceState);
        app = (AnalyticsApplication) getApplication();
        analyticsTracker = app.getGlobalTracker();
        analyticsTracker.setScreenName("Edit Profile Page");
        analyticsTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_edit_profile);
        // The checker must be initialised here before onResume calls
        // InternetAvailabilityChecker.getInstance.
        InternetAvailabilityChecker.init(this);
        // The following calls depend on this order: bindViews fills the view fields, loadTypeface
        // sets typeface, and only then can applyTypeface use both.
        bindViews();
        loadTypeface();
        applyTypeface();
        genderNames = new String[]{"Male", "Female"};
        setupGenderSpinner();

        toolbarCancel.setOnClickListener(v -> finish());
        changePhotoLayout.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions();
            } else {
                showPhotoChoices();
            }
        });//runtime permissions are only needed from Android 6.0 on

        profileImage.setOnClickListener(v -> changePhotoLayout.performClick()); //tapping the photo acts like the change photo button

        dobText.setOnClickListener(v -> datePickerIcon.performClick());

        datePickerIcon.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            int mYear = c.get(Calendar.YEAR); // current year
            int mMonth = c.get(Calendar.MONTH); // current month
            int mDay = c.get(Calendar.DAY_OF_MONTH); // current day
            DatePickerDialog.OnDateSetListener onDateSetListener = (view, year, monthOfYear, dayOfMonth) -> {
                String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                // monthOfYear is zero-based, so it indexes months directly. Day 5, month 0 and
                // year 1990 give "05-Jan-1990". The result goes into dateOfBirth and dobText, and
                // sendProfileUpdate later reads dobText.
                dateOfBirth = String.format(Locale.ENGLISH, "%02d-%s-%d", dayOfMonth, months[monthOfYear], year);
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                dobText.setText(dateOfBirth);// set day of month , month and year value in the text
            };

            //pass the context,OndateSet interface,current year,month and day
            DatePickerDialog datePickerDialog = new DatePickerDialog(this, onDateSetListener, mYear, mMonth, mDay);
            Calendar calendar = Calendar.getInstance();
            // The maximum date is the current moment, so no future birth date can be picked.
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        });

        saveButton.setOnClickListener(v -> {
            // The progress dialog stays up through the whole save chain. It is dismissed by the
            // "userImage" failure branch, by every branch of "updateProfile", or by onFailure.
            progressDialog = ProgressDialog.show(EditProfileActivity.this, "", "Please wait while loading...", true);
            String[] user = PrefsStore.getUserDetails(getApplicationContext());
            if (!user[0].equals("!@#")) {
                uploadProfileImage(user[2]);
            }
        });
        int smallestScreenWidth = getResources().getConfiguration().smallestScreenWidthDp;

        // Picks the text size from the smallest screen width in dp. For example, 411 gives 15, 600
        // or more gives 18, and 320 gives 12.
        applyTextSize((smallestScreenWidth >= 600) ? 18 : (smallestScreenWidth >= 360) ? 15 : 12);
        showSavedProfile();
        // Starts the first profile fetch when a network is present. Otherwise it shows the offline
        // image and waits for onInternetConnectivityChanged.
        refreshConnectionState();
        attachFocusListeners();
        // Returning false leaves the touch unconsumed, so the views underneath still get it after
        // the keyboard is hidden.
        profileDetailsLayout.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
        collapsingToolbar.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
    }


    @Override
    protected void onDestroy() {
        // Matches the registerReceiver call made at the start of onCreate.
        unregisterReceiver(emailUpdateReceiver);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaches the listener that onResume attached, so callbacks stop while the activity is in
        // the background.
        networkMonitor.removeInternetConnectivityChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetched again on each resume, which relies on the init call in onCreate having run
        // first.
        networkMonitor = InternetAvailabilityChecker.getInstance();
        networkMonitor.addInternetConnectivityListener(this);
    }

    /**
     * Needs loadTypeface to have set typeface first. Otherwise each view gets a null typeface.
     */
    public void applyTypeface() {
        changePhotoLabel.setTypeface(typeface);
        profileName.setTypeface(typeface);
        profileEmail.setTypeface(typeface);
        toolbarCancel.setTypeface(typeface);
        editProfileLabel.setTypeface(typeface);
        firstNameLabel.setTypeface(typeface);
        lastNameLabel.setTypeface(typeface);
        emailLabel.setTypeface(typeface);
        nationalityLabel.setTypeface(typeface);
        phoneNumberLabel.setTypeface(typeface);
        genderLabel.setTypeface(typeface);
        addressLabel.setTypeface(typeface);
        firstNameEdit.setTypeface(typeface);
        lastNameEdit.setTypeface(typeface);
        emailAddress.setTypeface(typeface);
        emailEdit.setTypeface(typeface);
        phoneNumberValue.setTypeface(typeface);
        dobText.setTypeface(typeface);
        address1Edit.setTypeface(typeface);
        address2Edit.setTypeface(typeface);
        saveButton.setTypeface(typeface);
        dobLabel.setTypeface(typeface);
        countryPicker.setTypeFace(typeface);
    }

    public void loadTypeface() {
        // The typeface field holds the regular Raleway face that applyTypeface spreads over the
        // labels, fields and the picker.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface typeface2 = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
    }

    /**
     * Returns null when there is no connectivity service or no active network.
     * refreshConnectionState counts any non-null result as online.
     */
    public NetworkInfo getActiveNetwork() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr != null) {
            return conMgr.getActiveNetworkInfo();
        } else return null;
    }

    /**
     * Encode incoming bitmap image to base64 String with the default flag.
     * Returns null when encoding fails.
     */
    public String encodeBitmapToBase64(Bitmap bitmap) {
        // Encode image to base64 string
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail and gives the largest JPEG output. Any exception,
            // such as from a null bitmap, ends in the catch block and returns null.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT adds line breaks to the encoded text.
            return Base64.encodeToString(imageBytes, Base64.DEFAULT);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Decode incoming base64 string to bitmap image with the default flag.
     *
     * @param data encoded base64 string
     */
    public Bitmap decodeBase64Image(String data) {
        try {
            // Base64.decode throws on malformed input, which is caught below. decodeByteArray
            // returns null for bytes it cannot decode, so both failures end in null.
            byte[] imageBytes = Base64.decode(data, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
        } catch (Exception e) {
            e.getMessage();
        }
        return null;
    }


    private void openGalleryPicker() {
        Intent intent = new Intent(); //create intent to start gallery for photo selection
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Passes pickRequestCode so that onActivityResult routes the chosen image to
        // handleGalleryResult.
        startActivityForResult(Intent.createChooser(intent, "Select File"), pickRequestCode);
    }

    private void fetchProfile() {
        // The order of responseKeys fixes the column order of resultTable: FName is column 0 and
        // contactmail is column 13. The "userProfile" case reads all 14 columns by index, so both
        // lists must change together.
        String[] user = PrefsStore.getUserDetails(getApplicationContext());
        if (!user[0].equals("!@#")) {
            String keys[] = {"user", "datakey"};
            String values[] = {user[2], getResources().getString(R.string.datakey)};
            String[] responseKeys = {"FName", "LName", "Mail", "Image", "MobileNo", "CountyCode", "Gender", "Country", "PasswordHint", "DOB", "Nationality", "Address", "Address2", "contactmail"};
            String url = getResources().getString(R.string.url) + "p_user_profile.php";
            new ServerRequest(this, url, keys, values, "NoData",
                    responseKeys, "userProfile", null, EditProfileActivity.this);
        }
    }

    /**
     * Uses the same endpoint as fetchProfile but asks for only four fields. Its tag "prefprofile"
     * makes the reply update the stored profile and confirm the save, not refill the form.
     */
    private void fetchPreferredProfile() {
        String[] user = PrefsStore.getUserDetails(getApplicationContext());
        if (!user[0].equals("!@#")) {
            String keys[] = {"user", "datakey"};
            String values[] = {user[2], getResources().getString(R.string.datakey)};
            String[] responseKeys = {"FName", "Mail", "Image", "LName"};
            String url = getResources().getString(R.string.url) + "p_user_profile.php";
            new ServerRequest(this, url, keys, values, "NoData",
                    responseKeys, "prefprofile", null, EditProfileActivity.this);
        }

    }

    /**
     * Sets hasNetwork from the current network state, so onInternetConnectivityChanged fetches
     * only when this method found the device offline. The email notice is hidden while offline.
     */
    private void refreshConnectionState() {
        if (getActiveNetwork() != null) {
            hasNetwork = true;
            noInternetImage.setVisibility(View.INVISIBLE);
            emailEdit.setVisibility(View.VISIBLE);
            fetchProfile();

        } else {
            hasNetwork = false;
            noInternetImage.setVisibility(View.VISIBLE);
            emailEdit.setVisibility(View.INVISIBLE);
        }
    }


    private void dispatchCameraIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File

            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider declared for this package, or
                // getUriForFile throws. The content URI lets the camera app write into app-private
                // storage.
                Uri photoURI = FileProvider.getUriForFile(this, "com.velreria.marhabarewards.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, captureRequestCode);
            }
        }
    }

    /**
     * Creates a temporary JPEG file in the app's pictures directory and remembers its path.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // getExternalFilesDir gives an app-specific folder that needs no storage permission on
        // recent Android versions. createTempFile adds random characters between prefix and
        // suffix, so two photos taken in the same second still get distinct files.
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
        // Remember the path to load the captured photo later
        currentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    /**
     * Handles three situations. If both permissions are granted, it shows the photo choices. If
     * Android advises a rationale, it explains and then requests. If neither applies and no
     * earlier request was recorded, it requests directly. Otherwise it offers the app settings
     * screen, because a repeated request would not show a system prompt.
     */
    private void requestPermissions() {
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);

        if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, permissions[1]) == PackageManager.PERMISSION_GRANTED) {
            showPhotoChoices();
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) || ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
                androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                alertBuilder.setTitle("Camera & Storage permission necessary");
                alertBuilder.setCancelable(false);
                alertBuilder.setMessage("Acme Club Perks need the Camera & Storage permission to take your photo");
                alertBuilder.setPositiveButton("Grant", (dialog, which) -> {
                    dialog.cancel();
                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            permissions, 100);
                });
                alertBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                });
                if (!isFinishing()) {
                    alertBuilder.show();
                }
            } else {
                // The preference flag is false only before the first request, which tells a
                // first-time request apart from a denied request that has no rationale.
                if (!sharedPreferences.getBoolean(permissions[0], false)) {
                    ActivityCompat.requestPermissions(EditProfileActivity.this,
                            permissions,
                            100);
                } else {
                    androidx.appcompat.app.AlertDialog.Builder alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
                    alertBuilder.setTitle("Camera & Storage permission necessary");
                    alertBuilder.setMessage("Acme Club Perks need the Camera & Storage permission to take your photo");
                    alertBuilder.setPositiveButton("Grant", (dialog, which) -> {
                        dialog.cancel();
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, 101);
                        Toast.makeText(this, "Go to Permissions to grant the Camera & Storage permission", Toast.LENGTH_SHORT).show();
                    });
                    alertBuilder.setNegativeButton("Cancel", (dialog, which) -> {

                    });
                    if (!isFinishing()) {
                        alertBuilder.show();
                    }
                }
            }
            // Records that a request path was taken, so the next denied attempt without a
            // rationale goes to the settings dialog.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(permissions[0], true);
            editor.apply();
        }
    }

    /**
     * numOptions must not exceed genderNames.length, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private void addGenderOptions(int numOptions) {
        for (int count = 0; count < numOptions; count++) {
            genderOptions.add(new TextHolder(genderNames[count]));
        }
    }

    /**
     * The form is shown only for the first completed fetch, and only if it loaded. For example, a
     * successful first fetch gives pageIndex 1 and profileLoaded true, so the form is visible. A
     * later fetch without a reset brings pageIndex to 2, and the form is hidden.
     */
    private void updateLoadingState(int pageIndex) {
        if (pageIndex == 1) {
            if (profileLoaded) {
                profileDetailsLayout.setVisibility(View.VISIBLE);
            } else {
                profileDetailsLayout.setVisibility(View.INVISIBLE);
            }
            progressBar.setIndeterminate(false);
        } else {
            profileDetailsLayout.setVisibility(View.INVISIBLE);
        }
    }

    // Keeps the text in front of the parenthesized part
    private String stripParenthesized(String input) {
        // Only the last "(" and the last ")" are recorded. With no parentheses, start stays at the
        // length and end at 0, so the whole input is copied.
        char[] chars = input.toCharArray();
        char[] temp = new char[chars.length];
        int start = chars.length, end = 0;
        for (int count = 0; count < chars.length; count++) {
            if (String.valueOf(chars[count]).equals("(")) {
                start = count;
            }
            if (String.valueOf(chars[count]).equals(")")) {
                end = count;
            }
        }
        // For "Name (XY)", start is 5 and end is 8. Indices 0 to 4 give "Name ", and the unused
        // slots stay as the zero character, which trim removes together with the trailing space,
        // leaving "Name".
        for (int count = 0; count < chars.length; count++) {
            if (count >= start && count <= end)
                break;
            temp[count] = chars[count];
        }
        return String.valueOf(temp).trim();
    }

    /**
     * Makes only the address part of the notice tappable. Tapping asks for confirmation, and a Yes
     * opens OTPActivity with the mobile number from the last fetched profile. Yes does nothing
     * while mobileNumber is empty.
     */
    private void setEmailNotice(final String email) {
        ClickableSpan click = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                if (getApplicationContext() != null) {
                    alertBuilder.setTitle("Do you want to change email ?");
                    alertBuilder.setMessage("Change the mail address to which you receive your Acme Club Perks Promotions and Newsletters.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Yes", (dialog, which) -> {
                        // mobileNumber is set only by a successful "userProfile" reply, which is
                        // also the only caller of this method.
                        if (mobileNumber.length() > 0) {
                            Intent intent = new Intent(EditProfileActivity.this, OTPActivity.class);
                            intent.putExtra("emailedit", "yes");
                            intent.putExtra("mobile", mobileNumber);
                            startActivity(intent);
                        }
                    });
                    alertBuilder.setNegativeButton("No", (dialog, which) -> {
                    });
                    Dialog dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                widget.invalidate();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Colours the address dark blue while the notice view is pressed and blue
                // otherwise. The default underline of a ClickableSpan is left as it is.
                ds.setColor(emailEdit.isPressed() ? getResources().getColor(R.color.dark_blue) : getResources().getColor(R.color.blue));
                emailEdit.invalidate();
            }
        };
        // A transparent highlight removes the selection background that LinkMovementMethod would
        // otherwise paint behind the tapped span.
        emailEdit.setHighlightColor(Color.TRANSPARENT);
        String text = "You will receive Acme Club Perks Promotions and Newsletters on " + email + ", tap on the mail address to change.";
        Spannable spannable = new SpannableString(text);
        // 63 is the length of the fixed text before the address, so the span starts at the
        // address's first character. A 10-character address covers indices 63 to 73.
        spannable.setSpan(click, 63, 63 + (email.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emailEdit.setText(spannable, TextView.BufferType.SPANNABLE);
        // Without a movement method, a ClickableSpan in a TextView does not receive taps.
        emailEdit.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Moves the caret to the end of a field's text when the field gets focus. The method runs
     * again after each profile load, and each call replaces the earlier listener, so nothing is
     * stacked.
     */
    private void attachFocusListeners() {
        firstNameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                firstNameEdit.setSelection(firstNameEdit.getText().length());
            }
        });
        lastNameEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                lastNameEdit.setSelection(lastNameEdit.getText().length());
            }
        });
        address1Edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                address1Edit.setSelection(address1Edit.getText().length());
            }
        });
        address2Edit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                address2Edit.setSelection(address2Edit.getText().length());
            }
        });
    }


    /**
     * Registered for the email update action. Resetting the count and flags lets
     * refreshConnectionState fetch again so pageIndex returns to 1.
     */
    private BroadcastReceiver emailUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Resets the loading state so that the refetch counts as a first load again. When
            // offline, it only shows the offline image, and onInternetConnectivityChanged then
            // fetches.
            if (intent != null) {
                hasNetwork = false;
                profileLoaded = false;
                pageIndex = 0;
                refreshConnectionState();
            }
        }
    };

    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up if the user opened it explicitly.
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * keywords is the responseKeys array of the request that made this reply, so column indexes
     * depend on the request behind each tag. Replies are checked for the noData marker by
     * substring.
     */
    public void handleServerResponse(String reply, String noData, String[] keywords, String tag) {
        Dialog dialog;
        switch (tag) {
            case "prefprofile": //refresh the stored profile after an update

                // A reply containing the noData marker still shows the success dialog,
                // since the update itself has already succeeded by this point.
                if (reply.contains(noData)) {
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Updated");
                    alertBuilder.setMessage("Your profile has been successfully updated.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                        showSavedProfile();

                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                else{

                    try {
                        profileJson = new JSONObject(reply);
                        // The reply must be an object with a "result" array. Any other shape
                        // throws JSONException and is handled by the catch block.
                        resultArray = profileJson.getJSONArray("result");
                        resultTable = new String[resultArray.length()][keywords.length];
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < keywords.length; j++) {
                                resultTable[i][j] = jsonObject.getString(keywords[j]);
                                // org.json's getString turns a JSON null into the text "null", so
                                // it is cleared here to keep "null" out of the fields.
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultTable = null;
                    }
                    // Only the first row is read, and the column order follows the request in
                    // fetchPreferredProfile (FName, Mail, Image, LName); saveUserName takes first
                    // name, mail, picture and last name, so columns 1 and 3 are stored as mail and
                    // last name. A reply that failed to parse or holds no rows leaves the stored
                    // profile as it was.
                    if (resultTable != null && resultTable.length > 0) {
                        savedFirstName = resultTable[0][0];
                        savedEmail = resultTable[0][1];
                        String image = resultTable[0][2];
                        savedLastName = resultTable[0][3];

                        // The picture saved to PrefsStore is re-encoded from the image on screen,
                        // and showSavedProfile later decodes it.
                        Bitmap bitmap = ((BitmapDrawable) profileImage.getDrawable()).getBitmap();
                        PrefsStore.saveUserName(getApplicationContext(), savedFirstName, savedEmail, encodeBitmapToBase64(bitmap), savedLastName);
                    }
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Updated");
                    alertBuilder.setMessage("Your profile has been successfully updated.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                        showSavedProfile();
                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case "userProfile":  //fetch profile

                if (!reply.contains(noData)) {
                    try {
                        profileJson = new JSONObject(reply);
                        resultArray = profileJson.getJSONArray("result");
                        // If parsing fails after this line, resultArray is set to null below, so
                        // the guard treats a partial table as no data.
                        resultTable = new String[resultArray.length()][keywords.length];
                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject jsonObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < keywords.length; j++) {
                                resultTable[i][j] = jsonObject.getString(keywords[j]);
                                if (resultTable[i][j].equals("null")) {
                                    resultTable[i][j] = "";
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        resultArray = null;
                    }
                    // A reply that failed to parse or holds no rows counts as a fetch without
                    // data.
                    if (resultArray != null && resultArray.length() > 0) { //set the fetched data in the texts
                        firstName = resultTable[0][0];
                        lastName = resultTable[0][1];
                        email = resultTable[0][2];
                        String profileImageUrl = resultTable[0][3];
                        mobileNumber = resultTable[0][4];
                        String countyCode = resultTable[0][5];
                        gender = resultTable[0][6];
                        String country = resultTable[0][7];
                        String passwordHint = resultTable[0][8];
                        birthDate = resultTable[0][9];
                        // Any parenthesised suffix is removed so that the value can be compared
                        // with the picker's country names, which go through the same stripping.
                        nationality = stripParenthesized(resultTable[0][10]);
                        address1 = resultTable[0][11];
                        address2 = resultTable[0][12];
                        subscribedEmail = resultTable[0][13];
                        firstNameEdit.setText(firstName);
                        firstNameEdit.setSelection(firstNameEdit.getText().length());
                        lastNameEdit.setText(lastName);
                        emailAddress.setText(email);
                        if (!nationality.equals("")) {
                            // The first match by name is taken; with no match the picker takes
                            // AE, the country of phone code 971 that no stored nationality gives.
                            List<CCPCountry> countries = new ArrayList<>();
                            for (CCPCountry known : CCPCountry.getLibraryMasterCountriesEnglish())
                                if (stripParenthesized(known.getName()).equalsIgnoreCase(nationality))
                                    countries.add(known);
                            String code = countries.isEmpty() ? "AE" : countries.get(0).getNameCode();
                            countryPicker.setCountryForNameCode(code);
                        } else {
                            countryPicker.setCountryForPhoneCode(971);
                        }
                        phoneNumberValue.setText(mobileNumber);
                        // Only these three spellings select Male at position 0. Any other value,
                        // including an empty one, selects position 1.
                        if (gender.equals("Male") || gender.equals("male") || gender.equals("MALE")) {
                            genderSpinner.setSelection(0);
                        } else {
                            genderSpinner.setSelection(1);
                        }

                        dobText.setText(birthDate);
                        address1Edit.setText(address1);
                        address2Edit.setText(address2);
                        setEmailNotice(subscribedEmail);
                        attachFocusListeners();
                        // pageIndex advances on every outcome of this case, so updateLoadingState
                        // sees how many fetches have finished.
                        pageIndex++;
                        profileLoaded = true;
                    } else {
                        pageIndex++;
                        profileLoaded = false;
                    }
                    updateLoadingState(pageIndex);
                } else {
                    pageIndex++;
                    profileLoaded = false;
                    updateLoadingState(pageIndex);
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Info");
                    alertBuilder.setMessage("No more data available");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case "userImage":
                // The image endpoint's reply is forwarded as the "image" value of the profile
                // update. The progress dialog stays up until the "updateProfile" reply.
                if (!reply.contains(noData)) {
                    sendProfileUpdate(reply);
                } else {
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Oops!");
                    alertBuilder.setMessage("We apologize for the inconvenience, but we are unable to process your request at this time. Please try again later.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
                break;
            case "updateProfile":
                // The noData check comes first, so a reply holding both the marker and "Success"
                // counts as a failure.
                if (reply.contains(noData)) {
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Oops!");
                    alertBuilder.setMessage("We apologize for the inconvenience, but we are unable to process your request at this time. Please try again later.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                } else if (reply.contains("Success")) {
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                    // After a successful update, the short re-fetch refreshes the stored profile
                    // and shows the "Updated" dialog.
                    fetchPreferredProfile();
                } else {
                    if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                    if (getApplicationContext() == null) {
                        return;
                    }
                    alertBuilder.setTitle("Try Again");
                    alertBuilder.setMessage("We were not able to update your profile now, Please try again later. Sorry for the inconvenience.");
                    alertBuilder.setCancelable(false);
                    alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
                    });
                    dialog = alertBuilder.create();
                    if (!isFinishing()) {
                        dialog.show();
                    }
                }

                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 101 from the settings screen, and any cancelled result, fall through both
        // checks and are ignored.
        if (requestCode == pickRequestCode && resultCode == Activity.RESULT_OK) {
            handleGalleryResult(data); //user chooses image from gallery
        }
        if (requestCode == captureRequestCode && resultCode == Activity.RESULT_OK) {
            loadCapturedImage();
        }

    }

    /**
     * Sends the form as it stands now, with the image parameter taken from the upload reply. Keys
     * and values pair by position. Gender is the text of the option at the spinner's position, and
     * nationality is the picker's country name.
     */
    private void sendProfileUpdate(String image) {
        String firstName = firstNameEdit.getText().toString();
        String nationality = countryPicker.getSelectedCountryName();

        String gender = genderOptions.get(genderSpinner.getSelectedItemPosition()).getText();
        String dob = dobText.getText().toString();
        String address1 = address1Edit.getText().toString();
        String address2 = address2Edit.getText().toString();
        String lastName = lastNameEdit.getText().toString();

        String[] user = PrefsStore.getUserDetails(getApplicationContext());
        if (!user[0].equals("!@#")) {
            String keys[] = {"user", "fname", "country", "gender", "dob", "addr1", "image", "addr2", "lname", "datakey"};
            String values[] = {user[2], firstName, nationality, gender, dob, address1, image, address2, lastName, getResources().getString(R.string.datakey)};
            String[] responseKeys = {};
            String url = getResources().getString(R.string.url) + "p_user_updprof.php";
            new ServerRequest(this, url, keys, values, "NoData",
                    responseKeys, "updateProfile", null, EditProfileActivity.this);
        }

    }

    @Override
    public void onResponse(String reply, String noData, String[] keywords, String tag, String[] values, String[] responseValues) {
        // Only the reply, marker, keys and tag are needed. The echoed request values are not used.
        handleServerResponse(reply, noData, keywords, tag);
    }

    @Override
    public void onFailure(String tag, String message, String[] values, String[] responseValues) {
        // A failed upload or update ends the wait that Save started.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing())
            progressDialog.dismiss();
        if (tag.equals("userProfile")) {
            pageIndex++;
            profileLoaded = false;
            updateLoadingState(pageIndex);
        }
        if (getApplicationContext() != null) {
            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(message);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog1, which) -> {
            });
            alertBuilder.setNegativeButton("Cancel", (dialog1, which) -> {
            });
            Dialog dialog = alertBuilder.create();
            if (!isFinishing())
                dialog.show();
        }

    }

    @Override
    public void onInternetConnectivityChanged(boolean isConnected) {
        // Acts only on a change from offline to connected. A loss of connection is ignored here,
        // so hasNetwork keeps its value until refreshConnectionState runs again.
        if (isConnected) {
            if (!hasNetwork) {
                hasNetwork = true;
                noInternetImage.setVisibility(View.INVISIBLE);
                fetchProfile();
            }
        }
    }

    /**
     * Converts a bitmap to a base64 encoded String with the default flag and returns it.
     *
     * @param bitmap a bitmap object to be encoded
     * @return a String that represents the bitmap in base64 encoding
     */
    public String toBase64String(Bitmap bitmap) {
        // Works the same way as encodeBitmapToBase64 but without a catch block, so compression
        // errors reach the caller, uploadProfileImage.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] blob = baos.toByteArray();

        return Base64.encodeToString(blob, Base64.DEFAULT);
    }

    /**
     * Must run after setContentView, or every findViewById returns null. It also creates
     * genderOptions and alertBuilder, which setupGenderSpinner and every reply handler depend on.
     */
    public void bindViews() {
        genderSpinner = findViewById(R.id.spGender);
        profileImage = findViewById(R.id.ivdp);
        changePhotoLabel = findViewById(R.id.tvChangePhotoLabel);
        profileName = findViewById(R.id.tvProfileName);
        profileEmail = findViewById(R.id.tvProfileEmail);
        toolbarCancel = findViewById(R.id.tvToolbarCancel);
        editProfileLabel = findViewById(R.id.tvEditProfileLabel);
        firstNameLabel = findViewById(R.id.tvFirstNameLabel);
        lastNameLabel = findViewById(R.id.tvLastNamelabel);
        emailLabel = findViewById(R.id.tvEmailLabel);
        nationalityLabel = findViewById(R.id.tvNationalityLabel);
        phoneNumberLabel = findViewById(R.id.tvPhoneNumberLabel);
        genderLabel = findViewById(R.id.tvGenderLabel);
        dobText = findViewById(R.id.tvDob);
        firstNameEdit = findViewById(R.id.etFirstName);
        lastNameEdit = findViewById(R.id.etLastName);
        emailAddress = findViewById(R.id.tvEmailAddress);
        emailEdit = findViewById(R.id.tv_email_edit);
        phoneNumberValue = findViewById(R.id.tvPhoneNumberValue);
        address1Edit = findViewById(R.id.etAddress1);
        address2Edit = findViewById(R.id.etAddress2);
        saveButton = findViewById(R.id.btnSave);
        datePickerIcon = findViewById(R.id.ivDatepicker);
        countryPicker = findViewById(R.id.ccpNationality);
        addressLabel = findViewById(R.id.tvAddressLabel);
        genderOptions = new ArrayList<>();
        changePhotoLayout = findViewById(R.id.rel_changePhoto);
        dobLabel = findViewById(R.id.tvDobLabel);
        profileDetailsLayout = findViewById(R.id.rel_ProfileDetailsParent);
        noInternetImage = findViewById(R.id.ivProfileNoInternet);
        progressBar = findViewById(R.id.profileProgressbar);
        alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(this);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);

    }
}
