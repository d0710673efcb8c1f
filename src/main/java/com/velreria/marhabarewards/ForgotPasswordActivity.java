/*
 * Walks the user through resetting a 4-digit PIN in three on-screen steps, tracked by the step
 * field. Step 1 takes a mobile number and builds mobileNumber from a fixed prefix, the chosen
 * spinner code and the typed digits. Step 2 takes and confirms the PIN, hashes it and calls
 * requestOtp, which posts to the account-validation endpoint. Server replies reach handleResponse
 * through onResponse, and the tag chooses the branch: a valid account stores the reply as
 * username, shows step 3 and starts a five-minute countdown. Step 3 sends the OTP with
 * resetPassword, and success clears stored preferences and local to-do tables before closing,
 * while network errors reach onFailure, which offers a retry.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * ServerRequest reports back through onResponse and onFailure on this instance, which is passed as
 * the listener in both requests.
 */
public class ForgotPasswordActivity extends AppCompatActivity implements ServerRequest.ResponseListener {
    EditText usernameEdit;
    EditText otpEdit;
    EditText newPasswordEdit;
    EditText confirmPasswordEdit;
    Button generateOtpButton;
    Button confirmOtpButton;
    Button resendOtpButton;
    Button resetPasswordButton;
    TextView messageText;
    TextView passwordMessage;
    TextView otpMessage;
    TextView codeLabel, countDownText;
    TextView backButton;
    TextView cancelButton1;
    TextView cancelButton2;
    ConstraintLayout step1Layout;
    ConstraintLayout rootLayout;
    RelativeLayout step2Layout;
    RelativeLayout step3Layout;
    Typeface regularFont;
    Typeface helveticaFont;
    ProgressDialog progressDialog;
    /**
     * One builder is reused for every result dialog. Each use therefore sets again the title,
     * message, cancelable flag and buttons it needs.
     */
    AlertDialog.Builder dialogBuilder;
    /**
     * username holds the server's reply to account validation, not the typed number. password
     * holds the hashed PIN, never the raw input.
     */
    String username, password, otp, mobileNumber;
    /**
     * Only one timer is kept: a new one is started only after the old one is cancelled, and
     * onDestroy cancels the last one.
     */
    CountDownTimer countDownTimer;
    /**
     * Tracks which of step1Layout, step2Layout and step3Layout is showing (1, 2 or 3).
     * onBackPressed branches on it.
     */
    int step = 1;
    ToDoDatabase todoDatabase;
    Tracker tracker;
    AnalyticsApplication application;
    Spinner countryCodeSpinner;
    String[] countryCodeValues;
    /**
     * Filled from countryCodeValues in the same order, so a spinner position indexes both.
     */
    private List<SpinnerItem> countryCodes;

    /**
     * Applies one size to the message, input and button widgets. codeLabel and countDownText are
     * not included and keep their layout sizes.
     */
    private void setTextSizes(float size) {
        messageText.setTextSize(size);
        usernameEdit.setTextSize(size);
        resetPasswordButton.setTextSize(size);
        backButton.setTextSize(size);
        passwordMessage.setTextSize(size);
        newPasswordEdit.setTextSize(size);
        confirmPasswordEdit.setTextSize(size);
        generateOtpButton.setTextSize(size);
        cancelButton1.setTextSize(size);
        otpMessage.setTextSize(size);
        otpEdit.setTextSize(size);
        confirmOtpButton.setTextSize(size);
        resendOtpButton.setTextSize(size);
        cancelButton2.setTextSize(size);
    }

