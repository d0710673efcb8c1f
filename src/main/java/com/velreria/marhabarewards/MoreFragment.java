/*
 * Builds the "More" menu screen. onCreateView inflates the layout, styles every row with one asset
 * font and a text size based on screen width, and wires each row to open its activity. onResume
 * reads the stored user details from PrefsStore and switches between a guest view and a member
 * view, filling the profile header through updateProfileUi. The logout row asks for confirmation,
 * then signs out of Facebook and Google, clears the stored preferences and local tables, and
 * relaunches the app. Views are looked up in onCreateView, so onResume and updateProfileUi rely on
 * it having run first.
 */
package com.velreria.marhabarewards;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.material.appbar.CollapsingToolbarLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.sql.SQLException;

public class MoreFragment extends Fragment implements GoogleApiClient.OnConnectionFailedListener {

    private RelativeLayout profileLayout,guestLoginLayout;
    private TextView guestLoginLabel,registerLabel;
    private CircleImageView profileImage;
    private TextView profileNameView, profileEmailView, myProfileView, myClubCardView, promotionsView, clubOffersView;
    private TextView ourBrandsView, locateUsView, contactUsView, appFeedbackView, faqView, termsView, logoutView;
    private RelativeLayout myProfileLayout, myClubCardLayout, promotionsLayout, clubOffersLayout;
    private RelativeLayout ourBrandsLayout, locateUsLayout, contactUsLayout, appFeedbackLayout, faqLayout, termsLayout, logoutLayout;
    private Button registerButton;
    private RelativeLayout receiptsLayout;
    private TextView receiptsView;
    private CollapsingToolbarLayout collapsingToolbar;
    /**
     * Host context saved in onAttach; the intents, dialogs, preference reads and database helper
     * here are all built from it.
     */
    Context context;
    /**
     * Set only when the host is a MainActivity; onCreate skips analytics while it is null.
     */
    MainActivity mainActivity;
    AnalyticsApplication analyticsApp;
    private Typeface typeface;
    
    /**
     * Created in onCreateView and used only by the logout confirmation to empty the local tables.
     */
    private ToDoDatabase dbHelper;
    /**
     * True only when both the write and the read external storage permissions are granted; logout
     * deletes database rows only in that case.
     */
    private static boolean hasStoragePermissions(Context context) {
        int permissionExternalMemory = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int permissionReadExternal = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        return permissionExternalMemory == PackageManager.PERMISSION_GRANTED && permissionReadExternal == PackageManager.PERMISSION_GRANTED;
    }
    /**
     * Application-wide analytics tracker, fetched in onCreate.
     */
    Tracker tracker;

