/*
 * Drives a sign-up screen where the user either fills in a registration form or signs in through
 * Google or Facebook. On the form path, email and mobile availability are checked against the
 * server while the user types, and the resulting flags gate the register button. A valid form has
 * its PIN hashed and is handed to OTPActivity as aligned key and value arrays. On the social path,
 * name, email and photo are read from the provider, the provider session is ended, and the server
 * is asked whether the email exists; handleServerResponse then routes to NumberApprove,
 * CardApproveActivity or, after saving the user through PrefsStore, MainActivity. onActivityResult
 * splits camera, gallery, Google and Facebook results by request code, and onResume clears any
 * social session each time the screen comes back.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.hbb20.CountryCodePicker;
import com.iceteck.silicompressorr.SiliCompressor;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves both as the Google API connection-failure listener and as the ServerRequest response
 * listener, so every network result of this screen arrives at onResponse or onFailure here.
 */
public class RegistrationActivity extends AppCompatActivity implements GoogleApiClient.OnConnectionFailedListener, ServerRequest.ResponseListener {

    TextView toolbarBack, registerLabel, termsLabel, policyText,codeLabel;

    CircleImageView profileImage;
    ImageView editImage;
    /**
     * Bound in bindViews; the listeners and submitRegistration read these fields directly, so
     * bindViews must run before any of them can fire.
     */
    EditText firstNameEdit, lastNameEdit, emailEdit, dobEdit, phoneEdit,
            passwordEdit, confirmPasswordEdit, passwordHintEdit;
    Button registerButton;
    Spinner genderSpinner, subCodeSpinner;
    Typeface regularFont, boldFont;


    /**
     * genderLabels is set in onCreate with the placeholder "Gender" as its first entry;
     * subCodeLabels comes from PrefsStore.getSupportedCodes() and supplies the mobile prefix
     * placed after 971.
     */
    String[] genderLabels;
    String[] subCodeLabels;

    /**
     * Kept parallel to the label arrays and created empty in bindViews, so a spinner's selected
     * position indexes straight into its list.
     */
    private List<SpinnerItem> genderItems;
    private List<SpinnerItem> subCodeItems;

    private SpinnerAdapter genderAdapter;
    private SpinnerAdapter subCodeAdapter;

    RelativeLayout scrollParent;

    /**
     * Created once, on the first social-account check; every exit of the useravailable branch and
     * onFailure dismisses it if it is showing.
     */
    ProgressDialog progressDialog;

    CountryCodePicker nationalityPicker;

    /**
     * Filled by submitRegistration just before it builds the params array; password holds the MD5
     * hex of the PIN, not the PIN itself.
     */
    String firstName, lastName, email, mobileNumber,
            country, gender, dob, password, passwordHint;


    Tracker tracker;
    AnalyticsApplication app;

    private LoginButton facebookLoginButton;
    private GoogleApiClient googleApiClient;
    private SharedPreferences prefs;
    private CallbackManager callbackManager;
    private SignInButton googleSignInButton;

    ImageView profilePreview;
    Bitmap photoBitmap;

    /**
     * Request codes checked in onActivityResult: 0 for the camera and 1 for the gallery. Google
     * sign-in uses 7, the permission request 100 and the settings screen 101, and every code other
     * than 0, 1 and 7 is passed to the Facebook callback manager.
     */
    private int takePhotoRequestCode = 0;
    private int pickImageRequestCode = 1;

    /**
     * photoPath is set by createImageFile before the camera starts and read by showCapturedPhoto
     * when it returns; dateText holds the last birth date string picked.
     */
    private String photoPath;
    private String dateText;

    /**
     * Parsed social-check reply: resultRows[i][j] holds row i of the result array and column j of
     * the response keys requested in checkSocialAccount, with a literal "null" replaced by an
     * empty string.
     */
    JSONObject responseJson;
    private JSONArray resultArray = null;

    private String[][] resultRows;

    /**
     * One builder shared by showAlert and onFailure; each of them sets the title, message and
     * positive button again before creating a fresh dialog.
     */
    androidx.appcompat.app.AlertDialog.Builder alertBuilder;

    /**
     * Index 0 is also the SharedPreferences key that records whether the permissions have been
     * requested before.
     */
    String[] permissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Both flags start true and turn false only when the server reports the value in use. The
     * register button refuses to submit while either is false, and every reset or new check sets
     * them back to true.
     */
    private boolean emailAvailable = true;
    private boolean numberAvailable=true;
    /**
     * Each status row is a layout holding a progress spinner and a text; setEmailStatus and
     * setNumberStatus switch them between hidden, checking and result states.
     */
    private LinearLayout emailLoadingLayout;
    private LinearLayout numberLoadingLayout;
    private CircularProgressBar emailProgressBar;
    private CircularProgressBar numberProgressBar;
    private TextView emailStatusText;
    private TextView numberStatusText;
    /**
     * Clickable rows that stand in for the provider buttons; onCreate wires them to
     * startGoogleSignIn and to a click on the Facebook LoginButton.
     */
    private RelativeLayout googleLayout;
    private RelativeLayout facebookLayout;

    /**
     * Called from onResume, so each visit to the screen starts with no Facebook or Google session
     * and the user can pick an account again.
     */
    private void clearSocialSessions()
    {
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        // The DELETE on /me/permissions/ uses whatever token is current at this moment, and it
        // logs out once more when the Graph API answers.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/",
                null, HttpMethod.DELETE, response -> LoginManager.getInstance().logOut()).executeAsync();

