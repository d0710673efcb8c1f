// Stand-in for Play services Auth: Google sign-in without Google's servers; it returns the account GoogleSignInAccount.getDeviceAccount() gives.
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class Auth {

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    private static final class SignInApi implements GoogleSignInApi {

        /** The status a sign-in ends with when the user backs out or no account is there. */
        private static final int SIGN_IN_CANCELLED = 12501;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        /** No result data means the sign-in screen was left without choosing. */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            // Any non-null data signs in the device account; the real API reads the account from
            // the intent.
            GoogleSignInAccount account = data == null ? null : GoogleSignInAccount.getDeviceAccount();
            if (account == null) {
                return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED));
            }
            return new GoogleSignInResult(account, new Status(CommonStatusCodes.SUCCESS));
        }

        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<>(new Status(CommonStatusCodes.SUCCESS));
        }
    }
}
