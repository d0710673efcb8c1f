/*
 * Lets the user replace their email address. A tap on the update button trims and checks the typed
 * text, then updateEmail shows a cancellable progress dialog and posts the address with the stored
 * user id through ServerRequest. The reply comes back to onResponse or onFailure; both close the
 * progress dialog and show a result dialog from the shared AlertDialog.Builder. On success, that
 * dialog's OK button sends an emailUpdateEvent broadcast and closes the screen. onCreate also
 * scales text to the smallest screen width and makes touches outside text fields hide the
 * keyboard.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.velreria.marhabarewards.network.ServerRequest;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class EmailApprove extends AppCompatActivity implements ServerRequest.ResponseListener {
    private ConstraintLayout rootLayout;
    private TextView approveLabel, toolbarBack;
    private EditText emailInput;
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertBuilder;
    private Button updateButton;
    /**
     * A separate client used only to cancel pending requests by callType; the update itself goes
     * out through a new ServerRequest.
     */
    private ServerRequest serverClient;

    private Typeface typeface;

    /*TRACKER VARIABLE DECLARATION*/
    Tracker tracker;

    /*Application object to get global tracker*/
    AnalyticsApplication app;

    /**
     * Sizes are in scaled pixels, the unit that TextView.setTextSize(float) uses.
     */
    private void setTextSizes(float textSize){
        approveLabel.setTextSize(textSize);
        emailInput.setTextSize(textSize);
        toolbarBack.setTextSize(textSize);
        updateButton.setTextSize(textSize);
    }

    /**
     * When the user cancels the progress dialog, this asks serverClient to cancel requests for
     * callType. The listener is only attached while the dialog is showing and the activity is not
     * finishing.
     */
    private void setCancelAction(ProgressDialog progressDialog,String callType)
    {
        if(progressDialog != null && progressDialog.isShowing())
        {
            if(!EmailApprove.this.isFinishing()){
                progressDialog.setOnCancelListener(dialog -> serverClient.cancelRequests(callType));
            }
        }
    }

    private void updateEmail(String email)
    {
        // The last argument makes the dialog cancelable, which setCancelAction relies on.
        progressDialog = ProgressDialog.show(EmailApprove.this, "",
                "Please wait while loading...", true,true);
        setCancelAction(progressDialog,"updateMail");

        String userId=PrefsStore.getUserId(this.getApplicationContext());
        String datakey=getResources().getString(R.string.datakey);
        String callType="updateMail";
        String resultKey="NoData";
        String url=getResources().getString(R.string.url)+"p_user_updmail.php";
        String[] requestParamKeys={"userID","mail","datakey"};
        String[] requestParamValues={userId,email,datakey};
        String[] outParamKeys={};

        new ServerRequest(EmailApprove.this,url,requestParamKeys,requestParamValues,resultKey,outParamKeys,callType,null,this);
    }

    private void initViews()
    {
        rootLayout = (ConstraintLayout) findViewById(R.id.const_EmailApprove);
        toolbarBack = (TextView) findViewById(R.id.tvToolbarBack);
        approveLabel = (TextView) findViewById(R.id.tv_email_approve_label);
        emailInput = (EditText) findViewById(R.id.edit_email);
        updateButton = (Button) findViewById(R.id.btn_update);
        alertBuilder = new AlertDialog.Builder(this);
        // Built from the application context; only cancelRequests is called on it here.
        serverClient=new ServerRequest(this.getApplicationContext());
    }

    private void applyTypeface()
    {
        toolbarBack.setTypeface(this.typeface);

        approveLabel.setTypeface(this.typeface);

        emailInput.setTypeface(this.typeface);

        updateButton.setTypeface(this.typeface);
    }

    private void loadFont()
    {
        this.typeface=Typeface.createFromAsset(this.getAssets(),"fonts/Raleway-Regular.ttf");
    }

    private void setListeners() {
        toolbarBack.setOnClickListener(v -> {
            finish();
        });

        // Blank input or a pattern mismatch only sets an error on the field, and no request is
        // sent.
        updateButton.setOnClickListener(v -> {
            if(emailInput.getText().toString().trim().length()>0) {
                // One @ sign, then a domain part with a dot before the last letters, e.g. "a@b.com".
                String emailPattern="[a-zA-Z0-9._-]+@[a-zA-Z0-9._-]+\\.[a-z]+";
                if(emailInput.getText().toString().trim().matches(emailPattern)) {
                    updateEmail(emailInput.getText().toString().trim());
                } else {
                    emailInput.setError("Please enter valid mail");
                }
            } else {
                emailInput.setError("Please enter your new email");
            }
        });
    }

    /**
     * Only "updateMail" replies are handled. Success means the whole reply equals "Success"; any
     * other text, including "NoData", shows the try-again dialog.
     */
    public void handleUpdateResponse(String response, String resultKey, String[] outParamKeys, String callType)
    {
        if(callType.equals("updateMail"))
        {
            // The progress dialog is closed first so it does not sit over the result dialog.
            if(progressDialog != null && progressDialog.isShowing())
            {
                if(!EmailApprove.this.isFinishing()){
                    progressDialog.dismiss();
                }
            }

            if(response.equals("Success"))
            {
                if(EmailApprove.this.getApplicationContext()==null)
                {
                    return;
                }

                alertBuilder.setTitle("Success");
                alertBuilder.setMessage("Email has been successfully updated.");
                alertBuilder.setCancelable(false);
                // The broadcast is sent only when the user confirms, and the activity finishes
                // right after.
                alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                    Intent intent=new Intent("com.velreria.marhabarewards.emailUpdateEvent");
                    sendBroadcast(intent);
                    finish();
                });

                Dialog alert = alertBuilder.create();
                if(!EmailApprove.this.isFinishing())
                {
                    alert.show();
                }
            } else {

                if(EmailApprove.this.getApplicationContext()==null)
                {
                    return;
                }

                alertBuilder.setTitle("Try Again");
                alertBuilder.setMessage("We were not able to update your email now, Please try again later. Sorry for the inconvenience.");
                alertBuilder.setCancelable(false);
                alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                });

                Dialog alert = alertBuilder.create();
                if(!EmailApprove.this.isFinishing())
                {
                    alert.show();
                }
            }
        }
    }

    @Override
    public void onResponse(String response, String resultKey, String[] outParamKeys, String callType, String[] params, String[] paramValues) {
        this.handleUpdateResponse(response,resultKey,outParamKeys,callType);
    }

    @Override
    public void onFailure(String callType, String errorMessage, String[] params, String[] paramValues) {

        //Dismiss the progress dialog if already showing to show the alert with results
        if(progressDialog != null && progressDialog.isShowing())
        {
            if(!EmailApprove.this.isFinishing()){
                progressDialog.dismiss();
            }
        }

        // Unlike the try-again case, confirming this error dialog closes the screen.
        if(callType.equals("updateMail")){

            if(this.getApplicationContext()==null) {
                return;
            }

            alertBuilder.setTitle("Oops!");
            alertBuilder.setMessage(errorMessage);
            alertBuilder.setCancelable(false);
            alertBuilder.setPositiveButton("Ok", (dialog, which) -> {
                finish();
            });

            Dialog alert = alertBuilder.create();
            if(!EmailApprove.this.isFinishing())
            {
                alert.show();
            }
        }
    }

    public void hideSoftKeyboard(View view) {
        InputMethodManager inputMethodManager=(InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(inputMethodManager!=null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setupUI(View view) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (!(view instanceof EditText)) {
            // Returning false leaves the touch unconsumed, so the view still gets its normal
            // handling after the keyboard is hidden.
            view.setOnTouchListener((v, motionEvent) -> {
                hideSoftKeyboard(v);
                return false;
            });
        }

        //If a layout container, iterate over children and seed recursion.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView=((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        app = (AnalyticsApplication)getApplication();
        tracker= app.getGlobalTracker();

        tracker.setScreenName("Email Approve");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_email_approve);

        initViews();
        loadFont();
        applyTypeface();

        // Example: a smallestScreenWidthDp of 411 gives 15, 320 gives 12, and 600 or more gives
        // 18.
        int deviceWidth=getResources().getConfiguration().smallestScreenWidthDp;
        float textSize=0;

        if(deviceWidth>=600)
        {
            //7" Tablet
            textSize=18;
        }
        else if(deviceWidth>=360){
            //Mobile
            textSize=15;
        }
        else{
            //4" Mobile
            textSize=12;
        }

        setTextSizes(textSize);
        setListeners();
        // Set up touch listener for non-text box views to hide keyboard.
        setupUI(rootLayout);
    }
}