        disconnectGoogleIfConnected();
    }

    /**
     * Called only after every check of the register button passes. It collects the form into two
     * arrays of 15 entries, where keys[k] names params[k], and starts OTPActivity with both arrays
     * as extras; this activity stays underneath on the back stack.
     */
    private void submitRegistration()
    {
        firstName = firstNameEdit.getText().toString();
        lastName = lastNameEdit.getText().toString();
        email = emailEdit.getText().toString();
        dob = dobEdit.getText().toString();

        // The full number joins the country code 971, the selected sub code and the 7-digit local
        // number; for example, sub code "50" and "1234567" give "971501234567".
        mobileNumber ="971"+(subCodeItems.get(subCodeSpinner.getSelectedItemPosition())).getLabel() + phoneEdit.getText().toString();

        // The first spinner entry is the placeholder "Gender", and choosing it sends an empty
        // gender.
        if ((genderItems.get(genderSpinner.getSelectedItemPosition())).getLabel().toLowerCase().equals("gender")) {
            gender = "";
        } else {
            gender = (genderItems.get(genderSpinner.getSelectedItemPosition())).getLabel();
        }

        // The picker's country name loses any parenthesised part and goes under the "nation" key,
        // while the "code" and "country" entries are sent as the fixed values AE and UAE.
        country = removeParentheses(nationalityPicker.getSelectedCountryName());

        // Only the hash of the trimmed PIN is kept; md5Hex yields 32 lowercase hex characters.
        password = md5Hex(passwordEdit.getText().toString());
        confirmPasswordEdit.getText().toString();
        passwordHint = passwordHintEdit.getText().toString();

        String[] keys={"fname","lname","mail","mobile","code","gender","country","password","hint","image","dob","nation","card","datakey","intentFrom"};
        String image="";
        // The photo travels separately: the params entry for "image" stays empty, and the Base64
        // JPEG (or an empty string when the view holds no bitmap) is stored through PrefsStore
        // instead.
        BitmapDrawable drawable = (BitmapDrawable) profileImage.getDrawable();
        if (drawable != null) {
            Bitmap bmp = drawable.getBitmap();
            if(bmp!=null) {
                image = encodeBitmap(bmp);
            }
        }
        // The last two entries are the datakey string resource and the literal "register".
        String[] params={firstName,lastName,email,mobileNumber,"AE",gender,"UAE",password,passwordHint,"",dob,country,"",getResources().getString(R.string.datakey),"register"};

        PrefsStore.saveProfileImage(getApplicationContext(),image);

        Intent i=new Intent(RegistrationActivity.this, OTPActivity.class);

        i.putExtra("Keys",keys);
        i.putExtra("Params",params);
        startActivity(i);
    }

    /**
     * Reads the full-size capture that the camera wrote to photoPath and shows a compressed
     * bitmap; if compression throws, photoBitmap stays null and that null is what the view
     * receives.
     */
    private void showCapturedPhoto() {

        photoBitmap = null;
        try {
            photoBitmap = SiliCompressor.with(RegistrationActivity.this).getCompressBitmap(photoPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        profileImage.setImageBitmap(photoBitmap);
    }

    /**
     * Taps are matched by label text, so renaming an entry in items needs the same change in the
     * comparisons below.
     */
    private void showPhotoPickerDialog() {
        final CharSequence[] items = {"Take Photo", "Choose from Library",
                "Cancel"};
        AlertDialog.Builder builder = new AlertDialog.Builder(
                RegistrationActivity.this);
        builder.setTitle("Add Photo!");
        builder.setItems(items, (dialog, item) -> {
            if (items[item].equals("Take Photo")) {
                dispatchTakePicture();
            } else if (items[item].equals("Choose from Library")) {
                openGallery();
            } else if (items[item].equals("Cancel")) {
                dialog.dismiss();
            }
        });

        // No dialog is shown once the activity is finishing.
        if (!isFinishing()) {
            builder.show();
        }
    }

    /**
     * Needs subCodeLabels set and the list from bindViews; calling it a second time appends every
     * label again, because the list is never cleared.
     */
    private void populateSubCodeSpinner() {
        addSubCodeItems(subCodeLabels.length);
        if(!isFinishing() && getApplicationContext()!=null) {
            subCodeAdapter = new SpinnerAdapter(RegistrationActivity.this, subCodeItems, "subcode");
            subCodeSpinner.setAdapter(subCodeAdapter);
        }
    }

    /**
     * Same pattern as the sub code spinner: the labels are appended to genderItems, then an
     * adapter tagged "gender" is attached.
     */
    private void populateGenderSpinner() {

        addGenderItems(genderLabels.length);
        if(!isFinishing() && getApplicationContext()!=null) {
            genderAdapter = new SpinnerAdapter(RegistrationActivity.this, genderItems, "gender");
            genderSpinner.setAdapter(genderAdapter);
        }
    }

    /**
     * Signs out only when the client exists and is connected; before initGoogleSignIn has run, or
     * while the client is still connecting, it does nothing.
     */
    private void disconnectGoogleIfConnected() {
        if (googleApiClient != null && googleApiClient.isConnected()) {
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> { });
        }
    }

    /**
     * Receives the connection failures that the auto-managed client cannot resolve; it only logs
     * them and leaves the screen as it is.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if(AnalyticsApplication.debugLogging)
            Log.d("socialmedia", "onConnectionFailed connectionResult : "+connectionResult.getErrorMessage());
    }

    /**
     * Shared handler for both kinds of server call, switched on tag: "useravailable" answers
     * checkSocialAccount and "userCheck" answers checkAvailability. info is the custom array given
     * with the request: name, email, image and provider for the first kind, and the field name for
     * the second.
     */
    public void handleServerResponse(String output,String noDataMarker,String[] responseKeys,String tag,String[] info)
    {
        switch (tag) {
            case "useravailable":
                // A reply containing the no-data marker means no account has this email, so the
                // social profile is forwarded to NumberApprove.
                if (output.contains(noDataMarker))
                    openNumberApprove(info[0], info[1], info[2], info[3]);
                else {
                    try {
                        responseJson = new JSONObject(output);
                        resultArray = responseJson.getJSONArray("result");
                        // Columns follow responseKeys from checkSocialAccount: 0 UserID, 1
                        // UserNAme, 2 UserEmail, 3 IsActive, 4 Points, 5 UserImageURL, 6 CardNo, 7
                        // FName, 8 LName; only row 0 is read below.
                        resultRows = new String[resultArray.length()][responseKeys.length];

                        for (int i = 0; i < resultArray.length(); i++) {
                            JSONObject subObject = resultArray.getJSONObject(i);
                            for (int j = 0; j < responseKeys.length; j++) {
                                // getString throws JSONException when a key is absent, which lands
                                // in the catch at the end of this branch and shows the generic
                                // alert.
                                resultRows[i][j] = subObject.getString(responseKeys[j]);
                                if(resultRows[i][j].equals("null"))
                                    resultRows[i][j] = "";
                            }
                        }

                        // An account with an empty card number goes to CardApproveActivity with
                        // its id and email, and this activity is not finished.
                        if (resultRows[0][6].equals("")) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();

                            Intent i = new Intent(this, CardApproveActivity.class);
                            i.putExtra("userID", resultRows[0][0]);
                            i.putExtra("mail", resultRows[0][2]);
                            startActivity(i);
                        } else {

                            // With a photo URL, Picasso loads the image at 100x100 into
                            // profilePreview so the bitmap can be Base64-encoded and stored. Both
                            // outcomes save the user and open MainActivity; the error path saves a
                            // null image.
                            if(!resultRows[0][5].equals("")) {
                                Picasso.get().load(resultRows[0][5]).resize(100, 100).into(profilePreview, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();

                                        Bitmap bmp = ((BitmapDrawable) (profilePreview.getDrawable())).getBitmap();
                                        String imageString = encodeBitmap(bmp);

                                        // The first argument is the user name with a leading 971
                                        // removed, so "971501234567" becomes "501234567"; the
                                        // pattern is anchored, so a 971 elsewhere in the name
                                        // stays.
                                        PrefsStore.saveUserDetails(getApplicationContext(), resultRows[0][1].replaceFirst("^971", ""), "", resultRows[0][0], resultRows[0][1], resultRows[0][2], resultRows[0][3], imageString, resultRows[0][6], resultRows[0][7], resultRows[0][4], resultRows[0][8]);

                                        startActivity(new Intent(RegistrationActivity.this, MainActivity.class));
                                        // finishAffinity closes this activity and those below it
                                        // in the task, so pressing back does not return to
                                        // registration.
                                        finishAffinity();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        if (progressDialog != null && progressDialog.isShowing())
                                            progressDialog.dismiss();
                                        PrefsStore.saveUserDetails(getApplicationContext(), resultRows[0][1].replaceFirst("^971", ""), "", resultRows[0][0], resultRows[0][1], resultRows[0][2], resultRows[0][3], null, resultRows[0][6], resultRows[0][7], resultRows[0][4], resultRows[0][8]);
                                        startActivity(new Intent(RegistrationActivity.this, MainActivity.class));
                                        finishAffinity();
                                    }
                                });
                            }
                            else
                            {
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                                PrefsStore.saveUserDetails(getApplicationContext(), resultRows[0][1].replaceFirst("^971", ""), "", resultRows[0][0], resultRows[0][1], resultRows[0][2], resultRows[0][3], null, resultRows[0][6], resultRows[0][7], resultRows[0][4], resultRows[0][8]);
                                startActivity(new Intent(RegistrationActivity.this, MainActivity.class));
                                finishAffinity();
                            }
                        }

                    } catch (JSONException e) {
                        // Any parse failure dismisses the wait dialog and shows a generic alert,
                        // so the spinner is not left running.
                        e.printStackTrace();
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                        showAlert("Oops!", "We are facing some technical issues. Please try again !");
                    }
                }
                break;
            case "userCheck":
                // For availability checks, a no-data reply hides the indicator and leaves the
                // value allowed.
                if(output.contains(noDataMarker))
                {
                    if(info[0].equals("email")) {
                        setEmailStatus(View.GONE,View.GONE,View.GONE,"");
                        emailAvailable=true;
                    }
                    else
                    {
                        setNumberStatus(View.GONE,View.GONE,View.GONE,"");
                        numberAvailable=true;

                    }
                }else {
                    // Otherwise a body of "0" means the value is free and any other body means it
                    // is taken; only "In Use" sets a flag to false and blocks registration.
                    if (!output.equals("0")) {
                        if (info[0].equals("email")) {
                            setEmailStatus(View.VISIBLE,View.GONE,View.VISIBLE,"In Use");
                            emailAvailable=false;

                        }
                        else {
                            setNumberStatus(View.VISIBLE,View.GONE,View.VISIBLE,"In Use");
                            numberAvailable=false;
                        }
                    } else {
                        if (info[0].equals("email")) {
                            setEmailStatus(View.VISIBLE,View.GONE,View.VISIBLE,"Ok");
                            emailAvailable=true;
                        }
                        else {
                            setNumberStatus(View.VISIBLE,View.GONE,View.VISIBLE,"Ok");
                            numberAvailable=true;
                        }
                    }
                }
                break;
        }
    }


    /**
     * Sends one userCheck request per call. field ("email" or "number") travels as custom data so
     * the reply updates the right indicator, and no response keys are requested because only the
     * raw body is compared.
     */
    private void checkAvailability(String value,String field)
    {
        String[] keys=new String[]{"checkValue","datakey"};
        String[] values=new String[]{value,getResources().getString(R.string.datakey)};
        String[] responseKeys=new String[]{};
        String link=getResources().getString(R.string.url) + "p_user_userCheck.php";


        new ServerRequest(getApplicationContext(),link,keys,values,"NoData",responseKeys,"userCheck",new String[]{field},RegistrationActivity.this);
    }

    /**
     * Looks up the provider's email on the server with an empty password. Name, email, photo URL
     * and provider label ("google" or "fb") travel in params and come back as info in
     * handleServerResponse.
     */
    private void checkSocialAccount(String name,String email,String image,String social)
    {

        // The wait dialog is indeterminate and cannot be cancelled, so only a reply or a failure
        // closes it.
        if (progressDialog == null) {
            progressDialog = ProgressDialog.show(RegistrationActivity.this, "", "Please wait while loading...", true, false);
        }

        String[] keys=new String[]{"user","pass","datakey"};
        String[] values=new String[]{email,"",getResources().getString(R.string.datakey)};
        String[] responseKeys=new String[]{"UserID","UserNAme","UserEmail","IsActive","Points","UserImageURL","CardNo","FName","LName"};
        String link=getResources().getString(R.string.url) + "p_user_emailinfo.php";

        String[] params={name,email,image,social};

        for(int i=0;i<keys.length;i++)
            Log.d("registrationflow",keys[i]+":"+values[i]);

        new ServerRequest(getApplicationContext(),link,keys,values,"NoData",responseKeys,"useravailable",params,RegistrationActivity.this);
    }

    /**
     * When a "(" is followed later by a ")", the copy stops at the last "(" and everything from
     * there on is dropped. For example, "Korea (South)" gives start 6 and end 12, so indices 0 to
     * 5 ("Korea ") are copied and "Korea" is returned. Without such a pair, no index breaks the
     * loop and the whole text is returned trimmed.
     */
    private String removeParentheses(String text)
    {
        char[] t=text.toCharArray();
        char[] newText=new char[t.length];
        int start=t.length,end=0;

        for(int i=0;i<t.length;i++)
        {
            if(String.valueOf(t[i]).equals("("))
                start=i;

            if(String.valueOf(t[i]).equals(")"))
                end=i;
        }

        // copy only the part before the parentheses
        for(int i=0;i<t.length;i++)
        {
            if(i>=start&&i<=end)
                break;

            newText[i]=t[i];
        }

        // Unfilled slots of newText hold '\0', which trim strips along with any trailing spaces.
        return String.valueOf(newText).trim();
    }

    /**
     * The arguments set the row, spinner and text visibilities in that order. The code uses three
     * states: all GONE (hidden); row and spinner visible (checking); row and text visible with
     * "Ok" in green or "In Use" in red. Any other text is drawn in the whitebackground colour.
     */
    private void setNumberStatus(int layoutVisibility,int progressVisibility,int textVisibility,String statusText)
    {
        numberLoadingLayout.setVisibility(layoutVisibility);
        numberProgressBar.setVisibility(progressVisibility);
        numberStatusText.setVisibility(textVisibility);
        numberStatusText.setText(statusText);
        if(statusText.trim().equals("Ok"))
            numberStatusText.setTextColor(getResources().getColor(R.color.green));
        else if(statusText.trim().equals("In Use"))
            numberStatusText.setTextColor(getResources().getColor(R.color.red));
        else
            numberStatusText.setTextColor(getResources().getColor(R.color.whitebackground));
    }

    /**
     * Shows a non-cancelable alert with a single OK button, and nothing at all once the activity
     * is finishing.
     */
    private void showAlert(String title,String message)
    {
        if(!isFinishing()) {
            alertBuilder.setTitle(title);
            alertBuilder.setMessage(message);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog, which) -> { });

            Dialog errorDialog = alertBuilder.create();
            if (!isFinishing())
                errorDialog.show();
        }


    }

    /**
     * Closes the wait dialog first, because this activity stays underneath, then forwards the four
     * social values as extras.
     */
    private void openNumberApprove(String name,String email,String image,String social)
    {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        Intent i=new Intent(RegistrationActivity.this,NumberApprove.class);
        i.putExtra("name",name);
        i.putExtra("email",email);
        i.putExtra("image",image);
        i.putExtra("social",social);

        startActivity(i);
    }

    /**
     * Shows the image straight from the content URI that the gallery chooser returned; unlike the
     * camera path, no compression happens here.
     */
    private void showPickedImage(Intent intent)
    {
        Uri data = intent.getData();
        Uri uri = Uri.parse(data != null ? data.toString() : null);
        profileImage.setImageURI(uri);
    }

    /**
     * Wraps each of the first count labels in a SpinnerItem; both callers pass the full array
     * length.
     */
    private void addGenderItems(int count) {
        for (int i = 0; i < count; i++) {
            genderItems.add(new SpinnerItem(genderLabels[i]));
        }
    }

    /**
     * Mirrors setNumberStatus for the email row, with the same three states and the same colour
     * rule.
     */
    private void setEmailStatus(int layoutVisibility,int progressVisibility,int textVisibility,String statusText)
    {
        emailLoadingLayout.setVisibility(layoutVisibility);
        emailProgressBar.setVisibility(progressVisibility);
        emailStatusText.setVisibility(textVisibility);
        emailStatusText.setText(statusText);
        if(statusText.trim().equals("Ok"))
            emailStatusText.setTextColor(getResources().getColor(R.color.green));
        else if(statusText.trim().equals("In Use"))
            emailStatusText.setTextColor(getResources().getColor(R.color.red));
        else
            emailStatusText.setTextColor(getResources().getColor(R.color.whitebackground));
    }

    /**
     * Same as addGenderItems, but for the mobile sub codes.
     */
    private void addSubCodeItems(int count) {

        for (int i = 0; i < count; i++) {
            subCodeItems.add(new SpinnerItem(subCodeLabels[i]));
        }
    }

    /**
     * Called only on Android M and later. If camera and storage are both granted, it opens the
     * photo dialog; otherwise it picks one of three ways to ask, then records under permissions[0]
     * that it has asked.
     */
    private void requestCameraPermission() {

        prefs = getPreferences(Context.MODE_PRIVATE);

        if (ContextCompat.checkSelfPermission(RegistrationActivity.this, permissions[0]) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(RegistrationActivity.this, permissions[1]) != PackageManager.PERMISSION_GRANTED) {

            // A rationale is due after an earlier plain denial, so Grant requests both permissions
            // again with code 100.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]) ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[1])) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Camera & Storage permission necessary");
                builder.setCancelable(false);
                builder.setMessage("Marhaba Rewards need the Camera & Storage permission to take your photo");
                builder.setPositiveButton("Grant", (dialog, which) -> {
                    dialog.cancel();
                    ActivityCompat.requestPermissions(RegistrationActivity.this, permissions, 100);
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> { });
                if (!isFinishing())
                    builder.show();
            } else if (prefs.getBoolean(permissions[0], false)) {
                // No rationale even though the permissions were asked for before means the system
                // will not prompt again, so Grant opens this app's settings page instead.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
                builder.setTitle("Camera & Storage permission necessary");
                builder.setMessage("Marhaba Rewards need the Camera & Storage permission to take your photo");
                builder.setPositiveButton("Grant", (dialog, which) -> {
                    dialog.cancel();
                    Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivityForResult(intent, 101);
                    Toast.makeText(RegistrationActivity.this, "Go to Permissions to grant the Camera & Storage permission", Toast.LENGTH_SHORT).show();
                });
                builder.setNegativeButton("Cancel", (dialog, which) -> { });
                if (!isFinishing())
                    builder.show();
            } else
                ActivityCompat.requestPermissions(RegistrationActivity.this, permissions, 100);
            // The flag is written after every denied check, so from the second call onward the
            // settings route is taken whenever no rationale is due.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean(permissions[0], true);
            editor.apply();
        } else
            showPhotoPickerDialog();
    }

    /**
     * Starts the camera with EXTRA_OUTPUT so the full image is written to a new file instead of
     * coming back as a thumbnail. Nothing happens if no camera app resolves or the file cannot be
     * created.
     */
    private void dispatchTakePicture() {
        Intent takePictureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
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
                // The file is shared through a FileProvider content URI; the authority string must
                // match the one the provider is registered under.
                Uri photoURI = FileProvider.getUriForFile(this, "com.velreria.marhabarewards.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoURI);
                startActivityForResult(takePictureIntent, takePhotoRequestCode);
            }
        }
    }

    /**
     * Creates an empty .jpg in the app-specific external Pictures directory, named from a
     * timestamp prefix plus the random part that createTempFile adds, and records its path for
     * showCapturedPhoto.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        photoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * The chooser lets any app that returns image content answer; its URI comes back under
     * pickImageRequestCode.
     */
    private void openGallery() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(
                Intent.createChooser(intent, "Select File"), pickImageRequestCode);
    }

    /**
     * The result arrives in onActivityResult under request code 7, which is never forwarded to
     * Facebook.
     */
    private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
        startActivityForResult(signInIntent, 7);
    }

    /**
     * Unlike disconnectGoogleIfConnected, this assumes the client exists, which holds once
     * initGoogleSignIn has run in onCreate.
     */
    private void signOutGoogle() {
        if (googleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(status -> { });
    }

    /**
     * A missing name or email becomes an empty string, and both must be non-blank before the
     * server lookup. The Google session is ended right after reading, so the next attempt starts
     * signed out.
     */
    private void handleGoogleSignInResult(GoogleSignInResult result) {

        if (result.isSuccess()) {

            GoogleSignInAccount account = result.getSignInAccount();

            if(account!=null) {
                String personName = account.getDisplayName();
                personName = personName == null ? "" : personName;
                String personPhotoUrl = account.getPhotoUrl() == null ? "" : account.getPhotoUrl().toString();
                String email = account.getEmail();
                email = email == null ? "" : email;


                signOutGoogle();

                if(AnalyticsApplication.debugLogging)
                    Log.d("socialmedia", "Google \tpersonName : " + personName + " \temail : " + email + " \tpersonPhotoUrl : " + personPhotoUrl);

                // The profile line goes into the Crashlytics log whatever the debug setting is.
                FirebaseCrashlytics.getInstance().log("Google \tpersonName : " + personName + " \temail : " + email + " \tpersonPhotoUrl : " + personPhotoUrl);

                if (!personName.trim().equals("") && !email.trim().equals(""))
                    checkSocialAccount(personName, email, personPhotoUrl, "google");
                else
                    showAlert("Alert", "There was an issue fetching the data from Google. Please use Registration form if the issue persists");
            }
            else {
                if(AnalyticsApplication.debugLogging)
                    Log.d("socialmedia", "google account is null");
            }
        } else {
            if(AnalyticsApplication.debugLogging)
                Log.d("socialmedia", "google result : "+result.getStatus());
        }
    }

    /**
     * Registers the LoginButton callback with callbackManager, which gets the login result through
     * onActivityResult. A success with a token goes on to fetchFacebookProfile, a cancel is only
     * logged, and errors are also recorded in Crashlytics.
     */
    private void initFacebookLogin() {

         facebookLoginButton = findViewById(R.id.login_button);
         callbackManager = CallbackManager.Factory.create();
        // Callback registration
        facebookLoginButton.setPermissions(Arrays.asList("email", "public_profile"));
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                if(AnalyticsApplication.debugLogging)
                    Log.d("submit","initFacebookSignIn onSuccess loginResult : "+loginResult.getAccessToken());

                AccessToken accessToken=loginResult.getAccessToken();
                if(accessToken!=null)
                    fetchFacebookProfile(accessToken);
            }

            @Override
            public void onCancel() {
                if(AnalyticsApplication.debugLogging)
                    Log.d("submit","initFacebookSignIn onCancel");
            }

            @Override
            public void onError(FacebookException exception) {
                if(AnalyticsApplication.debugLogging)
                    Log.d("submit","initFacebookSignIn onError error : "+exception.toString());
                FirebaseCrashlytics.getInstance().recordException(exception);
            }
        });
    }

    /**
     * Asks the Graph API /me for the listed fields and builds the picture URL from the user id.
     * getString throws when a field such as email is not returned, which ends in the same alert as
     * an empty name or email.
     */
    private void fetchFacebookProfile(final AccessToken accessToken)
    {
        if(AnalyticsApplication.debugLogging)
        {
            if(accessToken==null)
                Log.d("socialmedia","accessToken : null");
            else
                Log.d("socialmedia","accessToken : "+accessToken.getToken());
        }

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                (object, response) -> {
                    try
                    {
                        String personName= object.getString("first_name");
                        String email = object.getString("email");
                        String fbId=object.getString("id");
                        String fbImageUrl="https://graph.facebook.com/"+fbId+"/picture?type=normal";

                        if(AnalyticsApplication.debugLogging)
                            Log.d("socialmedia","FB \tfirst_name : " + personName + " \temail : " + email + " \timage_url : " + fbImageUrl);

                        if(!personName.equals("")&& !email.equals("") ) {
                            checkSocialAccount(personName, email, fbImageUrl, "fb");
                        }
                        else
                            showAlert("Alert","There was an issue fetching the data from Facebook. Please use Registration form if the issue persists");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                        showAlert("Alert","There was an issue fetching the data from Facebook. Please use Registration form if the issue persists");
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "first_name, last_name, email, id");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Builds a client that asks for the email on top of the default profile. enableAutoManage
     * connects and disconnects the client with this activity's lifecycle and sends unresolved
     * failures to onConnectionFailed. The library's own button is hidden, and googleLayout starts
     * sign-in instead.
     */
    private void initGoogleSignIn()
    {
        googleSignInButton=findViewById(R.id.sign_in_button);
        googleSignInButton.setVisibility(View.GONE);

        // Configure sign-in to request the user's ID, email address, and basic profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this);
        apiBuilder.enableAutoManage(this, RegistrationActivity.this);
        apiBuilder.addApi(Auth.GOOGLE_SIGN_IN_API, gso);

        googleApiClient = apiBuilder.build();
    }

    /**
     * Needs loadFonts to have run, because it applies regularFont; both indicators start hidden.
     */
    private void initLoadingViews() {

        emailLoadingLayout = (LinearLayout) findViewById(R.id.lin_email_loading);
        numberLoadingLayout = (LinearLayout) findViewById(R.id.lin_number_loading);
        emailProgressBar = (CircularProgressBar) findViewById(R.id.cpb_email);
        numberProgressBar = (CircularProgressBar) findViewById(R.id.cpb_number);
        emailStatusText = (TextView) findViewById(R.id.tv_email_loading_status);
        numberStatusText = (TextView) findViewById(R.id.tv_number_loading_status);

        emailStatusText.setTypeface(regularFont);
        numberStatusText.setTypeface(regularFont);

        setEmailStatus(View.GONE, View.GONE, View.GONE, "");
        setNumberStatus(View.GONE,View.GONE,View.GONE,"");

    }

    /**
     * Compresses at full JPEG quality and Base64-encodes with DEFAULT flags, which break the text
     * into lines; both submitRegistration and the Picasso path store this string.
     */
    public String encodeBitmap(Bitmap bitmapImage) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmapImage.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Hex-encodes the MD5 of the trimmed UTF-8 text. Adding 0x100 forces three hex digits, so
     * substring(1,3) keeps two with any leading zero: byte 0x0A gives "10a" and then "0a", while
     * byte -1 masks to 0xFF and gives "1ff" and then "ff". It returns null if MD5 is unavailable.
     */
    public String md5Hex(String message) {
        try {
            message = message.trim();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexString = new StringBuilder();
            for (byte aByte : digest) {
                hexString.append(Integer.toHexString(0x0100 + (aByte & 0x00FF)).substring(1, 3));
            }
            //Here we have coded 0xFF as we need only 2 digit hex and in radix 16.
            return hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /**
     * Any view of the window will do, because only its token is used; requireNonNull throws if the
     * input service is missing.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(in).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * values is dropped here, and customData is passed on as info.
     */
    @Override
    public void onResponse(String result, String noDataMarker,String[] responseKeys, String tag,String[] values, String[] customData) {

        handleServerResponse(result,noDataMarker,responseKeys,tag,customData);
    }

    /**
     * Any failure dismisses the wait dialog and resets one indicator: an email check resets the
     * email row, and every other failure, including a social lookup, resets the number row. The
     * flags return to true, so a failed check never blocks registration.
     */
    @Override
    public void onFailure(String tag, String errorMessage, String[] values, String[] customData) {

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if(tag.equals("userCheck")&&customData[0].equals("email")) {
            setEmailStatus(View.GONE, View.GONE, View.GONE, "");
            emailAvailable = true;
        }
        else
        {
            setNumberStatus(View.GONE,View.GONE,View.GONE,"");
            numberAvailable=true;

        }

        // The error dialog has OK and Cancel buttons, and both only close it.
        if (getApplicationContext() != null) {
            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog, which) -> { });

            alertBuilder.setNegativeButton("Cancel", (dialog, which) -> { });
            Dialog errorDialog = alertBuilder.create();
            if (!isFinishing())
                errorDialog.show();
        }
    }

    /**
     * Must run right after setContentView: besides binding views, it creates the spinner item
     * lists and the shared alert builder that later methods rely on.
     */
    public void bindViews() {

        toolbarBack = (TextView) findViewById(R.id.tvToolbarBack);
        registerLabel = (TextView) findViewById(R.id.tvRegisterLabel);
        termsLabel = (TextView) findViewById(R.id.tvTCLabel);
        policyText = (TextView) findViewById(R.id.tvPolicy);
        ImageView loginLogo = (ImageView) findViewById(R.id.ivmarhabalogo);
        profilePreview = (ImageView) findViewById(R.id.iv_test_profile);
        profileImage = (CircleImageView) findViewById(R.id.profile_image);

        editImage = (ImageView) findViewById(R.id.edit_image);

        firstNameEdit = (EditText) findViewById(R.id.edit_firstname);
        lastNameEdit = (EditText) findViewById(R.id.edit_lastname);
        emailEdit = (EditText) findViewById(R.id.edit_email);
        dobEdit = (EditText) findViewById(R.id.edit_dob);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        confirmPasswordEdit = (EditText) findViewById(R.id.edit_confirmpassword);
        passwordHintEdit = (EditText) findViewById(R.id.edit_passwordhint);
        registerButton = (Button) findViewById(R.id.btnRegister);
        nationalityPicker = (CountryCodePicker) findViewById(R.id.nationalitypicker1);
        genderSpinner = (Spinner) findViewById(R.id.genderspinner1);
        subCodeSpinner = (Spinner) findViewById(R.id.sp_mob_sub_code);


        genderItems = new ArrayList<>();
        subCodeItems = new ArrayList<>();
        alertBuilder = new androidx.appcompat.app.AlertDialog.Builder(RegistrationActivity.this);
        scrollParent = (RelativeLayout) findViewById(R.id.rel_registerScrollParent);
        codeLabel = (TextView) findViewById(R.id.tv_codeLabel);
        googleLayout = (RelativeLayout) findViewById(R.id.rel_google);
        facebookLayout = (RelativeLayout) findViewById(R.id.rel_facebook);
    }

    /**
     * Forwards every code except Google's 7, the gallery's 1 and the camera's 0 to the Facebook
     * callback manager, then handles those three itself; gallery and camera results count only
     * with RESULT_OK.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7) {
            if (!(requestCode == pickImageRequestCode) && !(requestCode == takePhotoRequestCode))
                callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 7)
            handleGoogleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        else if (requestCode == pickImageRequestCode) {
            if(resultCode == RESULT_OK)
                showPickedImage(data);

        } else if (requestCode == takePhotoRequestCode) {
            if(resultCode == RESULT_OK)
                showCapturedPhoto();
        }
    }

    /**
     * Order matters here: bindViews comes before anything that touches views, loadFonts before
     * applyRegularFont and initLoadingViews, and each label array is set just before its spinner
     * is filled.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reports a screen view to the application's analytics tracker once per creation.
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("Registration Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_registeration);
        // The keyboard stays hidden on entry, and the window pans instead of resizing when the
        // keyboard opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        bindViews();

        loadFonts();
        applyRegularFont();
        initGoogleSignIn();
        initFacebookLogin();
        initLoadingViews();

        genderLabels = new String[]{"Gender", "Male", "Female"};
        populateGenderSpinner();

        subCodeLabels = PrefsStore.getSupportedCodes();
        populateSubCodeSpinner();
        subCodeSpinner.setSelection(0);

        toolbarBack.setOnClickListener(v -> finish());

        // Tapping the date field opens a picker capped at today, starting on the current date.
        dobEdit.setOnClickListener(v -> {

            hideKeyboard(dobEdit);

            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog
            DatePickerDialog datePickerDialog = new DatePickerDialog(RegistrationActivity.this,
                    (view, year1, monthOfYear, dayOfMonth) -> {
                        String[] months = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
                        // monthOfYear is zero-based and indexes months directly; for example,
                        // dayOfMonth 5 and monthOfYear 2 give "05-Mar-" followed by the year.
                        dateText = String.format(Locale.ENGLISH, "%02d-%s-%d", dayOfMonth, months[monthOfYear], year1);
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        dobEdit.setText(dateText);
                    }, year, month, day);

            // Set the maximum date to be the current date
            Calendar maxCalendar = Calendar.getInstance();
            datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());

            datePickerDialog.show();
        });

        // Gaining focus also opens the picker, but this one writes upper-case month names such as
        // "05-MAR-" plus the year, and it clears any error on the field.
        dobEdit.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {

                hideKeyboard(v);
                // Use the current date as the default date in the picker
                final Calendar c = Calendar.getInstance();
                int year = c.get(Calendar.YEAR);
                int month = c.get(Calendar.MONTH);
                int day = c.get(Calendar.DAY_OF_MONTH);

                // Create a new instance of DatePickerDialog
                DatePickerDialog datePickerDialog = new DatePickerDialog(RegistrationActivity.this,
                        (view, year1, monthOfYear, dayOfMonth) -> {
                            String[] months = {"JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC"};
                            dateText = String.format(Locale.ENGLISH, "%02d-%s-%d", dayOfMonth, months[monthOfYear], year1);
                            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dobEdit.setText(dateText);
                            if (!dobEdit.getText().toString().equals("")) {
                                dobEdit.setError(null);
                            }
                        }, year, month, day);

                // Set the maximum date to be the current date
                Calendar maxCalendar = Calendar.getInstance();
                datePickerDialog.getDatePicker().setMaxDate(maxCalendar.getTimeInMillis());


                datePickerDialog.show();
            }
        });

        emailEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if(s.toString().length()>0) {

                    if (s.toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-z]+")) {
                        setEmailStatus(View.VISIBLE,View.VISIBLE,View.GONE,"");
                        // Set to true while the check is pending, so only an "In Use" reply can
                        // block registration.
                        emailAvailable=true;
                        checkAvailability(s.toString(),"email");
                    }
                    else
                    {
                        setEmailStatus(View.GONE,View.GONE,View.GONE,"");
                        emailAvailable=true;
                    }
                }
                else
                {
                    setEmailStatus(View.GONE,View.GONE,View.GONE,"");
                    emailAvailable=true;
                }
            }
        });

        phoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // A check runs only at exactly 7 characters, with the number built the same way as
                // in submitRegistration; any other length hides the row and removes the block.
                if(s.toString().length()==7)
                {
                    setNumberStatus(View.VISIBLE,View.VISIBLE,View.GONE,"");
                    numberAvailable=true;
                    String number="971"+((subCodeItems.get(subCodeSpinner.getSelectedItemPosition())).getLabel())+s.toString();
                    checkAvailability(number,"number");
                }
                else
                {
                    setNumberStatus(View.GONE,View.GONE,View.GONE,"");
                    numberAvailable=true;
                }
            }
        });

        // Changing the sub code changes the full number, so a complete 7-character entry is
        // checked again.
        subCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if(phoneEdit.getText().toString().trim().length()==7)
                {
                    setNumberStatus(View.VISIBLE,View.VISIBLE,View.GONE,"");
                    numberAvailable=true;
                    String number="971"+((subCodeItems.get(subCodeSpinner.getSelectedItemPosition())).getLabel())+phoneEdit.getText().toString();
                    checkAvailability(number,"number");
                }
                else
                {
                    setNumberStatus(View.GONE,View.GONE,View.GONE,"");
                    numberAvailable=true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The checks run in order and stop at the first failure, which is reported on that field.
        // The order is: first and last name, email present, a 7-character phone, a 4-character PIN
        // and confirmation, matching PINs, the email pattern, then the two availability flags.
        // submitRegistration runs only when all of them pass.
        registerButton.setOnClickListener(v -> {

            EditText field;
            String error;

            if (firstNameEdit.getText().toString().equals("")) {
                field = firstNameEdit;
                error = "Please enter your " + firstNameEdit.getHint();
                field.setError(error);
            }

            else if (lastNameEdit.getText().toString().equals("")) {
                field = lastNameEdit;
                error = "Please enter your " + lastNameEdit.getHint();
                field.setError(error);
            }

            else if (emailEdit.getText().toString().equals("")) {
                field = emailEdit;
                error = "Please enter your " + emailEdit.getHint();
                field.setError(error);
            }
            else if (phoneEdit.getText().toString().equals("")) {
                field = phoneEdit;
                error = "Please enter your mobile number";
                field.setError(error);
            }
            else if(phoneEdit.getText().toString().trim().length()!=7)
            {
                field = phoneEdit;
                error = "Phone number must be 7 digits";
                field.setError(error);

            }
            else if (passwordEdit.getText().toString().equals("")) {
                field = passwordEdit;
                error = "Please enter your 4-Digit PIN";
                field.setError(error);
            }
            else if(passwordEdit.getText().toString().trim().length()!=4)
            {
                field = passwordEdit;
                error = "PIN must be 4 digits";
                field.setError(error);

            }
            else if (confirmPasswordEdit.getText().toString().equals("")) {
                field = confirmPasswordEdit;
                error = "Please re-enter your PIN";
                field.setError(error);
            }
            else if(confirmPasswordEdit.getText().toString().trim().length()!=4)
            {
                field = confirmPasswordEdit;
                error = "PIN must be 4 digits";
                field.setError(error);

            }
            else if (!confirmPasswordEdit.getText().toString().equals(passwordEdit.getText().toString())) {
                field = confirmPasswordEdit;
                error="PINs are not matching";
                field.setError(error);

            }
            else if (!emailEdit.getText().toString().matches("[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-z]+")) {
                field = emailEdit;
                field.setError("Incorrect email format");

            }
            else if(!emailAvailable)
            {
                field = emailEdit;
                field.setError("Unavailable email id");
            }
            else if(!numberAvailable)
            {
                field = phoneEdit;
                field.setError("Unavailable number");
            }
            else {
                submitRegistration();
            }
        });

        editImage.setOnClickListener(v -> {
            // Runtime permission checks exist only from Android M; older versions go straight to
            // the photo dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestCameraPermission();
            else
                showPhotoPickerDialog();
        });

        // Tapping the profile picture behaves exactly like tapping the edit icon.
        profileImage.setOnClickListener(v -> editImage.performClick());

        policyText.setOnClickListener(v -> startActivity(new Intent(RegistrationActivity.this, TermsandConditionsActivity.class)));

        // Touching the form background hides the keyboard; returning false lets the touch continue
        // to the views.
        scrollParent.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });

        googleLayout.setOnClickListener(v->{
            startGoogleSignIn();
        });

        facebookLayout.setOnClickListener(v->{
            // The Facebook row clicks the SDK's LoginButton, so the callback registered in
            // initFacebookLogin handles the result.
            facebookLoginButton.performClick();
        });

    }

    /**
     * Runs on first display and on every return to this screen, so any Facebook or Google session
     * is ended each time.
     */
    @Override
    protected void onResume() {

        super.onResume();

        clearSocialSessions();

    }

    /**
     * Needs bindViews and loadFonts first; every listed view gets regularFont except the register
     * button, which gets boldFont.
     */
    public void applyRegularFont() {
        toolbarBack.setTypeface(regularFont);
        registerLabel.setTypeface(regularFont);
        termsLabel.setTypeface(regularFont);
        policyText.setTypeface(regularFont);
        firstNameEdit.setTypeface(regularFont);
        lastNameEdit.setTypeface(regularFont);
        emailEdit.setTypeface(regularFont);
        dobEdit.setTypeface(regularFont);
        phoneEdit.setTypeface(regularFont);
        passwordEdit.setTypeface(regularFont);
        confirmPasswordEdit.setTypeface(regularFont);
        passwordHintEdit.setTypeface(regularFont);
        registerButton.setTypeface(boldFont);
        nationalityPicker.setTypeFace(regularFont);
        codeLabel.setTypeface(regularFont);
    }

    /**
     * Both typefaces are read from the app's font assets on every call, and every later font
     * setter depends on them.
     */
    public void loadFonts() {
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        boldFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
    }

}
