/*
 * Full-screen camera scanner that returns the decoded barcode text to the screen that started it.
 * onCreate logs a screen view and creates the scanner view. onResume registers this activity as
 * the result handler and starts the camera, and onPause stops the camera.
 */
package com.velreria.marhabarewards;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.Result;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class BarcodeActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    AnalyticsApplication app;
    Tracker tracker;

    private ZXingScannerView scannerView;

    @Override
    public void handleResult(Result result) {

        // A result is returned only when the caller passed a "barcode" extra. Otherwise the scan
        // is ignored and the screen stays open.
        if (getIntent().hasExtra("barcode")) {
            Intent returnIntent = new Intent();

            // The caller reads the text from the "barcodeValue" extra.
            returnIntent.putExtra("barcodeValue", result.getText());
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        app = (AnalyticsApplication) getApplication();
        tracker = app.getGlobalTracker();

        tracker.setScreenName("Barcode Page");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is set before the camera starts so that decoded results reach handleResult.
        scannerView.setResultHandler(this);
        scannerView.startCamera();
    }
}
