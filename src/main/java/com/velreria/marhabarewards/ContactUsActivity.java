package com.velreria.marhabarewards;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Contact screen of the More tab: calls or mails the support desk that the receipt details screen
 * names.
 */
public class ContactUsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_us);

        TextView toolbarBack = findViewById(R.id.tvToolbarBack);
        RelativeLayout contactUsLayout = findViewById(R.id.rel_ContactUs);
        RelativeLayout mailUsLayout = findViewById(R.id.rel_MailUs);

        // The toolbar's back text closes this screen.
        toolbarBack.setOnClickListener(view -> finish());

        contactUsLayout.setOnClickListener(view -> {
            // Without CALL_PHONE the tap asks for it; the next tap then places the call.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                // Request code 100. No result handler is shown here, so the call waits for the
                // user's next tap.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 100);
            } else {
                // ACTION_CALL dials at once without the dialer's confirmation, which is why
                // CALL_PHONE is checked first.
                startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:+15555550100")));
            }
        });

        mailUsLayout.setOnClickListener(view -> {
            // SENDTO with a mailto: URI matches mail apps only, not every app that shares text.
            Intent mIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@shop.example"));
            // Starts only if some app handles mailto, as on the receipt details screen.
            if (mIntent.resolveActivity(getPackageManager()) != null) {
                startActivity(mIntent);
            }
        });
    }
}