    /**
     * True only when both read and write external storage are granted. The reset success path uses
     * it to decide whether to open the local database.
     */
    public static boolean hasStoragePermissions(Context context) {
        int readPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * count must not exceed countryCodeValues.length. The only caller passes exactly that length,
     * so each code becomes one SpinnerItem, appended to the list that bindViews created.
     */
    private void populateCountryCodes(int count) {
        int i = 0;
        while (i < count) {
            countryCodes.add(new SpinnerItem(countryCodeValues[i]));
            i++;
        }
    }

    private void setupCountrySpinner() {
        populateCountryCodes(countryCodeValues.length);

        // The list is filled either way, but the adapter is attached only while the activity is
        // alive.
        if (!isFinishing() && getApplicationContext() != null) {
            SpinnerAdapter customSpinnerAdapter = new SpinnerAdapter(this, countryCodes, "subcode");
            countryCodeSpinner.setAdapter(customSpinnerAdapter);
        }
    }

    /**
     * Trims the input, digests its UTF-8 bytes with MD5, and returns the 16 digest bytes as 32
     * lowercase hex characters. Returns null only if MD5 is unavailable.
     */
    public String hashPassword(String password) {
        try {
            password = password.trim();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(password.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            int i = 0;
            while (i < digest.length) {
                // Zero-padded two-digit hex per byte
                sb.append(Integer.toHexString((digest[i] & 0xFF) | 0x100).substring(1,3));
                i++;
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (in != null) in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The tag chooses the branch: "accountVal" comes from requestOtp and "resetPass" from
     * resetPassword, and any other tag is ignored. Each outcome closes the progress dialog before
     * showing its dialog.
     */
    public void handleResponse(String response, String noDataMarker, String[] responseKeys, String tag) {
        switch (tag) {
            case "accountVal":
                // A reply equal to the marker the request passed ("NoData"), or exactly "Failure",
                // is shown as a server problem whose OK closes the screen.
                if (response.equals(noDataMarker) || response.equals("Failure")) {
                    if (getApplicationContext() == null) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    dialogBuilder.setTitle("Oops!");
                    dialogBuilder.setMessage("We are facing some technical issues. We will fix it soon. Please stay connected...");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> finish());

                    Dialog alert = dialogBuilder.create();

                    // The dialog is already built, but it is shown only while the activity is not
                    // finishing, so no window is attached to a closing activity.
                    if (isFinishing()) return;

                    alert.show();
                } else if (response.contains("NoUser")) {
                    if (getApplicationContext() == null) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    dialogBuilder.setTitle("Oops!");
                    dialogBuilder.setMessage("We couldn't find an account with that username. Try again or check with your nearest Sunfield outlet.");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) ->
                    {

                    });

                    Dialog alert = dialogBuilder.create();

                    if (isFinishing()) return;

                    alert.show();
                } else {
                    // Any other reply is taken as the account identifier. resetPassword sends it
                    // as user, in place of the typed number.
                    username = response;

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Set outright rather than incremented, because the resend button also reaches
                    // this branch while already on step 3.
                    step = 3;
                    step2Layout.setVisibility(View.GONE);
                    step3Layout.setVisibility(View.VISIBLE);
                    // A resend restarts the five-minute window. Cancelling first keeps the old
                    // timer from writing over the new countdown text.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // Restores the colour that the SMS listener greys out when it fills in the
                    // OTP.
                    countDownText.setTextColor(getResources().getColor(R.color.whitebackground));

                    // Five minutes (300,000 ms), ticking once a second. With 125,000 ms left,
                    // toMinutes gives 2 and toSeconds gives 125, minus 120, so the text reads "02
                    // : 05 seconds remaining...".
                    countDownTimer = new CountDownTimer(1000 * 60 * 5, 1000) {
                        @SuppressWarnings("DefaultLocale")
                        public void onTick(long millisUntilFinished) {
                            // Text updates are skipped once the activity is finishing, because
                            // ticks keep arriving until the timer is cancelled.
                            if (!isFinishing()) {
                                countDownText.setText("" + String.format("%02d : %02d seconds remaining...",
                                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
                            }
                        }

                        @SuppressLint("SetTextI18n")
                        public void onFinish() {
                            countDownText.setText("00 : 00 seconds remaining...");
                        }
                    }.start();
                }
                break;

            case "resetPass":
                // Here the marker means a server problem and "Failure" means the reset was
                // refused. Both close the screen after OK.
                if (response.equals(noDataMarker)) {
                    if (getApplicationContext() == null) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    dialogBuilder.setTitle("Oops!");
                    dialogBuilder.setMessage("We are facing some technical issues. We will fix it soon. Please stay connected...");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        step3Layout.setVisibility(View.GONE);
                        finish();
                    });

                    Dialog alert = dialogBuilder.create();

                    if (isFinishing()) return;

                    alert.show();
                } else if (response.equals("Failure")) {
                    if (getApplicationContext() == null) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    dialogBuilder.setTitle("Oops!");
                    dialogBuilder.setMessage("Password reset failed!");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        step3Layout.setVisibility(View.GONE);
                        finish();
                    });

                    Dialog alert = dialogBuilder.create();

                    if (isFinishing()) return;

                    alert.show();
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (getApplicationContext() == null) {
                        return;
                    }

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    dialogBuilder.setTitle("Success");
                    dialogBuilder.setMessage("Password reset successful");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        // After a successful reset, OK clears the shared preferences. If storage
                        // permissions are granted it also empties both to-do tables; a
                        // SQLException there is only logged, and the database is closed either
                        // way.
                        PrefsStore.getPrefs(this).edit().clear().apply();
                        if (hasStoragePermissions(this)) {
                            try {
                                todoDatabase.open();
                                todoDatabase.deleteAllTodos();
                                todoDatabase.deleteAllInner();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                            todoDatabase.close();
                        }
                        step3Layout.setVisibility(View.GONE);
                        finish();
                    });

                    Dialog alert = dialogBuilder.create();

                    if (isFinishing()) return;

                    alert.show();
                }
                break;
        }
    }

    @Override
    public void onResponse(String response, String noDataMarker, String[] responseKeys, String tag, String[] values, String[] responseValues) {
        // Only response, noDataMarker, responseKeys and tag are forwarded; values and
        // responseValues are not passed on.
        handleResponse(response, noDataMarker, responseKeys, tag);
    }

    @Override
    public void onFailure(String tag, String error, String[] values, String[] responseValues) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        dialogBuilder.setTitle("Oops!");
        dialogBuilder.setMessage(error);
        dialogBuilder.setCancelable(false);
        // Retry repeats the failed step. A failed resetPass clicks the confirm button again, which
        // re-reads the OTP field and resends. Any other tag calls requestOtp again with the stored
        // mobileNumber.
        dialogBuilder.setPositiveButton("Retry", (dialog, which) ->
        {
            if (tag.equals("resetPass")) {
                confirmOtpButton.performClick();
            } else {
                requestOtp();
            }
        });
        dialogBuilder.setNegativeButton("Cancel", (dialog, which) ->
        {
            finish();
        });

        Dialog alert = dialogBuilder.create();
        // Clears the Cancel button from the shared builder after this dialog has been built, so
        // later result dialogs from handleResponse do not inherit it.
        dialogBuilder.setNegativeButton(null, null);

        if (isFinishing()) return;

        alert.show();
    }

    public void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(rootLayout, message, Snackbar.LENGTH_LONG);
        View snackbarView = snackbar.getView();
        // snackbar_text is the Material library's id for the message view inside a snackbar. It is
        // recoloured and left-aligned before the snackbar is shown.
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.whitebackground));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        ViewGroup.LayoutParams lp = snackbarView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (!isFinishing()) {
            snackbar.show();
        }
    }

    /**
     * Must run right after setContentView and before loadFonts, applyTypeface and
     * setupCountrySpinner. All of these use the views, the dialog builder or the countryCodes list
     * created here.
     */
    public void bindViews() {
        progressDialog = new ProgressDialog(this);
        step1Layout = findViewById(R.id.forgotlayout1);
        step2Layout = findViewById(R.id.forgotlayout2);
        step3Layout = findViewById(R.id.forgotlayout3);
        generateOtpButton = findViewById(R.id.forgotgenerateotp);
        confirmOtpButton = findViewById(R.id.forgotconfirmotp);
        resendOtpButton = findViewById(R.id.forgotresendotp);
        resetPasswordButton = findViewById(R.id.forgotresetpassword);
        codeLabel = findViewById(R.id.tv_codeLabel);
        usernameEdit = findViewById(R.id.forgoteditusername);
        // Each setSelection puts the cursor after any text the field already holds.
        usernameEdit.setSelection(usernameEdit.getText().length());
        otpEdit = findViewById(R.id.forgoteditotp);
        otpEdit.setSelection(otpEdit.getText().length());
        newPasswordEdit = findViewById(R.id.forgoteditnewpassword);
        newPasswordEdit.setSelection(newPasswordEdit.getText().length());
        confirmPasswordEdit = findViewById(R.id.forgoteditconfirmpassword);
        confirmPasswordEdit.setSelection(confirmPasswordEdit.getText().length());
        backButton = findViewById(R.id.forgotbackbutton);
        cancelButton1 = findViewById(R.id.forgotcancelbutton1);
        cancelButton2 = findViewById(R.id.forgotcancelbutton2);
        messageText = findViewById(R.id.forgotmessage);
        passwordMessage = findViewById(R.id.forgotpasswordmessage);
        otpMessage = findViewById(R.id.forgototpmessage);
        countDownText = findViewById(R.id.tvOTPCountDown);
        rootLayout = findViewById(R.id.const_forgotLayout);
        dialogBuilder = new AlertDialog.Builder(this);
        todoDatabase = new ToDoDatabase(this);
        countryCodeSpinner = findViewById(R.id.sp_mob_sub_code);
        countryCodes = new ArrayList<>();
    }

    @Override
    public void onBackPressed() {
        // On step 1, back opens the login screen with FLAG_ACTIVITY_CLEAR_TOP, which removes
        // activities above an existing login screen in the task.
        if (step == 1) {
            Intent intent = new Intent(this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else if (step == 2) {
            // On step 2, back returns to the mobile-number form. The typed values stay in their
            // fields.
            step--;
            step2Layout.setVisibility(View.GONE);
            step1Layout.setVisibility(View.VISIBLE);
        } else if (step == 3) {
            // On step 3, back asks for confirmation through the same dialog as the second cancel
            // button.
            cancelButton2.performClick();
        }
    }

    @Override
    protected void onDestroy() {
        // The anonymous timer holds a reference to this activity through its callbacks, so it is
        // stopped before destruction.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtain the shared Tracker instance.
        application = (AnalyticsApplication) getApplication();
        tracker = application.getGlobalTracker();
        tracker.setScreenName("Forgot Password Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        setContentView(R.layout.activity_forgot_password);
        bindViews();
        loadFonts();
        applyTypeface();
        // Must be set before setupCountrySpinner, which reads this array's length and entries.
        countryCodeValues = PrefsStore.getSupportedCodes();
        setupCountrySpinner();
        countryCodeSpinner.setSelection(0);
        step1Layout.setVisibility(View.VISIBLE);
        // smallestScreenWidthDp picks the size: 600 or more gives 18, 360 to 599 gives 15, and
        // below 360 gives 12. For example, 411 gives 15.
        int deviceSize = getResources().getConfiguration().smallestScreenWidthDp;
        setTextSizes(deviceSize >= 600 ? 18 : deviceSize >= 360 ? 15 : 12);

        // The OTP listener is registered only after the SMS Retriever starts. A code it delivers
        // fills the OTP field and stops the countdown, greying its text.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(result -> {
            SmsReceiver.setOtpListener(otp -> {
                if (!isFinishing()) {
                    otpEdit.setText(otp);
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                        countDownText.setTextColor(getResources().getColor(R.color.dividercolor));
                    }
                }
            });
        });

        // Failure is not fatal: the user can still type the OTP by hand, so only a snackbar warns.
        task.addOnFailureListener(error -> {
            showSnackbar("OTP functionality may not work properly");
        });

        // Moves from step 1 to step 2. With an active network and a non-empty number, it builds
        // mobileNumber and shows the PIN form; offline, it shows a toast.
        resetPasswordButton.setOnClickListener(view -> {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            assert cm != null;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (usernameEdit.getText().toString().equals("")) {
                    usernameEdit.setError("Enter the Mobile Number");
                } else {
                    // mobileNumber is built as "971", then the selected spinner label, then the
                    // typed digits, joined without separators.
                    mobileNumber = "971" + countryCodes.get(countryCodeSpinner.getSelectedItemPosition()).getLabel() + usernameEdit.getText().toString();
                    step++;
                    step1Layout.setVisibility(View.GONE);
                    step2Layout.setVisibility(View.VISIBLE);
                    newPasswordEdit.requestFocus();
                }
            } else {
                Toast.makeText(this, "No Internet Connection", Toast.LENGTH_SHORT).show();
            }
        });

        // Checks run in order and stop at the first failure: new PIN empty, new PIN not 4
        // characters after trimming, confirmation empty, confirmation not 4 characters, then both
        // must match exactly. With no active network the click does nothing.
        generateOtpButton.setOnClickListener(view -> {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            assert cm != null;
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            if (activeNetwork != null) {
                if (newPasswordEdit.getText().toString().equals("")) {
                    newPasswordEdit.setError("Enter the 4-Digit PIN");
                } else if (newPasswordEdit.getText().toString().trim().length() != 4) {
                    newPasswordEdit.setError("PIN must be 4 digits");
                } else if (confirmPasswordEdit.getText().toString().equals("")) {
                    confirmPasswordEdit.setError("Re-Enter the PIN");
                } else if (confirmPasswordEdit.getText().toString().trim().length() != 4) {
                    confirmPasswordEdit.setError("PIN must be 4 digits");
                } else if (newPasswordEdit.getText().toString().equals(confirmPasswordEdit.getText().toString())) {
                    password = newPasswordEdit.getText().toString();
                    // Only the hash is kept; resetPassword sends it as pass.
                    password = hashPassword(password);

                    requestOtp();
                } else {
                    confirmPasswordEdit.setError("PINs are not matching");
                }
            }
        });

        // An empty OTP only sets an error. Otherwise the progress dialog is shown and the reset is
        // sent, and its reply lands in the resetPass branch of handleResponse.
        confirmOtpButton.setOnClickListener(view -> {
            if (otpEdit.getText().toString().equals("")) {
                otpEdit.setError("Enter the OTP which you have received");
            } else {
                if (!isFinishing()) {
                    otp = otpEdit.getText().toString();
                    progressDialog.setMessage("Resetting the password...");
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgress(1);
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMax(100);

                    if (!isFinishing() && getApplicationContext() != null) {
                        progressDialog.show();
                    }

                    resetPassword();
                }
            }
        });

        // Resend reuses the stored mobileNumber, and its success branch restarts the countdown.
        resendOtpButton.setOnClickListener(view -> requestOtp());

        backButton.setOnClickListener(view -> finish());

        cancelButton1.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to cancel?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", (dialog, which) ->
            {
                step--;
                finish();
            });
            builder.setNegativeButton("No", (dialog, which) ->
            {
                dialog.dismiss();
            });

            builder.show();
        });

        // Confirms before closing, and is also reached from onBackPressed on step 3. No means the
        // dialog is dismissed and the step stays as it is.
        cancelButton2.setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("Do you want to cancel?");
            builder.setCancelable(false);
            builder.setPositiveButton("Yes", (dialog, which) ->
            {
                step -= 2;
                finish();
            });
            builder.setNegativeButton("No", (dialog, which) ->
            {
                dialog.dismiss();
            });

            builder.show();
        });

        // Touches on the background hide the keyboard. Returning false lets the touch carry on to
        // the normal handling.
        rootLayout.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard(view);
            return false;
        });
    }

    /**
     * Sends the trimmed OTP together with the username from account validation, the hashed PIN and
     * the app's data key. The reply comes back under the resetPass tag, with "NoData" as the
     * no-data marker.
     */
    public void resetPassword() {
        otp = otpEdit.getText().toString().trim();
        String[] keys = {"user", "otp", "pass", "datakey"};
        String[] values = {username, otp, password, getResources().getString(R.string.datakey)};
        String[] responseKeys = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_resetpass.php";
        new ServerRequest(this, url, keys, values, "NoData", responseKeys, "resetPass", null, this);
    }

    public void applyTypeface() {
        messageText.setTypeface(regularFont);
        codeLabel.setTypeface(regularFont);
        usernameEdit.setTypeface(regularFont);
        resetPasswordButton.setTypeface(regularFont);
        backButton.setTypeface(regularFont);
        passwordMessage.setTypeface(regularFont);
        newPasswordEdit.setTypeface(regularFont);
        confirmPasswordEdit.setTypeface(regularFont);
        generateOtpButton.setTypeface(regularFont);
        cancelButton1.setTypeface(regularFont);
        otpMessage.setTypeface(regularFont);
        otpEdit.setTypeface(regularFont);
        confirmOtpButton.setTypeface(regularFont);
        resendOtpButton.setTypeface(regularFont);
        cancelButton2.setTypeface(regularFont);
        countDownText.setTypeface(helveticaFont);
    }

    /**
     * Must run before applyTypeface, which reads regularFont and helveticaFont.
     */
    public void loadFonts() {
        regularFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface boldFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        helveticaFont = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
    }

    /**
     * Shows a progress dialog, which handleResponse or onFailure later dismisses, and posts the
     * stored mobileNumber to the account-validation endpoint under the accountVal tag. It is
     * called from the PIN step, from resend and from a retry after failure.
     */
    public void requestOtp() {
        progressDialog.setMessage("Generating OTP...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgress(1);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setMax(100);

        if (!isFinishing()) {
            progressDialog.show();
        }

        String[] keys = {"user", "datakey"};
        String[] values = {mobileNumber, getResources().getString(R.string.datakey)};
        String[] responseKeys = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_accountval.php";
        new ServerRequest(this, url, keys, values, "NoData", responseKeys, "accountVal", null, this);
    }
}
