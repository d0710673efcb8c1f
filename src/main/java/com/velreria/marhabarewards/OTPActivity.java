/*
 * Runs the phone check step of sign-up, or of a contact change when the intent carries
 * "emailedit". It asks the server to text an OTP, gives the user five minutes to type it or have
 * it filled in by the SMS retriever, and then verifies it. Each server call is a ServerRequest
 * that reports back through onResponse or onFailure with a request-type string. handleServerResult
 * uses that string to start the next call: approval, then registration, then, for non-social
 * sign-ups, image, profile update and login. The intent fields feed these calls, while the
 * progress dialogs, the countdown timer and one shared AlertDialog builder are opened and closed
 * as the steps go.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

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
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for every ServerRequest it creates, so all replies come back through
 * onResponse and onFailure on the main flow of this screen.
 */
public class OTPActivity extends AppCompatActivity implements ServerRequest.ResponseListener {

    Tracker tracker;
    AnalyticsApplication app;
    private Button resendButton;
    private Button confirmButton;
    private EditText otpInput;
    private Typeface regularTypeface;
    private Typeface boldTypeface;
    private Typeface helveticaTypeface;
    private String mobile;
    private String firstName;
    private String lastName;
    private String email;
    private String countryCode;
    private String gender;
    private String country;
    private String password;
    private String hint;
    private String dateOfBirth;
    private String nationality;
    private String userId;
    private String cardNumber;
    private String loginType;
    private String socialId;
    /**
     * Used here only to cancel requests by tag when a progress dialog is cancelled; the requests
     * themselves are each built as a fresh ServerRequest.
     */
    private ServerRequest serverClient;
    private ProgressDialog verifyingDialog;
    private ProgressDialog generatingDialog;
    /**
     * When present it must hold at least 15 entries, because readIntentParams reads indexes 0 to
     * 12 and 14.
     */
    private String[] intentParams;
    private ProgressDialog registeringDialog;
    /**
     * One builder is shared by every alert this screen shows, so each use sets title, message,
     * cancelable and positive button again to overwrite what the last alert left behind.
     */
    private AlertDialog.Builder dialogBuilder;
    private TextView titleView;
    private ConstraintLayout otpLayout;
    private TextView cancelView;
    private TextView countdownView;
    /**
     * Null until the first startCountdown; stopCountdown checks for that.
     */
    CountDownTimer countDownTimer;
    /**
     * Static, so the single registration retry is counted across every instance of this screen in
     * the process, not per screen.
     */
    private static int registerRetryCount = 0;
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Initializing Tracker
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("OTP Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_otp);
        findViews();
        loadTypefaces();
        applyTypefaces();

        // Picks a text size by the smallest screen width in dp: 600 or more gives 18, 360 to 599
        // gives 15, anything smaller gives 12; for example a width of 411 gives 15.
        int width = getResources().getConfiguration().smallestScreenWidthDp;
        float fontSize = width >= 600 ? 18f : (width >= 360 ? 15f : 12f);
        setButtonTextSizes(fontSize);

        // Reading the intent also fires the first OTP request, so the views and typefaces above
        // must be set up before this call.
        readIntentParams();

        // A resend clears the old code and calls requestOtp again, which also restarts the
        // five-minute countdown.
        resendButton.setOnClickListener((View view) -> {
            otpInput.setText("");
            requestOtp(mobile);
        });

        confirmButton.setOnClickListener((View view) -> {
            // Only an empty field is rejected here; any other text, whatever its length, is sent
            // to the server for approval.
            if (otpInput.getText().toString().equals(""))
                otpInput.setError("Please enter the OTP");
            else
                verifyOtp();
        });

        // Returning false lets the touch go on to the views below after the keyboard is hidden.
        otpLayout.setOnTouchListener((view, motionEvent) -> {
            hideKeyboard(view);
            return false;
        });
        cancelView.setOnClickListener(view->{
            AlertDialog.Builder builder = new AlertDialog.Builder(OTPActivity.this);
            builder.setMessage("Do you want to cancel?");
            builder.setCancelable(false);

            // Confirming closes the screen without telling the server anything, so any request
            // already in flight still reports back later.
            builder.setPositiveButton("Yes", (dialog, which) -> OTPActivity.this.finish());
            builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
            builder.show();
        });
    }

