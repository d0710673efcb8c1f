/*
 * Collects and checks a seven-digit mobile number, built as 971 plus a sub-code chosen from a
 * spinner, before handing sign-up details to OTPActivity. onCreate binds views, sizes text by
 * screen width, fills the spinner from PrefsStore and wires the listeners. Typing a seventh digit
 * or changing the sub-code posts a userCheck request through ServerRequest, and its reply,
 * arriving in onResponse or onFailure, sets the shared numberAvailable flag and the status row.
 * The confirm button reads that flag, asks for confirmation in a dialog, and proceedToOtp then
 * builds key and value arrays from the launching intent's name, email and image extras. Every
 * dialog reuses one AlertDialog.Builder, so settings left on it carry into the next dialog.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Registered as the ResponseListener of each ServerRequest it starts, so replies come back through
 * onResponse and onFailure, told apart by the "userCheck" tag.
 */
public class NumberApprove extends AppCompatActivity implements ServerRequest.ResponseListener {

    /**
     * Bound in bindViews and resized together by setAllTextSize.
     */
    private TextView numberLabel, codeLabel, backLabel, titleLabel;
    private EditText mobileInput;
    private Button confirmButton;
    private Typeface regularTypeface, boldTypeface;

    private ConstraintLayout rootLayout;

    // whether the entered number passed the availability check

    private boolean numberAvailable = true;

    private LinearLayout loadingLayout;
    private CircularProgressBar progressBar;
    private TextView statusText;

    /**
     * Written only in proceedToOtp, just before they are copied into the OTPActivity params array.
     */
    private String firstName, lastName, email, dob, fullMobile, gender, nationality, password, hint, cardNumber, imageUrl;

    Spinner subCodeSpinner;

    /**
     * Rows of subCodeSubCodeSpinner, in the same order as countryCodes, so a spinner position
     * indexes both this list and the label used to build the full number.
     */
    private List<SpinnerItem> subCodeItems;
    private SpinnerAdapter subCodeAdapter;

    /**
     * Filled from PrefsStore in onCreate before setupSubCodeSpinner reads its length.
     */
    String countryCodes[];

    Tracker tracker;
    AnalyticsApplication app;

    /////////////////////////////////////////////////////////////////////////////////

    private void setAllTextSize(float size) {

        numberLabel.setTextSize(size);
        codeLabel.setTextSize(size);
        backLabel.setTextSize(size);
        titleLabel.setTextSize(size);
        mobileInput.setTextSize(size);
        confirmButton.setTextSize(size);

    }

    /**
     * Callers pass View.VISIBLE or View.GONE for each part; the status colour is chosen from the
     * trimmed text, so "Ok" is green, "In Use" is red and anything else, including "", uses the
     * white background colour. A null text would throw at trim, and every caller here passes a
     * non-null string.
     */
    private void setLoadingState(int layoutState, int progressState, int statusState, String statusTextString) {

        loadingLayout.setVisibility(layoutState);
        progressBar.setVisibility(progressState);
        statusText.setVisibility(statusState);
        statusText.setText(statusTextString);

        if (statusTextString.trim().equals("Ok")) {
            statusText.setTextColor(getResources().getColor(R.color.green));
        } else if(statusTextString.trim().equals("In Use")) {
            statusText.setTextColor(getResources().getColor(R.color.red));
        } else {
            statusText.setTextColor(getResources().getColor(R.color.whitebackground));
        }

    }

    /**
     * keys and params pair up by index, so checkValue carries the full number and datakey the
     * string resource; the reply is matched by the "userCheck" tag, and field goes along as the
     * values array.
     */
    private void checkUserAvailability(String value, String field) {

        // userCheck api handling

        String keys[] = { "checkValue", "datakey" };
        String params[] = { value, getResources().getString(R.string.datakey) };

        String[] responseKeys = {};

        new ServerRequest(NumberApprove.this, (getResources().getString(R.string.url) + "p_user_userCheck.php"), keys, params, "NoData", responseKeys, "userCheck", new String[]{ field }, NumberApprove.this);

    }

