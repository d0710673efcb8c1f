/*
 * Starts the app the way the launcher does and checks what appears first. The first test follows
 * SplashScreen's intent into MainActivity. The second checks the login sheet on the My Club tab,
 * first with no stored user and then after Backend.signIn stores one. Both go through Backend's
 * shared steps, so each screen is built from the intent that the previous screen actually started.
 */
package com.velreria.marhabarewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensMainActivity() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();
        // Takes the first intent SplashScreen started, which must be MainActivity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Setting up MainActivity from that intent shows that it starts with the splash screen's
        // extras.
        Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    @Test
    public void guestChoosingMyClubIsAskedToLogInAndMemberIsNot() throws Exception {
        Backend.start();
        MainActivity guest = Backend.tab(Backend.openApp(), R.id.main_tab_myclub);
        LoginBottomSheetFragment sheet = (LoginBottomSheetFragment) guest.getSupportFragmentManager().findFragmentByTag("login");
        assertTrue(sheet.getDialog().isShowing());
        // The sheet's login button must start LoginActivity from the main screen.
        sheet.requireView().findViewById(R.id.btnLogin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());

        // Stores a user in PrefsStore; the next openApp reads that user, so My Club shows without
        // the sheet.
        Backend.signIn();
        MainActivity member = Backend.tab(Backend.openApp(), R.id.main_tab_myclub);
        assertNull(member.getSupportFragmentManager().findFragmentByTag("login"));
    }
}
