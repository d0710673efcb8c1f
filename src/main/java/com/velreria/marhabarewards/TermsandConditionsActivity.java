/*
 * Shows a static terms screen built from a header and nine heading/paragraph text pairs. On
 * creation it reports a screen view to the app-wide analytics tracker and inflates the layout. It
 * then binds every text view, loads the font assets and applies them, in that order. initViews
 * must follow setContentView, because findViewById searches only the inflated layout.
 * loadTypefaces must precede applyTypefaces so that the fields hold fonts rather than null. The
 * toolbar back label simply finishes the activity.
 */
package com.velreria.marhabarewards;

import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TermsandConditionsActivity extends AppCompatActivity {

    /**
     * Toolbar label used as the back control; its click listener is attached in onCreate.
     */
    TextView toolbarBack;
    TextView tandCLabel;
    TextView articleHeader;
    /**
     * Nine heading/paragraph pairs; applyTypefaces gives the headings the semi-bold face and the
     * paragraphs the regular face.
     */
    TextView heading1,paragraph1,heading2,paragraph2,heading3,paragraph3,heading4,
            paragraph4,heading5,paragraph5,heading6,paragraph6,heading7,paragraph7,
            heading8,paragraph8,heading9,paragraph9;
    /**
     * Null until loadTypefaces assigns them.
     */
    Typeface regularTypeface,semiBoldTypeface;

    /**
     * Shared tracker taken from the application object in onCreate.
     */
    Tracker tracker;
    AnalyticsApplication app;

    /**
     * Any id missing from the layout leaves its field null, and applyTypefaces would then throw on
     * it.
     */
    private void initViews(){
        toolbarBack = findViewById(R.id.tvToolbarBack);
        tandCLabel = findViewById(R.id.tvTandCLabel);
        articleHeader = findViewById(R.id.tvArticleHeader);
        heading1 = findViewById(R.id.tvHeading1);
        paragraph1 = findViewById(R.id.tvParagraph1);
        heading2 = findViewById(R.id.tvHeading2);
        paragraph2 = findViewById(R.id.tvParagraph2);
        heading3 = findViewById(R.id.tvHeading3);
        paragraph3 = findViewById(R.id.tvParagraph3);
        heading4 = findViewById(R.id.tvHeading4);
        paragraph4 = findViewById(R.id.tvParagraph4);
        heading5 = findViewById(R.id.tvHeading5);
        paragraph5 = findViewById(R.id.tvParagraph5);
        heading6 = findViewById(R.id.tvHeading6);
        paragraph6 = findViewById(R.id.tvParagraph6);
        heading7 = findViewById(R.id.tvHeading7);
        paragraph7 = findViewById(R.id.tvParagraph7);
        heading8 = findViewById(R.id.tvHeading8);
        paragraph8 = findViewById(R.id.tvParagraph8);
        heading9 = findViewById(R.id.tvHeading9);
        paragraph9 = findViewById(R.id.tvParagraph9);
    }

    /**
     * Needs initViews and loadTypefaces to have run first.
     */
    private void applyTypefaces(){
        toolbarBack.setTypeface(regularTypeface);
        tandCLabel.setTypeface(regularTypeface);
        articleHeader.setTypeface(regularTypeface);
        heading1.setTypeface(semiBoldTypeface);
        paragraph1.setTypeface(regularTypeface);
        heading2.setTypeface(semiBoldTypeface);
        paragraph2.setTypeface(regularTypeface);
        heading3.setTypeface(semiBoldTypeface);
        paragraph3.setTypeface(regularTypeface);
        heading4.setTypeface(semiBoldTypeface);
        paragraph4.setTypeface(regularTypeface);
        heading5.setTypeface(semiBoldTypeface);
        paragraph5.setTypeface(regularTypeface);
        heading6.setTypeface(semiBoldTypeface);
        paragraph6.setTypeface(regularTypeface);
        heading7.setTypeface(semiBoldTypeface);
        paragraph7.setTypeface(regularTypeface);
        heading8.setTypeface(semiBoldTypeface);
        paragraph8.setTypeface(regularTypeface);
        heading9.setTypeface(semiBoldTypeface);
        paragraph9.setTypeface(regularTypeface);
    }

    /**
     * Typeface.createFromAsset throws a RuntimeException if the named font file is not in the
     * assets folder, which would stop onCreate.
     */
    private void loadTypefaces(){
        Typeface helveticaRegular = Typeface.createFromAsset(getResources().getAssets(), "fonts/Helvetica-Regular.ttf");
        Typeface helveticaBold = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Helvetica-Bold.ttf");
        regularTypeface = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Raleway-Regular.ttf");
        semiBoldTypeface = Typeface.createFromAsset(getResources().getAssets(),  "fonts/Raleway-SemiBold.ttf");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast fails with ClassCastException unless the application object is an
        // AnalyticsApplication.
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();
        // The screen name is set on the shared tracker before sending, so this hit is attributed
        // to this page; the name stays on the tracker for later hits.
        tracker.setScreenName("T&C Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        setContentView(R.layout.activity_termsand_conditions);

        initViews();
        loadTypefaces();
        applyTypefaces();

        // Closing the activity returns to whichever screen launched it.
        toolbarBack.setOnClickListener(v->finish());

    }
}
