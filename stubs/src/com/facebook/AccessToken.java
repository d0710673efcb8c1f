// Stand-in for Facebook's AccessToken: a session token made by the stand-in LoginManager, carrying the signed-in profile.
package com.facebook;

import org.json.JSONObject;

public final class AccessToken {

    private static AccessToken currentAccessToken;

    private final String token;
    final JSONObject profile;

    public AccessToken(String token, JSONObject profile) {
        this.token = token;
        this.profile = profile;
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return currentAccessToken;
    }

    public static synchronized void setCurrentAccessToken(AccessToken accessToken) {
        // The token is kept in memory only, unlike the SDK, which also persists it on the device.
        currentAccessToken = accessToken;
    }

    public String getToken() {
        return token;
    }
}