    public MoreFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        if (context instanceof MainActivity)
            mainActivity = (MainActivity) context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Analytics needs the application cast to AnalyticsApplication, reached through
        // mainActivity, so the screen view is sent once per fragment creation and only for a
        // MainActivity host.
        if (mainActivity != null) {
            analyticsApp = (AnalyticsApplication) mainActivity.getApplication();
            tracker = analyticsApp.getGlobalTracker();
            tracker.setScreenName("More Main Page");
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    /**
     * Turns a Base64 string into a Bitmap. Returns null when the text is not valid Base64
     * (Base64.decode throws IllegalArgumentException), when the bytes are not a decodable image
     * (decodeByteArray returns null), or when decoding runs out of memory. In each of those cases
     * setImageBitmap receives null.
     */
    private Bitmap decodeBase64Bitmap(String encodedString) {
        try {

            byte[] decodedBytes = Base64.decode(encodedString, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        } catch (Exception e) {
            e.getMessage();
            return null;
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Required by the listener passed to enableAutoManage in signOutGoogle; connection failures
     * are ignored.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // The stored details come back as a positional array, and index 5 decides between the
        // guest view and the member view.
        String[] preferences = PrefsStore.getUserDetails(context);

        // When index 5 holds the literal "isactive" or "0", the header shows the guest login block
        // and hides the member-only rows: profile, club card, logout, receipts and feedback. Any
        // other value reverses every one of those visibilities.
        if(preferences[5].equals("isactive") || preferences[5].equals("0")) {
            guestLoginLayout.setVisibility(View.VISIBLE);
            profileLayout.setVisibility(View.GONE);
            myClubCardLayout.setVisibility(View.GONE);
            myProfileLayout.setVisibility(View.GONE);
            logoutLayout.setVisibility(View.GONE);
            receiptsLayout.setVisibility(View.GONE);
            appFeedbackLayout.setVisibility(View.GONE);
        }
        else {
            guestLoginLayout.setVisibility(View.GONE);
            profileLayout.setVisibility(View.VISIBLE);
            myClubCardLayout.setVisibility(View.VISIBLE);
            myProfileLayout.setVisibility(View.VISIBLE);
            logoutLayout.setVisibility(View.VISIBLE);
            receiptsLayout.setVisibility(View.VISIBLE);
            appFeedbackLayout.setVisibility(View.VISIBLE);
            updateProfileUi();
        }


        {
            updateProfileUi();
        }
    }

    /**
     * Fills the profile header from the stored details, and does nothing when index 0 equals the
     * literal "!@#".
     */
    @SuppressLint("SetTextI18n")
    private void updateProfileUi() {
        String[] preferences = PrefsStore.getUserDetails(context);

        if (!(preferences[0].equals("!@#"))) {
            // Index 6 holds the picture as Base64; a null entry falls back to the default user
            // icon.
            if (preferences[6] != null)
                profileImage.setImageBitmap(decodeBase64Bitmap(preferences[6]));
            else
                profileImage.setImageResource(R.mipmap.user);

                // The name is indexes 8 and 10 joined by one space, so "A" and "B" give "A B".
                // Index 4 fills the email line.
                profileNameView.setText(preferences[8] + " " + preferences[10]);
            profileEmailView.setText(preferences[4]);
        }
    }

    /**
     * Builds a new GoogleApiClient on each call, auto-managed by the host activity with this
     * fragment as its failure listener. It sends the sign-out request only if that client already
     * reports being connected, and the result callback does nothing.
     */
    private void signOutGoogle(){
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context).enableAutoManage((MainActivity) context, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
        if(mGoogleApiClient.isConnected())
            Auth.GoogleSignInApi.signOut(mGoogleApiClient).setResultCallback((Status status) -> {
            });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View v = inflater.inflate(R.layout.fragment_more, container, false);

        dbHelper = new ToDoDatabase(context);
        profileImage = (CircleImageView) v.findViewById(R.id.ivdp);
        profileLayout = (RelativeLayout) v.findViewById(R.id.rel_profileparent);
        guestLoginLayout = (RelativeLayout) v.findViewById(R.id.rel_guestlogin);
        guestLoginLabel = (TextView)v.findViewById(R.id.tvGuestLogin);
        registerLabel = (TextView)v.findViewById(R.id.tvRegisterformorelabel);
        profileNameView = (TextView) v.findViewById(R.id.tvProfileName);
        profileEmailView = (TextView) v.findViewById(R.id.tvProfileEmail);
        myProfileView = (TextView) v.findViewById(R.id.tvMyProfile);
        myClubCardView = (TextView) v.findViewById(R.id.tvMyClubCard);
        promotionsView = (TextView) v.findViewById(R.id.tvPromotions);
        clubOffersView = (TextView) v.findViewById(R.id.tvClubOffers);
        ourBrandsView = (TextView) v.findViewById(R.id.tvOurBrands);
        locateUsView = (TextView) v.findViewById(R.id.tvLocateUs);
        contactUsView = (TextView) v.findViewById(R.id.tvContactUs);
        appFeedbackView = (TextView) v.findViewById(R.id.tvAppFeedback);
        faqView = (TextView) v.findViewById(R.id.tvFAQ);
        termsView = (TextView) v.findViewById(R.id.tvTerms);
        logoutView = (TextView) v.findViewById(R.id.tvLogout);
        myProfileLayout = (RelativeLayout) v.findViewById(R.id.MyProfile);
        myClubCardLayout = (RelativeLayout) v.findViewById(R.id.MyClubCard);
        promotionsLayout = (RelativeLayout) v.findViewById(R.id.Promotions);
        clubOffersLayout = (RelativeLayout) v.findViewById(R.id.ClubOffers);
        ourBrandsLayout = (RelativeLayout) v.findViewById(R.id.OurBrands);
        locateUsLayout = (RelativeLayout) v.findViewById(R.id.LocateUs);
        contactUsLayout = (RelativeLayout) v.findViewById(R.id.ContactUs);
        appFeedbackLayout = (RelativeLayout) v.findViewById(R.id.AppFeedback);
        faqLayout = (RelativeLayout) v.findViewById(R.id.FAQ);
        termsLayout = (RelativeLayout) v.findViewById(R.id.Terms);
        logoutLayout = (RelativeLayout) v.findViewById(R.id.Logout);
        collapsingToolbar = (CollapsingToolbarLayout)v.findViewById(R.id.collapsing_toolbar);
        registerButton = (Button) v.findViewById(R.id.btnRegister);
        receiptsLayout = (RelativeLayout) v.findViewById(R.id.Receipts);
        receiptsView = (TextView) v.findViewById(R.id.tvReceipts);

        // The expanded and the collapsed titles both end up transparent, because the last
        // setCollapsedTitleTextColor call replaces the black set just before it.
        collapsingToolbar.setExpandedTitleColor(getResources().getColor(R.color.transparent));
        collapsingToolbar.setCollapsedTitleTextColor(Color.rgb(0, 0, 0));
        collapsingToolbar.setCollapsedTitleTextColor(getResources().getColor(R.color.transparent));

        // One asset font is loaded per view creation and shared by every label, including the
        // register button.
        typeface = Typeface.createFromAsset(getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        profileNameView.setTypeface(typeface);
        profileEmailView.setTypeface(typeface);
        myProfileView.setTypeface(typeface);
        myClubCardView.setTypeface(typeface);
        promotionsView.setTypeface(typeface);
        clubOffersView.setTypeface(typeface);
        ourBrandsView.setTypeface(typeface);
        locateUsView.setTypeface(typeface);
        contactUsView.setTypeface(typeface);
        appFeedbackView.setTypeface(typeface);
        faqView.setTypeface(typeface);
        termsView.setTypeface(typeface);
        logoutView.setTypeface(typeface);
        guestLoginLabel.setTypeface(typeface);
        registerLabel.setTypeface(typeface);
        registerButton.setTypeface(typeface);
        receiptsView.setTypeface(typeface);

        // Each menu row starts its own activity with an explicit intent; the fragment keeps no
        // state for these rows.
        myProfileLayout.setOnClickListener(view -> {
            Intent profileIntent = new Intent(context, EditProfileActivity.class);
            startActivity(profileIntent);
        });

        myClubCardLayout.setOnClickListener(view -> {
            Intent clubIntent = new Intent(context, MyClubActivity.class);
            startActivity(clubIntent);
        });

        promotionsLayout.setOnClickListener(view -> {
            Intent promotionsIntent = new Intent(context, PromotionActivity.class);
            startActivity(promotionsIntent);
        });

        clubOffersLayout.setOnClickListener(view -> {
            Intent dealsIntent = new Intent(context, DealsActivity.class);
            startActivity(dealsIntent);
        });

        ourBrandsLayout.setOnClickListener(view -> {
            Intent brandsIntent = new Intent(context, BrandsActivity.class);
            startActivity(brandsIntent);
        });

        locateUsLayout.setOnClickListener(view -> {
            Intent locateUsIntent = new Intent(context, LocateUsActivity.class);
            startActivity(locateUsIntent);
        });

        contactUsLayout.setOnClickListener(view -> {
            Intent contactUsIntent = new Intent(context, ContactUsActivity.class);
            startActivity(contactUsIntent);
        });

        appFeedbackLayout.setOnClickListener(view -> {
            Intent appFeedbackIntent = new Intent(context, AppFeedback.class);
            startActivity(appFeedbackIntent);
        });

        faqLayout.setOnClickListener(view -> {
            Intent faqIntent = new Intent(context, FaqActivity.class);
            startActivity(faqIntent);
        });

        termsLayout.setOnClickListener(view -> {
            Intent termsIntent = new Intent(context, TermsandConditionsActivity.class);
            startActivity(termsIntent);
        });

        // Logout confirms in a non-cancelable dialog, so back or an outside tap cannot dismiss it
        // and one of the two buttons must be chosen.
        logoutLayout.setOnClickListener(view -> {

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Are you sure?");
            dialogBuilder.setMessage("Do you wish to Logout?");
            dialogBuilder.setCancelable(false);

            dialogBuilder.setPositiveButton("Ok", (di, i) -> {
                // The Facebook session is dropped only when a current access token exists.
                if(AccessToken.getCurrentAccessToken() != null)
                {
                    final LoginManager facebookLogout = LoginManager.getInstance();
                    facebookLogout.logOut();
                }
                // Separately sends an asynchronous Graph DELETE on /me/permissions with the
                // then-current token, and logs out of Facebook again when its response arrives.
                String graphPath = "/me/permissions/";
                new GraphRequest(AccessToken.getCurrentAccessToken(),graphPath,null, HttpMethod.DELETE,response -> {
                    final LoginManager fLogout = LoginManager.getInstance();
                    fLogout.logOut();
                }).executeAsync();

                signOutGoogle();

                // Wipes every stored preference, so the next onResume finds no member details.
                PrefsStore.getPrefs(context).edit().clear().apply();

                // Local tables are emptied only when both storage permissions are granted. A
                // SQLException is printed, and close still runs afterwards.
                if(hasStoragePermissions(context)) {
                    try {
                        dbHelper.open();
                        dbHelper.deleteAllTodos();
                        dbHelper.deleteAllInner();
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                    dbHelper.close();
                }

                // Restarts the app from its launcher activity: CLEAR_TOP and NEW_TASK start it
                // fresh, and finishAffinity then finishes the remaining activities of this task.
                Intent launchIntent;
                Context appContext;
                appContext = mainActivity.getApplication().getBaseContext();
                launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                startActivity(launchIntent);
                if(mainActivity != null)
                    mainActivity.finishAffinity();
            });
            // Cancel only dismisses the dialog.
            dialogBuilder.setNegativeButton("Cancel", (di, i) -> {

            });

            Dialog myDialog = dialogBuilder.create();

            // Showing a dialog on a finishing activity fails with a window token error, so the
            // dialog is shown only while the host is still running.
            if (context != null && !mainActivity.isFinishing()) {
                myDialog.show();
            }
        });

        receiptsLayout.setOnClickListener(view -> {
            Intent receiptsIntent = new Intent(context, ReceiptActivity.class);
            startActivity(receiptsIntent);
        });

        // Guests reach the login screen through the register button.
        registerButton.setOnClickListener(view -> {

            Intent i = new Intent(context, LoginActivity.class);
            startActivity(i);
        });

        // Text size follows the smallest screen width: 600dp or more gives 18, 360 to 599 gives
        // 14, and below 360 gives 12. For example, 411dp yields 14, and the name line gets 2 more,
        // so 16. setTextSize(float) takes sp units.
        int smallestScreenWidthDp = getResources().getConfiguration().smallestScreenWidthDp;
        float textSize = smallestScreenWidthDp >= 600 ? 18 : smallestScreenWidthDp >= 360 ? 14 : 12;

        profileNameView.setTextSize(2+textSize);
        profileEmailView.setTextSize(textSize);
        myProfileView.setTextSize(textSize);
        myClubCardView.setTextSize(textSize);
        promotionsView.setTextSize(textSize);
        clubOffersView.setTextSize(textSize);
        ourBrandsView.setTextSize(textSize);
        locateUsView.setTextSize(textSize);
        contactUsView.setTextSize(textSize);
        appFeedbackView.setTextSize(textSize);
        faqView.setTextSize(textSize);
        termsView.setTextSize(textSize);
        logoutView.setTextSize(textSize);
        receiptsView.setTextSize(textSize);


        return v;
    }
}
