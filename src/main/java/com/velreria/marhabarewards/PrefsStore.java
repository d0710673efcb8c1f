/*
 * Static helpers that read and write app state in the default SharedPreferences for the given
 * Context. Every save opens an editor, writes one or more string keys and calls apply, which
 * updates memory at once and writes to disk in the background. Most getters fall back to the key's
 * own name when nothing is stored, so callers can get a literal such as "cardno" instead of null;
 * getProfileImage falls back to null. Several savers share keys, so the last call wins.
 */
package com.velreria.marhabarewards;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PrefsStore {

    static void saveToken(Context context, String token) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("token", token);
        // apply reports no failure; a read through getPrefs right after sees the new value even
        // before the disk write finishes.
        mEdit1.apply();
    }

    static void saveFlag(Context context, String flag) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        // The key is the literal string "false"; readers must use the same literal.
        mEdit1.putString("false", flag);
        mEdit1.apply();
    }

    /**
     * Several arguments go to keys that differ from the parameter name: username to "phpusername",
     * walletnumber to "cardno", firstname to "fname", lastname to "lname", secretkey to "!@#".
     */
    static void saveUserDetails(Context context, String secretkey, String password,
                                String userid, String username, String useremail, String isactive,
                                String userimageurl, String walletnumber, String firstname,
                                String totalpoints, String lastname) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("!@#", secretkey);
        mEdit1.putString("password", password);
        mEdit1.putString("userid", userid);
        mEdit1.putString("phpusername", username);
        mEdit1.putString("useremail", useremail);
        mEdit1.putString("isactive", isactive);
        mEdit1.putString("userimageurl", userimageurl);
        mEdit1.putString("cardno", walletnumber);
        mEdit1.putString("fname", firstname);
        mEdit1.putString("totalpoints", totalpoints);
        mEdit1.putString("lname", lastname);
        mEdit1.apply();
    }

    /**
     * Overwrites the same "cardno" key that saveUserDetails writes and getCardNo reads.
     */
    public static void saveCardNo(Context context, String n) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("cardno", n);
        mEdit1.apply();
    }

    /**
     * Overwrites four of the keys saveUserDetails sets, leaving the others unchanged.
     */
    static void saveUserName(Context context, String first, String email, String url, String last) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("fname", first);
        mEdit1.putString("useremail", email);
        mEdit1.putString("userimageurl", url);
        mEdit1.putString("lname", last);
        mEdit1.apply();
    }

    static void saveProfileImage(Context context, String url) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("profileimage", url);
        mEdit1.apply();
    }

    static void saveFingerprint(Context context, String key) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("usrFinger", key);
        mEdit1.apply();

    }

    static String getFingerprintKey(Context context) {
        return getPrefs(context).getString("usrFinger", "usrFinger");
    }

    static void saveCountry(Context context, String country) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("country", country);
        mEdit1.apply();
    }

    static void saveEmirate(Context context, String emirate) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("emirate", emirate);
        mEdit1.apply();
    }

    static void saveState(Context context, String state) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("state", state);
        mEdit1.apply();
    }

    static void saveShowroom(Context context, String showroom) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("showroom", showroom);
        mEdit1.apply();
    }

    /**
     * Returns country, emirate and showroom in that order; "state" is saved separately and read
     * only by getState.
     */
    static String[] getLocation(Context context) {
        String country = getPrefs(context).getString("country", "country");
        String emirate = getPrefs(context).getString("emirate", "emirate");
        String showroom = getPrefs(context).getString("showroom", "showroom");
        return new String[]{country, emirate, showroom};
    }

    /**
     * promoid goes under "fromnotification" and notFlag under "promidnot".
     */
    static void saveNotificationPromo(Context context, String promoid, String notFlag) {
        SharedPreferences.Editor mEdit1 = getPrefs(context).edit();
        mEdit1.putString("fromnotification", promoid);
        mEdit1.putString("promidnot", notFlag);
        mEdit1.apply();
    }


    static String getState(Context context) {
        return getPrefs(context).getString("state", "state");
    }

    static String getProfileImage(Context context) {
        // Unlike the other getters, a missing value gives null, so callers must check for it.
        return getPrefs(context).getString("profileimage", null);
    }

    static String getSecretKey(Context context) {
        return getPrefs(context).getString("!@#", "!@#");
    }

    static String getCardNo(Context context) {
        return getPrefs(context).getString("cardno", "cardno");
    }

    static String getUserId(Context context) {
        return getPrefs(context).getString("userid", "userid");
    }

    /**
     * Index order matches the saveUserDetails parameters: 0 secret key, 1 password, 2 user id, 3
     * username, 4 email, 5 active flag, 6 image URL, 7 card number, 8 first name, 9 total points,
     * 10 last name.
     */
    public static String[] getUserDetails(Context context) {
        String secretkey = getPrefs(context).getString("!@#", "!@#");
        String password = getPrefs(context).getString("password", "password");
        String userid = getPrefs(context).getString("userid", "userid");
        String username = getPrefs(context).getString("phpusername", "phpusername");
        String useremail = getPrefs(context).getString("useremail", "useremail");
        String isactive = getPrefs(context).getString("isactive", "isactive");
        String imageurl = getPrefs(context).getString("userimageurl", "userimageurl");
        String walletnumber = getPrefs(context).getString("cardno", "cardno");
        String firstname = getPrefs(context).getString("fname", "fname");
        String totalpoints = getPrefs(context).getString("totalpoints", "totalpoints");
        String lastname = getPrefs(context).getString("lname", "lname");

        return new String[]{secretkey, password, userid, username, useremail, isactive, imageurl, walletnumber, firstname, totalpoints, lastname};
    }

    /**
     * Returns a new array of six fixed two-digit strings on each call; nothing is read from
     * preferences.
     */
    static String[] getSupportedCodes() {
        return new String[]{"50", "52", "54", "55", "56", "58"};
    }

    /**
     * All helpers share this one default preferences file, so keys written by one method are
     * visible to every other.
     */
    static SharedPreferences getPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