    /**
     * Appends one item per code without clearing the list first, so a second call would leave each
     * code listed twice.
     */
    private void populateSubCodes(int size) {

        for (int i = 0; i < size; i++) {

            subCodeItems.add(new SpinnerItem(countryCodes[i]));

        }

    }

    /**
     * Creates dialogBuilder and the empty subCodeItems list, so it must run after setContentView
     * and before any dialog, spinner setup or reply handling touches them.
     */
    private void bindViews() {

        numberLabel = findViewById(R.id.tv_number_approve_label);
        codeLabel = findViewById(R.id.tv_codeLabel);
        backLabel = findViewById(R.id.tvToolbarBack);
        titleLabel = findViewById(R.id.tvfathimaTitle);
        mobileInput = findViewById(R.id.etEnterMobileNumber);
        confirmButton = findViewById(R.id.btnConfirm);

        ImageView profileImage = findViewById(R.id.iv_profileImage);

        rootLayout = findViewById(R.id.const_NumberApprove);

        dialogBuilder = new AlertDialog.Builder(NumberApprove.this);

        subCodeSpinner = findViewById(R.id.sp_mob_sub_code);

        subCodeItems = new ArrayList<>();

    }

    /**
     * Needs loadTypefaces to have run first; otherwise both typeface fields are still null.
     */
    private void applyTypefaces() {

        numberLabel.setTypeface(regularTypeface);
        codeLabel.setTypeface(regularTypeface);
        backLabel.setTypeface(regularTypeface);
        titleLabel.setTypeface(regularTypeface);
        mobileInput.setTypeface(regularTypeface);
        confirmButton.setTypeface(boldTypeface);

    }

    private void loadTypefaces() {

        regularTypeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");

    }

    /**
     * Starts with the whole loading row hidden, so no status shows until a seven-digit number is
     * checked.
     */
    private void bindLoadingViews() {

        loadingLayout = findViewById(R.id.lin_number_loading);
        progressBar = findViewById(R.id.cpb_number);
        statusText = findViewById(R.id.tv_number_loading_status);

        statusText.setTypeface(regularTypeface);

        setLoadingState(View.GONE, View.GONE, View.GONE, "");

    }

    /**
     * Shared by the confirm dialog and the error dialog; each use overwrites title, message and
     * positive button, but anything else stays set between uses.
     */
    AlertDialog.Builder dialogBuilder;

    ////////////////////////////////////////////////////////////////////////////////////

    private void proceedToOtp() {

        // moving to OTPActivity

        firstName = "";
        lastName = "";

        // Throws if the intent has no "name" extra. Splitting "Ana Maria Lopez" on spaces gives
        // first name "Ana", and the loop rebuilds the rest as "Maria Lopez " before the trim; a
        // doubled space yields an empty piece that only adds an extra space, which the trim or the
        // next word absorbs.
        String[] names = Objects.requireNonNull(getIntent().getStringExtra("name")).split(" ");

        if (names.length > 0) {

            firstName = names[0];

            for (int i = 1; i < names.length; i++) {

                lastName = lastName + names[i];
                lastName = lastName + " ";

            }

            lastName = lastName.trim();

        } else {

            // Reached only when split returns no pieces, as for a name made only of spaces.
            firstName = getIntent().getStringExtra("name");
            lastName = "";

        }

        email = getIntent().getStringExtra("email");

        dob = "";
        // With a sub-code label of 50 and input 1234567 this gives 971501234567; unlike the
        // checks, the input is not trimmed here.
        fullMobile = "971" + subCodeItems.get(subCodeSpinner.getSelectedItemPosition()).getLabel() + mobileInput.getText().toString();
        gender = "";
        nationality = "";
        password = "";
        hint = "";
        cardNumber = "";

        imageUrl = getIntent().getStringExtra("image");

        String[] keys = { "fname", "lname", "mail", "mobile", "code", "gender", "country", "password", "hint", "image", "dob", "nation", "card", "datakey", "intentFrom" };
        // Matched to keys by index, so both arrays must keep the same order and length;
        // OTPActivity receives them as the "Keys" and "Params" extras.
        String[] params = { firstName, lastName, email, fullMobile, "AE", gender, "UAE", password, hint, imageUrl, dob, nationality, cardNumber, getResources().getString(R.string.datakey), "social" };

        Intent intent = new Intent(NumberApprove.this, OTPActivity.class);
        intent.putExtra("Keys", keys);
        intent.putExtra("Params", params);
        startActivity(intent);

    }

