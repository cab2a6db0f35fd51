/*
 * Stores the basic account record (id, email, nickname, API key) and an activity number in the
 * "prefs_user" file, through one instance created on first use. Each method fetches the
 * preferences from the application context on every call instead of holding them in a field. Only
 * the user id is cached, and setUser refreshes that cache along with the stored values. logOut
 * passes nulls to setUser, which removes the keys, so the getters fall back to their defaults.
 */
package com.drarator.smartdrivingapp.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarator.smartdrivingapp.SmartDrivingApp;

public class UserStore {

    private static UserStore sUserStore;
    /**
     * Cached user id; filled on the first getUserID call or by setUser.
     */
    private String mUserId;

    private final String USER_PREFS = "prefs_user";
    private final String USER_EMAIL = "email";
    private final String USER_NICKNAME = "nickname";
    private final String USER_ID = "id";
    private final String USER_APIKEY = "apikey";
    private final String CURRENT_ACTIVITY = "activity";

    public static UserStore getInstance() {
        if (sUserStore == null) {
            sUserStore = new UserStore();
        }
        return sUserStore;
    }

    public String getUserEmail() {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getString(USER_EMAIL, null);
    }

    public String getUserNickname() {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getString(USER_NICKNAME, null);
    }

    public String getApiKey() {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getString(USER_APIKEY, null);
    }

    /**
     * After logOut the id key is removed, so the first read here returns "" from the default and
     * caches it; any cached value, "" included, is returned without reading preferences again.
     */
    public String getUserID() {
        if (mUserId != null) {
            return mUserId;
        }
        else {
            SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
            String id = mSharedPreferences.getString(USER_ID, "");
            mUserId = id;
            return id;
        }
    }

    /**
     * Falls back to 1 when no activity has been saved.
     */
    public int getActivity() {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
        return mSharedPreferences.getInt(CURRENT_ACTIVITY, 1);
    }

    public void setUser(String id, String email, String nickname, String apikey) {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(USER_EMAIL, email);
        editor.putString(USER_NICKNAME, nickname);
        editor.putString(USER_ID, id);
        editor.putString(USER_APIKEY, apikey);

        editor.apply();
        // Updates the cache so getUserID reflects the new id without re-reading; after logOut this
        // sets it to null, so the next call reads preferences again.
        mUserId = id;
    }

    public void setActivity(int activity) {
        SharedPreferences mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CURRENT_ACTIVITY, activity);
        editor.apply();
    }

    /**
     * Treats the user as signed in when an email value exists, since getUserEmail gives null once
     * the key is removed.
     */
    public boolean isUserSetted(){
        return getUserEmail() != null;
    }

    public void logOut() {
        // Putting null strings removes these keys, so the email becomes null and isUserSetted
        // returns false.
        setUser(null, null, null, null);
    }
}
