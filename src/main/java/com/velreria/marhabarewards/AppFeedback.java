/*
 * Activity that collects a star rating, a title and a description and posts them to the server's
 * feedback endpoint. onCreate logs a screen view, binds the views, applies the font and a text
 * size chosen from the smallest screen width, and then wires the listeners. Submitting shows a
 * cancellable progress dialog and sends a request tagged "appFeedback". onResponse or onFailure
 * later dismisses that dialog, then either finishes with a toast or shows a snackbar. bindViews
 * must run before applyTypefaces and applyTextSize, because both touch the bound views.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class AppFeedback extends AppCompatActivity implements ServerRequest.ResponseListener {

    AnalyticsApplication app;
    Tracker tracker;

    private RelativeLayout parentLayout;
    private TextView backButton, headerLabel, overallRatingLabel, ratingValue, ratingTotal, hateLabel, loveLabel;
    private RatingBar ratingBar;
    private EditText titleInput, descriptionInput;
    private Button submitButton;
    private Typeface typeface;
    private ServerRequest serverRequest;
    private ProgressDialog progressDialog;

    /**
     * Sizes are offsets from one base size: the rating number is 15 larger, the total 5 larger and
     * the two end labels 4 smaller. For example, a base of 15 gives 30, 20 and 11.
     */
    private void applyTextSize(float scale){
        backButton.setTextSize(scale);
        headerLabel.setTextSize(scale);

        overallRatingLabel.setTextSize(scale);
        ratingValue.setTextSize(scale + 15);
        ratingTotal.setTextSize(scale + 5);

        titleInput.setTextSize(scale);
        descriptionInput.setTextSize(scale);

        submitButton.setTextSize(scale);

        hateLabel.setTextSize(scale - 4);
        loveLabel.setTextSize(scale - 4);
    }

    /**
     * If the user cancels the dialog, every request under the given tag is cancelled. The listener
     * is attached only while the dialog is showing and the activity is not finishing.
     */
    private void setCancelAction(ProgressDialog progressDialog, final String tag) {
        if (progressDialog != null) {
            if (progressDialog.isShowing() && !isFinishing())
                progressDialog.setOnCancelListener(dialog -> serverRequest.cancelRequests(tag));
        }
    }

    private void submitFeedback(String title, String description, String rating) {
        // The last argument makes the dialog cancelable, which lets setCancelAction tie
        // cancellation to the request.
        progressDialog = ProgressDialog.show(this,"","Submitting your feedback",true,true);
        this.setCancelAction(progressDialog, "appFeedback");

        // key and values are parallel, so each key is sent with the value at the same index. The
        // empty resultKeys asks for no fields from the reply.
        String[] key = new String[]{"userID", "title", "desc", "rating", "datakey"};
        String[] values = new String[]{PrefsStore.getUserId(getApplicationContext()), title, description, rating, getString(R.string.datakey)};
        String[] resultKeys = new String[0];

        String endPoint = getString(R.string.url)+"p_user_feedback.php";
        // The instance is not kept; the reply comes back through this activity's ResponseListener
        // methods with the tag appFeedback.
        new ServerRequest(this, endPoint, key, values, "NoData",resultKeys,"appFeedback", null, this);
    }

    private void bindViews(){
        parentLayout = findViewById(R.id.relAppFeedbackParent);

        backButton = findViewById(R.id.tvToolbarBack);
        headerLabel = findViewById(R.id.tvHeaderLabel);

        overallRatingLabel = findViewById(R.id.tv_overall_rating_label);
        ratingValue = findViewById(R.id.tv_rating_value);
        ratingTotal = findViewById(R.id.tv_rating_total);

        ratingBar = findViewById(R.id.rbAppFeedback);

        titleInput = findViewById(R.id.et_title);
        descriptionInput = findViewById(R.id.et_description);

        submitButton = findViewById(R.id.btn_submit);

        hateLabel = findViewById(R.id.tv_i_hate_it_label);
        loveLabel = findViewById(R.id.tv_i_love_it_label);

        // This separate instance on the application context is used only to cancel requests by
        // tag.
        serverRequest = new ServerRequest(getApplicationContext());
    }

    private void applyTypefaces(){
        backButton.setTypeface(typeface);
        headerLabel.setTypeface(typeface);

        overallRatingLabel.setTypeface(typeface);
        ratingValue.setTypeface(typeface);
        ratingTotal.setTypeface(typeface);

        titleInput.setTypeface(typeface);
        descriptionInput.setTypeface(typeface);

        submitButton.setTypeface(typeface);

        hateLabel.setTypeface(typeface);
        loveLabel.setTypeface(typeface);
    }

    private void loadFonts(){
        typeface = Typeface.createFromAsset(getAssets(), "fonts/Raleway-Regular.ttf");
        Typeface.createFromAsset(getAssets(), "fonts/Raleway-Bold.ttf");
    }

    public void showSnackbar(String message) {

        // Prefixing with an empty string turns a null message into the text "null".
        Snackbar snackbar = Snackbar.make(parentLayout, "" + message, Snackbar.LENGTH_LONG);
        View snackView = snackbar.getView();
        // The cast requires the snackbar view's layout params to be FrameLayout params; any other
        // type throws ClassCastException.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackView.getLayoutParams();
        params.gravity = Gravity.BOTTOM;
        snackView.setLayoutParams(params);

        if (!this.isFinishing()) {
            snackbar.show();
        }
    }

    /**
     * Any reply containing "Success" counts as success, and everything else, including an empty
     * reply, counts as failure. Both branches dismiss the dialog first, so it never stays open
     * after a reply.
     */
    public void onFeedbackResponse(String response, String noData, String[] resultKeys, String tag){
        if(tag.equals("appFeedback")){

            if (response.contains("Success")) {

                if (progressDialog != null) {
                    if (progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                }
                Toast.makeText(this, "Thank you for your feedback", Toast.LENGTH_SHORT).show();
                finish();

            } else {
                if (progressDialog != null) {
                    if (progressDialog.isShowing() && !isFinishing())
                        progressDialog.dismiss();
                }
                showSnackbar("Failed to update your feedback. Please try again");
            }
        }
    }

    @Override
    public void onResponse(String response, String noData, String[] resultKeys, String tag, String[] values, String[] responseValues) {
        // The request values and response values are not used for this screen.
        onFeedbackResponse(response,noData,resultKeys,tag);
    }

    @Override
    public void onFailure(String tag, String sErrorResponse, String[] arrayNames, String[] arrayValues) {
        if(tag.equals("appFeedback")){
            if (progressDialog != null) {
                if (progressDialog.isShowing() && !isFinishing())
                    progressDialog.dismiss();
            }
            // The server's error text is shown as-is.
            showSnackbar(sErrorResponse);
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // HIDE_NOT_ALWAYS hides the keyboard unless the user forced it open.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();

        tracker.setScreenName("App Feedback");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_app_feedback);

        bindViews();
        loadFonts();
        applyTypefaces();

        // The thresholds use the smallest width in dp. A 411dp phone gets 15, a 600dp tablet gets
        // 18, and a 320dp device gets 12.
        int screenSize = getResources().getConfiguration().smallestScreenWidthDp;

        float textSize;

        if (screenSize >= 600) {
            textSize = 18;
        } else if (screenSize >= 360) {
            textSize = 15;
        } else {
            textSize = 12;
        }

        applyTextSize(textSize);

        backButton.setOnClickListener(v->{
            finish();
        });

        // A rating below 1 is snapped back to 1, so the lowest value that can be submitted is 1.
        // The int cast drops fractions, so 3.5 shows as "3".
        ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
            if (rating < 1.0f) {
                ratingBar.setRating(1);
                ratingValue.setText(String.format(Locale.ENGLISH,"%d",1));
            } else {
                ratingBar.setRating(rating);
                ratingValue.setText(String.format(Locale.ENGLISH,"%d",(int) rating));
            }
        });

        submitButton.setOnClickListener(v->{

            // Only the title is required; the description may be empty. The rating is sent as the
            // whole-number part of the bar's value.
            if (titleInput.getText().toString().trim().length() != 0) {

                submitFeedback(titleInput.getText().toString().trim(),
                        descriptionInput.getText().toString().trim(),
                        String.valueOf((int) ratingBar.getRating()));

            } else {
                showSnackbar("Please enter a title to submit");
            }
        });

        // Walks the whole layout so that touching outside a text field hides the keyboard.
        setupUI(parentLayout);
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        // Text fields are skipped so that touching them still opens the keyboard. Returning false
        // leaves the touch to the view's normal handling.
        if (!(view instanceof EditText)) {
            view.setOnTouchListener((v, event) -> {
                this.hideSoftKeyboard(v);
                return false;
            });
        }

        if (view instanceof ViewGroup) {
            // Recurses into every child, so nested layouts are covered at any depth.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                setupUI(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