    private void startCountdown() {
        // Cancelling the old timer first keeps only one countdown running, so a resend cannot
        // leave two timers writing to the same view.
        stopCountdown();
        countdownView.setTextColor(getResources().getColor(R.color.whitebackground));
        // Counts down 300000 ms, five minutes, in one-second ticks. For 125000 ms left, toMinutes
        // gives 2 and seconds are 125 minus 120, so the text reads "02 : 05 seconds remaining...".
        countDownTimer = new CountDownTimer(300000, 1000) {
            @SuppressLint("SetTextI18n")
            public void onTick(long millisUntilFinished) {
                if(!isFinishing())
                countdownView.setText("" + String.format("%02d : %02d seconds remaining...",
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
                        TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
            }

            @SuppressLint("SetTextI18n")
            public void onFinish() {
                countdownView.setText("00 : 00 seconds remaining...");
                // When time runs out the whole screen closes, and the user has to start the
                // verification again from the screen before.
                finish();
            }
        }.start();
    }

    private void findViews() {
        resendButton = findViewById(R.id.btnResendOTP);
        confirmButton = findViewById(R.id.btnConfirmOTP);
        otpInput = findViewById(R.id.etEnterOTP);
        // The builder is created once here and reused by handleServerResult for every alert.
        dialogBuilder = new AlertDialog.Builder(this);
        titleView = findViewById(R.id.tvfathimaTitle);
        countdownView=findViewById(R.id.tvOTPCountDown);
        otpLayout=findViewById(R.id.const_OtpLayout);
        cancelView=findViewById(R.id.otpcancelbutton);
        serverClient = new ServerRequest(getApplicationContext());
    }

    private void loadTypefaces() {
        regularTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Bold.ttf");
        helveticaTypeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
    }

    private void applyTypefaces() {
        otpInput.setTypeface(regularTypeface);
        confirmButton.setTypeface(boldTypeface);
        resendButton.setTypeface(boldTypeface);
        titleView.setTypeface(regularTypeface);
        countdownView.setTypeface(helveticaTypeface);
    }

    private void setButtonTextSizes(float textSize) {
        otpInput.setTextSize(textSize);
        confirmButton.setTextSize(textSize);
        resendButton.setTextSize(textSize);
    }

    private void readIntentParams() {
        Intent intent = getIntent();

        // Both extras are checked on their own, so an intent that carries both would send two OTP
        // requests.
        if (intent.hasExtra("Params")) {
            intentParams = intent.getStringArrayExtra("Params");
            // requireNonNull turns a missing array into a NullPointerException here rather than
            // later; a shorter array fails with an index error.
            firstName = Objects.requireNonNull(intentParams)[0];
            lastName = Objects.requireNonNull(intentParams)[1];
            email = Objects.requireNonNull(intentParams)[2];
            mobile = Objects.requireNonNull(intentParams)[3];
            countryCode = Objects.requireNonNull(intentParams)[4];
            gender = Objects.requireNonNull(intentParams)[5];
            country = Objects.requireNonNull(intentParams)[6];
            password = Objects.requireNonNull(intentParams)[7];
            hint = Objects.requireNonNull(intentParams)[8];
            // For a "register" login type the id comes from the stored profile image in
            // PrefsStore; for any other type it is taken from index 9.
            socialId = Objects.requireNonNull(intentParams)[14].equals("register") ? PrefsStore.getProfileImage(getApplicationContext()) : Objects.requireNonNull(intentParams)[9];
            dateOfBirth = Objects.requireNonNull(intentParams)[10];
            nationality = Objects.requireNonNull(intentParams)[11];
            cardNumber = Objects.requireNonNull(intentParams)[12];
            // loginType decides whether registration sends an image and whether a numeric
            // registration reply jumps straight to card approval.
            loginType = Objects.requireNonNull(intentParams)[14];
            //Start sending approval code process;
            requestOtp(mobile);
        }
        if(intent.hasExtra("emailedit"))
        {
            // In this path only the mobile number is read, so the registration fields stay null;
            // the approval branch returns before startRegistration when "emailedit" is present.
            mobile=intent.getStringExtra("mobile");
            requestOtp(mobile);
        }
    }

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (in != null) {
            in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void requestOtp(String phone) {
        // Order matters: showGeneratingDialog ends in attachDialogCancel, which stops the
        // countdown for this tag, so startCountdown has to come after it.
        showGeneratingDialog();

        String[] keys = new String[]{"user", "datakey"};
        String[] values = new String[]{phone, getResources().getString(R.string.datakey)};
        String[] extras = new String[0];
        String url = getResources().getString(R.string.url) + "p_mobile_otp_call.php";
        // The reply arrives in handleServerResult under "p_mobile_otp_call", where only the
        // generating dialog is closed; the reply text itself is not checked.
        new ServerRequest(this, url, keys, values, "NoData", extras, "p_mobile_otp_call", null, this);
        startCountdown();
        listenForSms();
    }

    private void listenForSms() {
        Task<Void> task = SmsRetriever.getClient(this)
                .startSmsRetriever();
        // When the SMS retriever starts, a listener is set on SmsReceiver that fills the field and
        // stops the timer; the user must still press confirm to verify.
        task.addOnSuccessListener(result -> SmsReceiver.setOtpListener(otp -> {
            if (!isFinishing())
            {
            otpInput.setText(otp);
            stopCountdown();}
        }));
        // If the retriever cannot start, the code can still be typed by hand; only a notice is
        // shown.
        task.addOnFailureListener(e -> showSnackbar("OTP functionality may not work properly"));
    }

    public void requestLogin(String phone, String password) {
        String[] keys = new String[]{"user", "pass", "datakey"};
        String[] values = new String[]{phone, password, getResources().getString(R.string.datakey)};
        // These field names are passed so the login reply can be read column by column; position 6
        // is CardNo, which the login branch checks.
        String[] params = new String[]{"UserID", "UserNAme", "UserEmail", "IsActive", "Points", "UserImageURL", "CardNo", "FName", "LName"};
        String url = getResources().getString(R.string.url) + "p_user_login.php";
        new ServerRequest(this, url, keys, values, "NoData", params, "login", null, this);
    }

    /**
     * The valueTags argument is the valueTags array, not the posted values (see onResponse).
     * For "register" it holds one string of key:value lines built in startRegistration. For other
     * request types it is null.
     */
    public void handleServerResult(String result, String noDataMarker, String[] keys, String requestType, String[] valueTags) {
        // Branches run in turn on the request-type string given when each ServerRequest was built;
        // the call chain is approval, register, userImage, updateProfile, login.
        if (requestType.equals("p_mobile_otp_call"))
            dismissGeneratingDialog();
        if (requestType.equals("otpApproval")) {
            dismissVerifyingDialog();
            // Any reply containing "Success" as a substring counts as approved.
            if (result.contains("Success")) {
                if(getIntent().hasExtra("emailedit"))
                {
                    startActivity(new Intent(OTPActivity.this,EmailApprove.class));
                    finish();
                    return;
                }
                // A normal sign-up continues straight into registration with the fields read from
                // the intent.
                startRegistration();
            } else
                showSnackbar("Failed to verify the OTP. Generate a new OTP and try again...");
        }

        if (requestType.equals("register")) {
            // The order of checks matters: the two known failure texts are tested before
            // isNumeric, and any reply that matches none of them goes to the retry branch.
            if (result.contains("Failure-Mobile")) {
                dismissRegisteringDialog();
                if (getApplicationContext() != null) {
                    dialogBuilder.setTitle("Mobile Already Exists!");
                    dialogBuilder.setMessage("It seems this Mobile Number is already registered. Try login with existing number.");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        startActivity(new Intent(OTPActivity.this, LoginActivity.class));
                        // finishAffinity closes this screen and the sign-up screens under it in
                        // the same task, so back does not return to the form.
                        finishAffinity();
                    });
                    final Dialog alert = dialogBuilder.create();
                    alert.setCanceledOnTouchOutside(false);
                    if(!OTPActivity.this.isFinishing())
                        alert.show();
                }
            }
            else if(result.contains("Failure-Email")){
                dismissRegisteringDialog();
                if (getApplicationContext() != null) {
                    dialogBuilder.setTitle("Email Already Exists!");
                    dialogBuilder.setMessage("It seems this Email is already registered. Please contact the nearest Fathima outlet.");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        startActivity(new Intent(OTPActivity.this, LoginActivity.class));
                        finishAffinity();
                    });
                    final Dialog alert = dialogBuilder.create();
                    alert.setCanceledOnTouchOutside(false);
                    if(!OTPActivity.this.isFinishing())
                        alert.show();
                }
            }
            else if (isNumeric(result)) {
                userId = result;
                // Social sign-ups skip the image, profile and login steps and go straight to card
                // approval with the new id and email.
                if(loginType.equals("social")) {
                    Intent intent = new Intent(OTPActivity.this, CardApproveActivity.class);
                    intent.putExtra("userID", userId);
                    intent.putExtra("mail", email);
                    startActivity(intent);
                    finish();
                }
                else
                requestUserImage(result);
            } else {
                // Any other reply is logged together with the posted key:value dump (without the
                // password), then registration is retried once while the static count is still
                // below 1.
                FirebaseCrashlytics.getInstance().recordException(new Throwable("OTPActivity Registration else part worked with "+valueTags[0]));
                // With the count at 0 the same registration is sent once more; on a second unknown
                // reply the user sees the apology and Ok closes the screen.
                if (registerRetryCount < 1) {
                    startRegistration();
                    registerRetryCount++;
                } else {
                    dismissRegisteringDialog();
                    if (getApplicationContext() != null) {
                        dialogBuilder.setTitle("Oops!");
                        dialogBuilder.setMessage("We apologize for the inconvenience, but we are unable to process your request at this time. Please try again later.");
                        dialogBuilder.setCancelable(false);
                        dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                            finish();
                        });
                        final Dialog alert = dialogBuilder.create();
                        alert.setCanceledOnTouchOutside(false);
                        if(!OTPActivity.this.isFinishing())
                        alert.show();
                    }
                }
            }
        }
        if(requestType.equals("userImage")){
            // The raw reply of the image request is used as the image field of the profile update.
            requestProfileUpdate(result);
        }

        if (requestType.equals("updateProfile")) {
            // Logs in with the mobile and password taken from the intent, so the result of the
            // login decides where the user goes next.
            requestLogin(mobile, password);
        }

        if (requestType.equals("login")) {
            // A login reply that contains the no-data marker is read as "account made but not yet
            // usable". The user is sent back to login, and the screen closes the task stack.
            boolean cardCreated = result.contains(noDataMarker);
            dismissRegisteringDialog();
            if (cardCreated) {
                dialogBuilder.setTitle("Marhaba Rewards Registration");
                dialogBuilder.setMessage("Your account has been created. Try to login again to complete your account registration.");
                dialogBuilder.setCancelable(false);
                dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    startActivity(new Intent(OTPActivity.this, LoginActivity.class));
                    finishAffinity();
                });
                final Dialog alert = dialogBuilder.create();
                alert.setCanceledOnTouchOutside(false);
                if(!OTPActivity.this.isFinishing())
                    alert.show();
                return;
            }
            try {
                // The reply must be a JSON object with a "result" array; a parse error or an empty
                // array lands in the catch below.
                JSONObject jsonObject = new JSONObject(result);
                JSONArray rows = jsonObject.getJSONArray("result");
                if (rows.length() == 0)
                    throw new JSONException("No rows in the login reply");

                // One row per result entry and one column per field name in keys, in the same
                // order.
                String[][] userDetailsMatrix = new String[rows.length()][keys.length];
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    for (int j = 0; j < keys.length; j++) {
                        userDetailsMatrix[i][j] = row.getString(keys[j]);
                        // Text that reads "null" is blanked so the card check below treats it as
                        // empty.
                        if (userDetailsMatrix[i][j].equals("null"))
                            userDetailsMatrix[i][j] = "";
                    }
                }
                // Only the first row is checked; an empty or blank card number sends the user to
                // card approval with the new id and email.
                if (userDetailsMatrix[0][6].trim().length()==0) {
                    //Card number empty
                    Intent intent = new Intent(OTPActivity.this, CardApproveActivity.class);
                    intent.putExtra("userID", userId);
                    intent.putExtra("mail", email);
                    startActivity(intent);
                    finish();
                } else {
                    //Report the unexpected card number with the userID
                    FirebaseCrashlytics.getInstance().recordException(new Throwable("userID : " + userId + " got card number as non null while registration"));
                    dialogBuilder.setTitle("Marhaba Rewards Registration");
                    dialogBuilder.setMessage("Your account has been created. Try to login again to complete your account registration.");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
                        startActivity(new Intent(OTPActivity.this, LoginActivity.class));
                        finishAffinity();
                    });
                    final Dialog alert = dialogBuilder.create();
                    alert.setCanceledOnTouchOutside(false);
                    if(!OTPActivity.this.isFinishing())
                        alert.show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON problem, an empty result included, shows the message and Ok closes the
                // screen.
                showErrorDialog("Your account has been created. Try to login again to complete your account registration.");
            }
        }
    }

    @Override
    public void onResponse(String result, String noDataMarker, String[] keys, String requestType, String[] values, String[] valueTags) {
        // The posted values are not passed on; only valueTags reach handleServerResult.
        handleServerResult(result, noDataMarker, keys, requestType, valueTags);
    }

    @Override
    public void onFailure(String requestType, String errorMessage, String[] values, String[] valueTags) {
        // Each branch closes the dialog that the matching request opened; for the first three
        // types no message is shown.
        if (requestType.equals("p_mobile_otp_call"))
            dismissGeneratingDialog();
        if (requestType.equals("otpApproval"))
            dismissVerifyingDialog();
        if (requestType.equals("register"))
            dismissRegisteringDialog();
        if (requestType.equals("userImage")) {
            dismissRegisteringDialog();
            showErrorDialog(errorMessage);
        }
        if (requestType.equals("updateProfile")) {
            dismissRegisteringDialog();
            showErrorDialog(errorMessage);
        }
        if (requestType.equals("login")) {
            dismissRegisteringDialog();
            showErrorDialog(errorMessage);
        }
    }

    public void showSnackbar(String message) {
        // The snackbar is anchored to the root layout and forced to full width with its text in
        // white, aligned to the start.
        Snackbar snackbar = Snackbar.make(otpLayout, message, Snackbar.LENGTH_LONG);
        View view = snackbar.getView();
        TextView textView = view.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.whitebackground));
        textView.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
        view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if(!OTPActivity.this.isFinishing())
            snackbar.show();
    }

    public void verifyOtp() {
        showVerifyingDialog();

        String[] keys = new String[]{"user", "otp", "datakey"};
        // The typed code is sent with the mobile number from the intent as "user".
        String[] values = new String[]{mobile, otpInput.getText().toString(), getResources().getString(R.string.datakey)};
        String[] extras = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_approval.php";
        new ServerRequest(this, url, keys, values, "NoData", extras, "otpApproval", null, this);

    }

    private void showVerifyingDialog() {
        // Any earlier dialog is closed first, so repeated taps leave only one on screen.
        dismissVerifyingDialog();
        try {
            verifyingDialog = new ProgressDialog(this);
            verifyingDialog.setMessage("Verifying your OTP...");
            verifyingDialog.setIndeterminate(true);
            // Cancelable so back or an outside tap can cancel it, which fires the cancel listener
            // set by attachDialogCancel.
            verifyingDialog.setCancelable(true);
            if(!OTPActivity.this.isFinishing())
            verifyingDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        // This runs after show because attachDialogCancel only sets the listener while the dialog
        // is showing; errors from building or showing it are recorded and the flow goes on.
        attachDialogCancel(verifyingDialog, "otpApproval");
    }

    private void dismissVerifyingDialog() {
        if (verifyingDialog != null && verifyingDialog.isShowing() && !OTPActivity.this.isFinishing())
            verifyingDialog.dismiss();
    }

    private void showGeneratingDialog() {
        dismissGeneratingDialog();
        try {
            generatingDialog = new ProgressDialog(this);
            generatingDialog.setMessage("Generating your OTP...");
            generatingDialog.setIndeterminate(true);
            generatingDialog.setCancelable(true);
            if(!OTPActivity.this.isFinishing())
            generatingDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        attachDialogCancel(generatingDialog, "p_mobile_otp_call");
    }

    private void dismissGeneratingDialog() {
        // Dismissal is guarded by the checks above and wrapped so that a failure is recorded
        // instead of ending the reply handling.
        if (generatingDialog != null && generatingDialog.isShowing() && !OTPActivity.this.isFinishing())
            try {
                generatingDialog.dismiss();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
    }

    private void showRegisteringDialog() {
        dismissRegisteringDialog();
        try {
            registeringDialog = new ProgressDialog(this);
            registeringDialog.setMessage("Registering your account");
            registeringDialog.setIndeterminate(true);
            registeringDialog.setCancelable(true);
            if (!OTPActivity.this.isFinishing())
            registeringDialog.show();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        attachDialogCancel(registeringDialog, "register");
    }

    private void dismissRegisteringDialog() {
        if (registeringDialog != null && registeringDialog.isShowing() && !OTPActivity.this.isFinishing())
            registeringDialog.dismiss();
    }

    private void startRegistration() {
        // The registering dialog stays up through the image, profile and login steps and is closed
        // by the login branch or a failure.
        showRegisteringDialog();
        String image = "";
        // Only social sign-ups send an image; for the others it is posted as an empty string.
        if (loginType.equals("social"))
            image = socialId;

        // keys and values are parallel arrays of 14 entries, matched by position, so a field added
        // to one must be added at the same place in the other.
        String[] keys = new String[]{"fname", "lname", "mail", "mobile", "code", "gender", "country", "password", "hint", "image", "dob", "nation", "card", "datakey"};
        String[] values = new String[]{firstName, lastName, email, mobile, countryCode, gender, country, password, hint, image, dateOfBirth, nationality, cardNumber, getResources().getString(R.string.datakey)};
        String[] extras = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_register.php";

        // This builds one string of "key:value" lines. It is only passed as valueTags, which come
        // back as valueTags[0] in the crash log when the reply is not understood. The password is
        // left out of it, so the crash log never carries it.
        StringBuilder postParam = new StringBuilder("\nKEYS & PARAMS");
        for(int i = 0; i < keys.length; i++){
            postParam.append("\n");
            postParam.append(keys[i]);
            postParam.append(":");
            // For example a first name of Sam adds the line "fname:Sam", while the password line
            // always ends with an empty value.
            postParam.append(keys[i].equals("password") ? "" : values[i]);
        }
        String[] valueTags = {postParam.toString()};
        new ServerRequest(this, url, keys, values, "NoData", extras, "register", valueTags, this);
    }

    private void attachDialogCancel(ProgressDialog progressDialog, String tag) {
        // The listener is set only while the dialog is showing and the screen is not finishing;
        // cancelling asks serverClient to cancel requests under the same tag.
        if (progressDialog != null && progressDialog.isShowing() && !OTPActivity.this.isFinishing()) {
            progressDialog.setOnCancelListener(dialogInterface -> serverClient.cancelRequests(tag));
        }
        // For the OTP request this stops the countdown every time, showing or not; requestOtp
        // restarts it right after.
        if (tag.equals("p_mobile_otp_call")) {
            stopCountdown();
        }
    }

    /**
     * The image argument is the image reply, sent as "image". The "user" field uses the userId
     * field.
     */
    private void requestProfileUpdate(String image) {

        // keys and values match by position; both address fields are always posted as empty
        // strings.
        String[] keys = {"user", "fname", "country", "gender", "dob", "addr1", "image", "addr2", "lname", "datakey"};
        String[] values = {userId, firstName, country, gender, dateOfBirth, "", image, "", lastName, getResources().getString(R.string.datakey)};
        String[] extras = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_updprof.php";

        new ServerRequest(this, url, keys, values, "NoData", extras, "updateProfile", null, this);

    }

    private void requestUserImage(String userId) {
        // A missing social id is sent as an empty string rather than null.
        String socialId = this.socialId;
        if (socialId == null)
            socialId = "";

        String[] keys = {"data", "ID", "mode", "datakey"};
        String[] values = {socialId, userId, "a", getResources().getString(R.string.datakey)};
        String[] extras = new String[0];
        String url = getResources().getString(R.string.url) + "p_user_image.php";

        new ServerRequest(this, url, keys, values, "NoData", extras, "userImage", null, this);
    }

    /**
     * True only when Integer.parseInt accepts the whole string: "1234" passes, while "12a", "",
     * null and anything past the int range such as "9999999999" all fail.
     */
    public static boolean isNumeric(String string) {
        boolean isNumeric = true;

        try {
            Integer.parseInt(string);
        } catch (NumberFormatException ex) {
            isNumeric = false;
        }
        return isNumeric;
    }

    private void showErrorDialog(String message) {
        // Nothing is shown once the screen is finishing; otherwise Ok on the alert closes the
        // screen.
        if (!OTPActivity.this.isFinishing()) {
            dialogBuilder.setTitle("Oops!");
            dialogBuilder.setMessage(message);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("Ok", (dialog, which) -> finish());
            final Dialog alert = dialogBuilder.create();
            alert.setCanceledOnTouchOutside(false);
            if(!OTPActivity.this.isFinishing())
                alert.show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave at once; it asks first, the same as the cancel text in the layout.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Do you want to cancel?");
        builder.setCancelable(false);

        builder.setPositiveButton("Yes", (dialog, which) -> OTPActivity.this.finish());
        builder.setNegativeButton("No", (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // The timer is stopped before the screen is torn down so its onFinish cannot call finish
        // on a destroyed screen.
        stopCountdown();
        super.onDestroy();
    }

    private void stopCountdown(){
        if(countDownTimer != null)
        {
            countDownTimer.cancel();
            // The colour change marks the countdown as stopped; startCountdown sets it back to
            // white.
            countdownView.setTextColor(getResources().getColor(R.color.dividercolor));
        }
    }
}
