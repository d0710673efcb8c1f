/*
 * Shows a bottom sheet that asks the user to log in, with its title, text and button set in the
 * bundled Raleway font. The button opens LoginActivity. onCreate records a screen view on the
 * application's analytics tracker.
 */
package com.velreria.marhabarewards;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.Objects;

@SuppressLint("ValidFragment")
public class LoginBottomSheetFragment extends BottomSheetDialogFragment {

    Typeface typeface;
    AnalyticsApplication application;
    Tracker analytics;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_bottom_sheet_dialog, container, false);
        TextView login = view.findViewById(R.id.tv_loginbottomsheetlogin);
        TextView content = view.findViewById(R.id.tv_loginbottomsheetcontent);
        Button btnLogin = view.findViewById(R.id.btnLogin);

        typeface = Typeface.createFromAsset(view.getResources().getAssets(), "fonts/Raleway-Regular.ttf");
        login.setTypeface(typeface);
        content.setTypeface(typeface);
        btnLogin.setTypeface(typeface);

        // getContext is read when the click happens, while the sheet is attached to its host.
        btnLogin.setOnClickListener(v -> startActivity(new Intent(getContext(), LoginActivity.class)));

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // google analytics
        application = (AnalyticsApplication) Objects.requireNonNull(getActivity()).getApplication();
        analytics = application.getGlobalTracker();
        analytics.setScreenName("Login Bottom Sheet");
        analytics.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
