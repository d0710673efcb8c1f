/*
 * Runs the login screen. The user picks a sub-code from a spinner, types a number and a 4-digit
 * PIN, and taps sign in. The click builds the MSISDN, hashes the PIN to MD5 hex and posts both to
 * the login endpoint through ServerRequest, and the reply comes back through onResponse or
 * onFailure, both filtered on the "login" tag. A usable reply is parsed into fetchedUserData, and
 * depending on the active flag and card number the handler saves the user to PrefsStore and opens
 * MainActivity, opens CardApproveActivity, or shows a dialog. The progress dialog, msisdn,
 * hashedPIN, fetchedUserData and the single AlertDialog.Builder are shared between the click
 * handler and the callbacks, so the click must set msisdn and hashedPIN before attemptLogin runs.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity implements ServerRequest.ResponseListener {
    private Typeface boldFont, regularFont, helveticaFont;
    private Spinner countryCodeSpinner;
    private String[] countryCodes;
    private EditText usernameInput, passwordField;
    private TextView fingerprintTitle, activityTitle, loginWarningMsg, forgotPwdLink, tnLabel, countryCodeLabel;
    private Button signInButton, signUpButton;
    private RelativeLayout rootFingerLayout;
    /**
     * The sign-in click writes these before the request is sent, and the response handler reads
     * them back when it saves the user details. hashedPIN briefly holds the raw trimmed PIN before
     * it is replaced by its MD5 hex.
     */
    private String hashedPIN, msisdn;
    /**
     * attemptLogin opens this progress dialog. Every result path dismisses it only if it is still
     * showing and the activity is not finishing.
     */
    private ProgressDialog mDialog;
    private ConstraintLayout rootLayout;
    /**
     * Filled from countryCodes in the same order the adapter shows them, so the spinner's selected
     * position indexes straight into this list when the MSISDN is built.
     */
    private List<SpinnerItem> spinnerModalList;
    private ImageView fingerprintIcon, profileImageSample;
    private ServerRequest request;
    private FingerprintAuthCallback fingerprintStateChangeListener;
    /**
     * Holds one row per object in the reply's "result" array and one column per data key, in the
     * key order set in attemptLogin. Only row 0 is ever read.
     */
    private String[][] fetchedUserData;
    /**
     * bindViews creates this one builder, and it serves every alert. Each use sets the title,
     * message and buttons again, so any setting not overwritten carries over from an earlier use.
     */
    private AlertDialog.Builder builder;

    /**
     * Applies one size, in scaled pixels, to the inputs, labels and buttons, while activityTitle
     * keeps its layout size. bindViews must have run first.
     */
    private void adjustTextSizes(float updatedTextSize) {
        usernameInput.setTextSize(updatedTextSize);
        passwordField.setTextSize(updatedTextSize);
        fingerprintTitle.setTextSize(updatedTextSize);
        loginWarningMsg.setTextSize(updatedTextSize);
        forgotPwdLink.setTextSize(updatedTextSize);
        tnLabel.setTextSize(updatedTextSize);
        signInButton.setTextSize(updatedTextSize);
        signUpButton.setTextSize(updatedTextSize);
        countryCodeLabel.setTextSize(updatedTextSize);
    }


    /**
     * Needs the request created in bindViews. attemptLogin opens the dialog as cancelable, so a
     * back press fires this listener, which cancels the pending requests under the given tag.
     * Nothing is attached if the dialog is not showing or the activity is finishing.
     */
    private void setCancelAction(final ProgressDialog dialog, final String preTag) {
        if (dialog != null && dialog.isShowing() && !isFinishing()) {
            dialog.setOnCancelListener(dialog1 -> request.cancelRequests(preTag));
        }
    }


    /**
     * Appends one SpinnerItem per code, so calling this again would duplicate the entries.
     * spinArrayLen must not exceed countryCodes.length.
     */
    private void populateCountryCodes(int spinArrayLen) {
        for (int c = 0; c < spinArrayLen; c++) {
            spinnerModalList.add(new SpinnerItem(countryCodes[c]));
        }
    }

    /**
     * countryCodes must already be set, as onCreate does just before the call, or the loop throws.
     */
    private void setupCountrySpinner() {
        populateCountryCodes(countryCodes.length);

        if (!isFinishing() && (getApplicationContext()) != null) {
            SpinnerAdapter customSpinnerAdapter = new SpinnerAdapter(LoginActivity.this, spinnerModalList, "subcode");
            countryCodeSpinner.setAdapter(customSpinnerAdapter);

        }
    }

    /**
     * Compresses the bitmap at full JPEG quality and Base64-encodes the bytes. The DEFAULT flag
     * wraps the output with line breaks. The result stores the downloaded profile picture as text.
     */
    public String encodeBitmap(Bitmap bitmap) {
        final int COMPRESSION_QUALITY = 100;
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, COMPRESSION_QUALITY,
                byteArrayBitmapStream);
        byte[] byteArray = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(byteArray, Base64.DEFAULT);
    }

    /**
     * Trims the input, digests its UTF-8 bytes with MD5 and returns 32 lowercase hex characters.
     * Returns null if the MD5 algorithm is unavailable.
     */
    public String md5Hex(String message) {
        try {
            // Create MD5 Hash
            String trimmed = message.trim();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] messageDigest = digest.digest(trimmed.getBytes(StandardCharsets.UTF_8));

            //Convert the byte to hex format
            StringBuilder hexString = new StringBuilder();

            for (int aMessageDigest : messageDigest) {
                // Reading each byte into an int sign-extends it, so the mask brings the value back
                // to 0..255.
                int mdMsgInt = 0xFF & aMessageDigest;
                // OR-ing in 0x100 forces three hex digits, so a leading zero survives the
                // substring. For example, byte -1 gives 255, then "1ff", then "ff", and byte 10
                // gives "10a", then "0a".
                String hexStringVal = Integer.toHexString(mdMsgInt | 0x100).substring(1, 3);
                hexString.append(hexStringVal);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }


    /**
     * Opens a cancelable progress dialog, then sends user, pass and datakey to p_user_login.php
     * under the tag "login". The ServerRequest object is not kept, and this activity is passed as
     * its listener. dataKeys fixes the column order of fetchedUserData: 0 UserID, 1 UserNAme, 2
     * UserEmail, 3 IsActive, 4 Points, 5 UserImageURL, 6 CardNo, 7 FName, 8 LName.
     */
    public void attemptLogin(String mobile, String pinHash) {
        mDialog = ProgressDialog.show(LoginActivity.this, "", "Please wait while loading...", true, true);
        setCancelAction(mDialog, "login");

        String[] parameterArray = {"user", "pass", "datakey"};
        String[] userValuesArray = {mobile, pinHash, getResources().getString(R.string.datakey)};
        String[] dataKeys = {"UserID", "UserNAme", "UserEmail", "IsActive", "Points", "UserImageURL", "CardNo", "FName","LName"};
        String requestTag = "login";
        String login_url;
        login_url = getResources().getString(R.string.url) + "p_user_login.php";
        new ServerRequest(this, login_url, parameterArray, userValuesArray, "NoData", dataKeys, requestTag, null, this);
    }

    /**
     * Acts only on the "login" tag. A reply containing the no-data marker counts as bad
     * credentials. Any other reply is parsed as JSON, and any JSONException, including a missing
     * key or an empty result array, ends in a generic snackbar.
     */
    public void handleLoginResponse(String result, String noDataVal, String[] dataKeys, String responseTag) {
        if ("login".equals(responseTag)) {
            if (result.contains(noDataVal)) {
                if (getApplicationContext() != null) {
                    if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                        mDialog.dismiss();
                    }


                    builder.setTitle("Login Failed");
                    builder.setMessage("Invalid Username or Password. Please try again!");
                    builder.setCancelable(false);
                    // The OK handler clears the PIN field in both branches. When the first stored
                    // user detail equals "!@#", it also hides the cursor.
                    builder.setPositiveButton("Ok", (dialog, which) -> {
                        String mail = PrefsStore.getUserDetails(getApplicationContext())[0];
                        if (!mail.equals("!@#")) {
                            passwordField.setText("");
                        } else {
                            passwordField.setText("");
                            passwordField.setCursorVisible(false);
                        }
                    });

                    Dialog dialog = builder.create();

                    if (!isFinishing()) {
                        dialog.show();
                    }
                }
            } else {
                try {
                    JSONObject response = new JSONObject(result);
                    JSONArray jsonArray = response.getJSONArray("result");
                    // An empty array is turned into a JSONException so it takes the same snackbar
                    // path as malformed JSON instead of failing on row 0 below.
                    if (jsonArray.length() == 0)
                        throw new JSONException("No rows in the login reply");
                    fetchedUserData = new String[jsonArray.length()][dataKeys.length];
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);
                        for (int y = 0; y < dataKeys.length; y++) {
                            // getString throws on a missing key. A JSON null comes back from
                            // Android's org.json as the text "null", which is replaced by an empty
                            // string so the empty checks below treat it as absent.
                            fetchedUserData[j][y] = jsonObject.getString(dataKeys[y]);
                            if (fetchedUserData[j][y].equals("null"))
                                fetchedUserData[j][y] = "";
                        }

                    }

                    if (AnalyticsApplication.debugLogging)
                        Log.d("registrationcheck", "Login response : " + Arrays.deepToString(fetchedUserData));
                    // Column 3 (IsActive) must be exactly "1", or the "Something went wrong"
                    // dialog is shown. For an active account, a non-empty column 6 (CardNo) leads
                    // to saving the user and opening MainActivity, and an empty one leads to
                    // CardApproveActivity.
                    if (fetchedUserData[0][3].equals("1")) {
                        if (!fetchedUserData[0][6].equals("")) {
                            String updatedUserImageURL = null;
                            if (!fetchedUserData[0][5].equals(""))
                                updatedUserImageURL = fetchedUserData[0][5];
                            if (updatedUserImageURL != null) {
                                // Fetches the picture at 100 by 100 and skips Picasso's network
                                // and memory caches, so each login downloads it anew. Both
                                // callbacks save the user and open MainActivity, but only success
                                // stores the encoded image.
                                RequestCreator requestCreator = Picasso.get().load(updatedUserImageURL);
                                requestCreator.resize(100, 100);
                                requestCreator.networkPolicy(NetworkPolicy.NO_CACHE, NetworkPolicy.NO_STORE);
                                requestCreator.memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE);
                                requestCreator.into(profileImageSample, new Callback() {
                                    @Override
                                    public void onSuccess() {
                                        // Picasso has just set the loaded image into
                                        // profileImageSample, so its drawable is read back here as
                                        // a bitmap for encoding.
                                        Bitmap userProfileBitmap = ((BitmapDrawable) profileImageSample.getDrawable()).getBitmap();
                                        // The argument order differs from the column order. After
                                        // the image come column 6 (CardNo), 7 (FName), 4 (Points),
                                        // then 8 (LName). msisdn and hashedPIN come from the
                                        // sign-in click, not from the reply.
                                        PrefsStore.saveUserDetails(getApplicationContext(), msisdn, hashedPIN, fetchedUserData[0][0], fetchedUserData[0][1], fetchedUserData[0][2], fetchedUserData[0][3], encodeBitmap(userProfileBitmap), fetchedUserData[0][6], fetchedUserData[0][7],fetchedUserData[0][4],fetchedUserData[0][8]);
                                        if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                                            mDialog.dismiss();
                                        }
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                        // finish removes the login screen, so back does not return
                                        // to it.
                                        finish();
                                    }

                                    @Override
                                    public void onError(Exception e) {
                                        // A failed download still logs the user in, passing null
                                        // where the encoded image would go.
                                        PrefsStore.saveUserDetails(getApplicationContext(), msisdn, hashedPIN, fetchedUserData[0][0], fetchedUserData[0][1], fetchedUserData[0][2], fetchedUserData[0][3], null, fetchedUserData[0][6], fetchedUserData[0][7],fetchedUserData[0][4],fetchedUserData[0][8]);
                                        if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                                            mDialog.dismiss();
                                        }
                                        startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                        finish();
                                    }
                                });


                            } else {
                                // With no image URL, this does the same save as the
                                // failed-download case, with a null image.
                                PrefsStore.saveUserDetails(getApplicationContext(), msisdn, hashedPIN, fetchedUserData[0][0], fetchedUserData[0][1], fetchedUserData[0][2], fetchedUserData[0][3], null, fetchedUserData[0][6], fetchedUserData[0][7],fetchedUserData[0][4],fetchedUserData[0][8]);
                                if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                                    mDialog.dismiss();
                                }
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                finish();
                            }

                        } else {
                            if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                                mDialog.dismiss();
                            }
                            // With no card number, the user ID and email are passed to
                            // CardApproveActivity. Unlike the other success paths, this one does
                            // not call finish, so the login screen stays beneath it.
                            Intent cardIntent = new Intent(LoginActivity.this, CardApproveActivity.class);
                            cardIntent.putExtra("userID", fetchedUserData[0][0]);
                            cardIntent.putExtra("mail", fetchedUserData[0][2]);
                            startActivity(cardIntent);
                        }
                    } else if (getApplicationContext() != null) {
                        if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                            mDialog.dismiss();
                        }


                        builder.setTitle("Something went wrong!");
                        builder.setMessage("Try registering again. If the issue persists please contact the nearest Greenleaf outlet.");
                        builder.setCancelable(false);
                        // The empty handler only lets the button close the dialog.
                        builder.setPositiveButton("Ok", (dialog, which) -> {

                        });

                        Dialog dialog = builder.create();
                        if (!isFinishing()) {
                            dialog.show();
                        }
                    }
                } catch (JSONException e) {
                    // Reached on malformed JSON, a missing "result" array or key, and the
                    // empty-array case thrown above.
                    e.printStackTrace();
                    if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                        mDialog.dismiss();
                    }
                    showSnackbar("We are facing some technical issues. Please try again !");
                }
            }
        }
    }

    @Override
    public void onResponse(String result, String noDataVal, String[] dataKeys, String responseTag, String[] parameterVals, String[] parameterArray) {
        handleLoginResponse(result, noDataVal, dataKeys, responseTag);
    }

    @Override
    public void onFailure(String responseTag, String errorMessage, String[] values, String[] responseValues) {
        // Only "login" failures are handled, and the given errorMessage is shown as is. Retry has
        // an empty handler, so it only closes the dialog, while Cancel finishes the activity.
        if (responseTag.equals("login")) {
            if (mDialog != null && mDialog.isShowing() && !isFinishing()) {
                mDialog.dismiss();
            }

            if (getApplicationContext() != null) {

                builder.setTitle("Oops!");
                builder.setMessage(errorMessage);
                builder.setCancelable(false);
                builder.setPositiveButton("Retry", (dialog, which) -> { });
                builder.setNegativeButton("Cancel", (dialog, which) -> {
                    finish();
                });

                Dialog dialog = builder.create();
                // The builder is shared, so the negative button is cleared after create. The
                // dialog already built keeps its Cancel button, but later alerts from the builder
                // do not get it.
                builder.setNegativeButton(null, null);

                if (!isFinishing()) {
                    dialog.show();
                }
            }
        }
    }

    public void showSnackbar(String msg) {
        // Concatenating with "" shows "null" for a null message. The bar is pinned to the bottom
        // of its parent and shown only while the activity is not finishing.
        Snackbar snackbar = Snackbar.make(rootLayout, "" + msg, Snackbar.LENGTH_LONG);
        View sbView = snackbar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        sbView.setLayoutParams(params);
        if (!isFinishing()) {
            snackbar.show();
        }
    }

    /**
     * Must run right after setContentView and before loadFonts, applyTypefaces and
     * adjustTextSizes, which use these views. It also creates the shared builder, the spinner list
     * and the ServerRequest that setCancelAction uses.
     */
    public void bindViews() {
        usernameInput = (EditText) findViewById(R.id.etUsername);
        passwordField = (EditText) findViewById(R.id.etPassword);
        rootFingerLayout = (RelativeLayout) findViewById(R.id.rel_finger);
        rootLayout = (ConstraintLayout) findViewById(R.id.constraintLayout);
        fingerprintTitle = (TextView) findViewById(R.id.tvTouchIdLabel);
        loginWarningMsg = (TextView) findViewById(R.id.tvLoginWarningLabel);
        forgotPwdLink = (TextView) findViewById(R.id.tvGetHelpSignInLabel);
        tnLabel = (TextView) findViewById(R.id.tvAccountWarningLabel);
        signInButton = (Button) findViewById(R.id.btnLogin);
        fingerprintIcon = (ImageView) findViewById(R.id.ivTouchID);
        signUpButton = (Button) findViewById(R.id.btnRegister);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
        } else {
            // Below API 23 the fingerprint row is hidden, since FingerprintManager exists only
            // from that level on.
            rootFingerLayout.setVisibility(View.GONE);
        }
        builder = new AlertDialog.Builder(this);
        activityTitle = (TextView) findViewById(R.id.tvfathimaTitle);
        countryCodeLabel = (TextView) findViewById(R.id.tv_codeLabel);
        profileImageSample = (ImageView) findViewById(R.id.iv_profileimageSample);
        countryCodeSpinner = (Spinner) findViewById(R.id.sp_mob_sub_code);
        spinnerModalList = new ArrayList<>();
        request = new ServerRequest(getApplicationContext());
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a "Login Page" screen view on the app's global tracker. The next lines subscribe
        // this install to the Firebase topic "MR".
        final Tracker mTracker = ((AnalyticsApplication) getApplication()).getGlobalTracker();
        mTracker.setScreenName("Login Page");
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_login);
        FirebaseMessaging.getInstance().subscribeToTopic("MR");
        // The order matters: views first, then fonts, then the typefaces that need both.
        bindViews();
        loadFonts();
        applyTypefaces();

        // Picks the text size from the smallest screen width in dp. 600 or more gives 18, 360 to
        // 599 gives 15, and below 360 it stays 12; for example, a 411 dp phone gets 15.
        int currentScreenWidthDP = getResources().getConfiguration().smallestScreenWidthDp;
        float updatedTextSize = 12f;
        if (currentScreenWidthDP >= 600) {
            updatedTextSize = 18f;
        } else if (currentScreenWidthDP >= 360) {
            updatedTextSize = 15f;
        }
        adjustTextSizes(updatedTextSize);
        // countryCodes must be set before setupCountrySpinner. Selecting position 0 makes the
        // first code the default that the sign-in click reads.
        countryCodes = PrefsStore.getSupportedCodes();
        setupCountrySpinner();
        countryCodeSpinner.setSelection(0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            FingerprintManager fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);


        } else {
            rootFingerLayout.setVisibility(View.GONE);
        }

        // Switches the username field to helveticaFont once it has text and back to regularFont
        // when it is emptied.
        usernameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (usernameInput.getText().length() > 0)
                    usernameInput.setTypeface(helveticaFont);
                else
                    usernameInput.setTypeface(regularFont);
            }
        });

        // Applies the same typeface switch to the PIN field.
        passwordField.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (passwordField.getText().length() > 0)
                    passwordField.setTypeface(helveticaFont);
                else
                    passwordField.setTypeface(regularFont);
            }
        });

        // From API 23, this saves state "L" and opens FingerprintActivity only when the stored
        // secret key differs from "!@#". Otherwise it resets the icon and label colour and asks
        // the user to log in first. Older devices get a short "not supported" snackbar.
        fingerprintIcon.setOnClickListener(v -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!PrefsStore.getSecretKey(getApplicationContext()).equals("!@#")) {
                    PrefsStore.saveState(getApplicationContext(), "L");
                    startActivity(new Intent(LoginActivity.this, FingerprintActivity.class));
                } else {
                    fingerprintIcon.setImageResource(R.drawable.ic_fingerprint_black_24dp);
                    fingerprintTitle.setTextColor(Color.BLACK);
                    showSnackbar("Please Login First");
                }
            } else {
                Snackbar snackbar = Snackbar.make(findViewById(R.id.constraintLayout), "Fingerprint not supported", Snackbar.LENGTH_SHORT);
                if (!isFinishing()) {
                    snackbar.show();
                }
            }
        });

        signInButton.setOnClickListener(v -> {
            // A null from getActiveNetwork is treated as offline. The empty checks use the
            // untrimmed text, so a PIN of only spaces passes them and is caught by the trimmed
            // length check below.
            if (getActiveNetwork() != null) {
                if (Objects.equals(usernameInput.getText().toString(), "")) {
                    usernameInput.setError("Please fill the username");
                } else if (Objects.equals(passwordField.getText().toString(), "")) {
                    passwordField.setError("Please fill the 4-Digit PIN");
                } else {

                    // Only the trimmed length is checked, not whether the characters are digits.
                    if (passwordField.getText().toString().trim().length() == 4) {
                        // The fixed prefix, the selected spinner label and the trimmed number are
                        // joined. For example, label "50" and input " 1234567 " give
                        // "971501234567".
                        msisdn = "971" + spinnerModalList.get(countryCodeSpinner.getSelectedItemPosition()).getLabel() + usernameInput.getText().toString().trim();
                        hashedPIN = passwordField.getText().toString().trim();
                        // The plain PIN is overwritten by its MD5 hex before it is sent and later
                        // stored.
                        hashedPIN = md5Hex(hashedPIN);
                        attemptLogin(msisdn, hashedPIN);
                    } else {
                        passwordField.setError("PIN must be 4 digits");
                    }
                }
            } else {
                showNoInternetSnackbar();
            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            }
        });

        forgotPwdLink.setOnClickListener(v -> startActivity(new Intent(LoginActivity.this, ForgotPasswordActivity.class)));

        // Hides the keyboard on any touch of the background and returns false so the touch is not
        // consumed.
        rootLayout.setOnTouchListener((v, event) -> {
            hideKeyboard(v);
            return false;
        });
    }

    /**
     * requireNonNull throws NullPointerException if the input method service is unavailable.
     * HIDE_NOT_ALWAYS leaves open a keyboard that was explicitly forced open.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        Objects.requireNonNull(in).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (PrefsStore.getFingerprintKey(LoginActivity.this).equals("1")) {

                if (fingerprintStateChangeListener != null) {
                }
            }
        }
    }

    /**
     * Must run after loadFonts, or every font field is still null.
     */
    public void applyTypefaces() {
        usernameInput.setTypeface(regularFont);
        passwordField.setTypeface(regularFont);
        fingerprintTitle.setTypeface(regularFont);
        loginWarningMsg.setTypeface(regularFont);
        forgotPwdLink.setTypeface(boldFont);
        tnLabel.setTypeface(regularFont);
        signInButton.setTypeface(boldFont);
        signUpButton.setTypeface(boldFont);
        activityTitle.setTypeface(regularFont);
        countryCodeLabel.setTypeface(regularFont);
    }

    /**
     * Loads three typefaces from the app's assets. createFromAsset throws if a file is missing.
     */
    public void loadFonts() {
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        boldFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        helveticaFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
    }

    /**
     * Returns the active network info, or null when the connectivity service or an active network
     * is unavailable. The sign-in click uses only the null check.
     */
    public NetworkInfo getActiveNetwork() {
        ConnectivityManager connectivityManager;
        NetworkInfo netInfo = null;

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            netInfo = connectivityManager.getActiveNetworkInfo();
        } else {
            return null;
        }
        return netInfo;
    }

    /**
     * Shows the same bottom-anchored long snackbar as showSnackbar, with a fixed offline message.
     */
    public void showNoInternetSnackbar() {
        Snackbar snackBar = Snackbar.make(rootLayout, "No internet connection!", Snackbar.LENGTH_LONG);
        View sbView = snackBar.getView();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) sbView.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        sbView.setLayoutParams(params);
        if (!isFinishing()) {
            snackBar.show();
        }
    }
}