    private void setupSubCodeSpinner() {

        populateSubCodes(countryCodes.length);

        // The adapter is only attached while the activity is not finishing; the items are added
        // either way.
        if(!isFinishing() && getApplicationContext() != null){
            subCodeAdapter = new SpinnerAdapter( NumberApprove.this, subCodeItems, "subcode");

            subCodeSpinner.setAdapter(subCodeAdapter);
        }

    }

    ///////////////////////////////////////////////////////////////////////////////////

    public void handleUserCheck(String result, String noDataMarker, String[] responseKeys, String tag, String[] values) {

        // Only the "userCheck" tag is handled; replies with any other tag change nothing.
        switch (tag) {

            case "userCheck" :

                // values are the ones posted with the check; a reply for a number that is
                // no longer the one entered is left alone, so an older reply cannot arrive last and win.
                if (!values[0].equals("971" + subCodeItems.get(subCodeSpinner.getSelectedItemPosition()).getLabel() + mobileInput.getText().toString().trim()))
                    break;

                // A reply counts as available when it contains the no-data marker ("NoData");
                // otherwise exactly "0" means free and any other
                // text means the number is taken.
                if (result.contains(noDataMarker)) {

                    setLoadingState(View.GONE, View.GONE, View.GONE, "");
                    numberAvailable = true;

                } else {

                    // Reached when the reply lacks the marker: "0" shows a green "Ok", while any
                    // other text, even an empty one, shows a red "In Use" and blocks the confirm
                    // button.
                    if (!result.equals("0")) {

                        setLoadingState(View.VISIBLE, View.GONE, View.VISIBLE, "In Use");
                        numberAvailable = false;

                    } else {

                        setLoadingState(View.VISIBLE, View.GONE, View.VISIBLE, "Ok");
                        numberAvailable = true;

                    }

                }

                break;

        }

    }

    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onResponse(String response, String noDataMarker, String[] responseKeys, String tag, String[] values, String[] responseValues) {

        // Forwards everything except responseValues, so all reply handling happens in
        // handleUserCheck.
        handleUserCheck(response, noDataMarker, responseKeys, tag, values);

    }

    @Override
    public void onFailure(String tag, String errorMessage, String[] values, String[] responseValues) {

        // A failed check hides the spinner and leaves the number counted as available, so the user
        // can still confirm after a network error.
        if (tag.equals("userCheck")) {

            setLoadingState(View.GONE, View.GONE, View.GONE, "");
            numberAvailable = true;

        }

        // The error dialog is shown for a failure of any tag, not just userCheck, and its empty
        // "Ok" handler only closes it.
        if (getApplicationContext() != null) {

            dialogBuilder.setTitle("Oops!");
            dialogBuilder.setMessage(errorMessage);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("Ok", (dialog, which) -> {
            });

            Dialog alertDialog = dialogBuilder.create();

            if (!isFinishing()) {

                alertDialog.show();

            }

        }

    }

