package com.velreria.marhabarewards;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The launcher. It opens MainActivity; a tapped push notification starts it with
 * "notification" = "yes".
 */
public class SplashScreen extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MainActivity is started first, so the notifications screen opens on top of it and back
        // leads to the main screen.
        startActivity(new Intent(this, MainActivity.class));
        // A tapped push notification opens the notifications over the main screen.
        if ("yes".equals(getIntent().getStringExtra("notification"))) {
            startActivity(new Intent(this, NotificationsActivity.class));
        }
        // Finished, so back never returns to the splash.
        finish();
    }
}
