package com.velreria.marhabarewards;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the My Club screen (MyClubFragment) on its own, for More's "My Club Card" row.
 */
public class MyClubActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_club);
        // After recreation the restored fragment stays; replacing it would swap in a fresh
        // instance and lose its state.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.myclub_container, new MyClubFragment()).commit();
        }
    }
}
