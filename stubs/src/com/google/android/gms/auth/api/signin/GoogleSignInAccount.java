// Stand-in for Play services GoogleSignInAccount: the device's Google account is the one a test sets, or the google.account.* system properties name.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {

    private static GoogleSignInAccount deviceAccount;

    private final String displayName;
    private final String email;
    private final Uri photoUrl;

    /**
     * Play services gives this class no public constructor; here tests build accounts directly.
     */
    public GoogleSignInAccount(String displayName, String email, Uri photoUrl) {
        this.displayName = displayName;
        this.email = email;
        this.photoUrl = photoUrl;
    }

    /** The account a sign-in picks; null leaves the device with none, so a sign-in is cancelled. */
    public static synchronized void setDeviceAccount(GoogleSignInAccount account) {
        deviceAccount = account;
    }

    /**
     * The account set above, else one made from the system properties google.account.email,
     * google.account.name and google.account.photo, else null.
     */
    public static synchronized GoogleSignInAccount getDeviceAccount() {
        if (deviceAccount != null) {
            return deviceAccount;
        }
        String email = System.getProperty("google.account.email");
        if (email == null) {
            return null;
        }
        String photo = System.getProperty("google.account.photo");
        return new GoogleSignInAccount(System.getProperty("google.account.name"), email,
                photo == null ? null : Uri.parse(photo));
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
