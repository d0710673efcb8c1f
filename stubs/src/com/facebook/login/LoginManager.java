// Stand-in for Facebook's LoginManager: logs in to the account a test sets, or the facebook.account system property holds, without Facebook's servers.
package com.facebook.login;

import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class LoginManager {

    private static final LoginManager INSTANCE = new LoginManager();

    private static JSONObject deviceAccount;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The Facebook profile a login signs in to, as the Graph API shows it (id, first_name,
     * last_name, email); null leaves none, so a login is cancelled.
     */
    public static synchronized void setDeviceAccount(JSONObject profile) {
        deviceAccount = profile;
    }

    public void logOut() {
        // This clears only the token; the SDK's logOut also clears the current Profile.
        AccessToken.setCurrentAccessToken(null);
    }

    /** Called by LoginButton; the outcome reaches the callback on the main thread. */
    public void logIn(FacebookCallback<LoginResult> callback) {
        JSONObject profile;
        try {
            profile = account();
        } catch (JSONException e) {
            post(() -> callback.onError(new FacebookException("Bad facebook.account: " + e.getMessage())));
            return;
        }
        if (profile == null) {
            post(callback::onCancel);
            return;
        }
        AccessToken token = new AccessToken(UUID.randomUUID().toString(), profile);
        AccessToken.setCurrentAccessToken(token);
        post(() -> callback.onSuccess(new LoginResult(token)));
    }

    private static synchronized JSONObject account() throws JSONException {
        if (deviceAccount != null) {
            return deviceAccount;
        }
        String json = System.getProperty("facebook.account");
        return json == null ? null : new JSONObject(json);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