    ////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {

        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {

            view.setOnTouchListener((v, event) -> {

                hideSoftKeyboard(v);

                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {

            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }

    }

    //Method to hide keyboard in case if it appears
    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // HIDE_NOT_ALWAYS leaves the keyboard up when the user opened it explicitly.
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        tracker.setScreenName("Number Approve");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        // The layout must be set before bindViews and the other binding helpers run findViewById.
        setContentView(R.layout.activity_number_approve);

        bindViews();
        // Typefaces are loaded before applyTypefaces and bindLoadingViews, which both use
        // regularTypeface.
        loadTypefaces();
        applyTypefaces();
        bindLoadingViews();

        float size;

        Configuration configuration = getResources().getConfiguration();
        int smallestScreenWidth = configuration.smallestScreenWidthDp;

        // Sizes follow smallestScreenWidthDp: 600 or more gives 18, 360 to 599 gives 15 and
        // anything narrower gives 12; a 411 dp phone gets 15.
        if (smallestScreenWidth >= 600) {

            size = 18.0f;

        } else if (smallestScreenWidth >= 360) {

            size = 15.0f;

        } else {

            size = 12.0f;

        }

        setAllTextSize(size);

        countryCodes = PrefsStore.getSupportedCodes();

        setupSubCodeSpinner();

        subCodeSpinner.setSelection(0);

        confirmButton.setOnClickListener(v -> {

            // The length test uses the raw text, so seven characters including a space still pass
            // here.
            if (mobileInput.getText().toString().equals("")) {

                mobileInput.setError("Please enter your mobile number");

            } else if (mobileInput.getText().length() != 7) {

                mobileInput.setError("Phone number must be 7 digits");

            } else {

                // numberAvailable is also true while a check is still pending, so confirming is
                // only refused after a reply reported the number as taken.
                if (numberAvailable) {

                    dialogBuilder.setTitle("Is 971"+subCodeItems.get(subCodeSpinner.getSelectedItemPosition()).getLabel()+mobileInput.getText().toString()+" the number you wish to confirm ?");
                    dialogBuilder.setMessage("Are you sure to continue with the current mobile number ?");
                    dialogBuilder.setCancelable(false);
                    dialogBuilder.setPositiveButton("Confirm", (dialog, which) -> {

                        // method to proceed to OTPActivity

                        proceedToOtp();

                    });
                    dialogBuilder.setNegativeButton("Cancel", (dialog, which) -> {
                    });

                    Dialog alertDialog = dialogBuilder.create();
                    // Clears the Cancel button from the shared builder after this dialog is built,
                    // so the later error dialog from onFailure shows only its "Ok" button.
                    dialogBuilder.setNegativeButton(null, null);

                    if (!isFinishing()) {

                        alertDialog.show();

                    }

                } else {

                    mobileInput.setError("Unavailable number");

                }

            }

        });

        backLabel.setOnClickListener(viewBack -> finish());

        setupUI(rootLayout);

        mobileInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only an exact length of 7 starts a check; shorter or longer input hides the
                // status row and resets the flag, so each edit that reaches seven characters posts
                // a new request.
                if (s.toString().length() == 7) {

                    setLoadingState(View.VISIBLE, View.VISIBLE, View.GONE, "");
                    numberAvailable = true;

                    String number = "971"+subCodeItems.get(subCodeSpinner.getSelectedItemPosition()).getLabel()+s.toString();

                    checkUserAvailability(number, "number");

                } else {

                    setLoadingState(View.GONE, View.GONE, View.GONE, "");
                    numberAvailable = true;

                }

            }
        });

        // The sub-code is part of the checked number, so changing it re-runs the check whenever
        // the trimmed input already has seven characters.
        subCodeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (mobileInput.getText().toString().trim().length() == 7) {

                    setLoadingState(View.VISIBLE, View.VISIBLE, View.GONE, "");
                    numberAvailable = true;

                    String number = "971"+subCodeItems.get(subCodeSpinner.getSelectedItemPosition()).getLabel()+mobileInput.getText().toString().trim();

                    checkUserAvailability(number, "number");

                } else {

                    setLoadingState(View.GONE, View.GONE, View.GONE, "");
                    numberAvailable = true;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }
}
