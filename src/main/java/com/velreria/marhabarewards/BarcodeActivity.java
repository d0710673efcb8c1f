package com.velreria.marhabarewards;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import c.c.c.q;

import com.google.android.gms.analytics.g_2;
import com.google.android.gms.analytics.Tracker;

public class BarcodeActivity extends AppCompatActivity implements g.a.a.b.a_2.b_2 {

    AnalyticsApplication app;
    Tracker tracker;

    private g.a.a.b.a_2 scannerView;

    /**
     * Scan callback. A result is returned only when the caller put a "barcode" extra in the
     * intent; otherwise the scan is ignored and the screen stays open.
     */
    @Override
    public void a(q result) {

        if (getIntent().hasExtra("barcode")) {
            Intent returnIntent = new Intent();

            returnIntent.putExtra("barcodeValue", result.e());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();

        tracker.g("Barcode Page");
        tracker.a(new g_2().a());

        scannerView = new g.a.a.b.a_2(this);
        setContentView(scannerView);
    }

    /**
     * Scanning stops here and starts again in onResume, together with re-registering the handler,
     * so the scanner only runs while the screen is in front.
     */
    @Override
    public void onPause() {
        super.onPause();
        scannerView.b();
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.setResultHandler(this);
        scannerView.a();
    }
}
