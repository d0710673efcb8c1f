/*
 * Hosts the app's tabs. Each tab selection builds a fresh fragment with tabFor and swaps it into
 * the single container. Choosing My Club can also raise the login sheet over it. The two top
 * entries each start their own activity. On first creation, selecting Home runs the same listener,
 * so the first tab loads through the normal path.
 */
package com.velreria.marhabarewards;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hosts the five tab fragments in one container, with the tab bar below them and the entries to
 * the notifications and the shopping lists above.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_notifications).setOnClickListener(v -> startActivity(new Intent(this, NotificationsActivity.class)));
        findViewById(R.id.main_todo).setOnClickListener(v -> startActivity(new Intent(this, ToDoListActivity.class)));
        BottomNavigationView tabs = findViewById(R.id.main_tabs);
        tabs.setOnItemSelectedListener(item -> {
            // A new fragment is made on every selection, so tab fragments are never reused and
            // each starts with no state.
            getSupportFragmentManager().beginTransaction().replace(R.id.main_container, tabFor(item.getItemId())).commit();
            // The sheet is tagged "login"; AppStartTest finds it by that tag and expects it only
            // when the stored first user detail equals this value.
            if (item.getItemId() == R.id.main_tab_myclub && PrefsStore.getUserDetails(this)[0].equals("!@#")) {
                new LoginBottomSheetFragment().show(getSupportFragmentManager(), "login");
            }
            return true;
        });
        // After recreation, the fragment manager restores the container itself, so Home is not
        // forced again.
        if (savedInstanceState == null) {
            tabs.setSelectedItemId(R.id.main_tab_home);
        }
    }

    /**
     * Any id other than the first four falls through to MoreFragment.
     */
    private Fragment tabFor(int id) {
        if (id == R.id.main_tab_home) {
            return new HomeFragment();
        }
        if (id == R.id.main_tab_promotions) {
            return new PromotionsFragment();
        }
        if (id == R.id.main_tab_myclub) {
            return new MyClubFragment();
        }
        if (id == R.id.main_tab_locate) {
            return new LocateUsFragment();
        }
        return new MoreFragment();
    }
}
