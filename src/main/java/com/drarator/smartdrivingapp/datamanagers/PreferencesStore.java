/*
 * Keeps app settings in the "settings" preferences file through one instance created on first use:
 * a set of friend ids, a Bluetooth device name and address, two protocol integers and a login
 * flag. Each setter writes a single key with apply, and each getter reads it back with its own
 * default. The friend helpers read the stored set, copy it, change the copy and write it back
 * whole. The login flag is also kept in a field after its first read, and setLogining updates
 * both, so writes to that key made outside this class are not seen once it is cached.
 */
package com.drarator.smartdrivingapp.datamanagers;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarator.smartdrivingapp.SmartDrivingApp;

import java.util.HashSet;
import java.util.Set;

public class PreferencesStore {

    private static PreferencesStore sPreferencesStore;
    private SharedPreferences mSharedPreferences;

    private final String USER_PREFS = "settings";
    private final String FRIENDS_IDS = "friends_ids";
    private final String BT_NAME = "btName";
    private final String BT_ADDR = "btAddr";
    private final String OBD_PROTOCOL = "obdProtocol";
    private final String CAR_PROTOCOL = "carProtocol";

    private final String LOGINING = "logining";

    /**
     * Cached login flag; null means it has not been read from preferences yet.
     */
    private Boolean isLogining;

    private PreferencesStore(){
        mSharedPreferences = SmartDrivingApp.getContext().getSharedPreferences(USER_PREFS, Context.MODE_PRIVATE);
    }

    public static PreferencesStore getInstance() {
        if (sPreferencesStore == null) {
            sPreferencesStore = new PreferencesStore();
        }
        return sPreferencesStore;
    }

    /**
     * A null set is ignored and leaves the stored value as it was, while an empty set is written
     * and clears the friends.
     */
    public void setFriendsIds(Set<String> friendsIds) {
        if (friendsIds != null) {
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putStringSet(FRIENDS_IDS, friendsIds);
            editor.apply();
        }
    }

    /**
     * Returns null, not an empty set, when no friend ids have ever been stored.
     */
    public Set<String> getFriendsIds() {
        return mSharedPreferences.getStringSet(FRIENDS_IDS, null);
    }

    /**
     * Also works before anything is stored by starting from an empty set; adding an id already
     * present writes back an unchanged set.
     */
    public void addFriendId(String id) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        Set<String> stored = getFriendsIds();
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> friends = stored == null ? new HashSet<String>() : new HashSet<>(stored);
        friends.add(id);
        editor.putStringSet(FRIENDS_IDS, friends).apply();
    }

    /**
     * When no set is stored nothing is written; removing an id that is not present rewrites the
     * same set.
     */
    public void deleteFriendId(String friendId) {
        Set<String> friends = getFriendsIds();
        if (friends != null) {
            friends = new HashSet<>(friends);
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            friends.remove(friendId);

            editor.putStringSet(FRIENDS_IDS, friends).apply();
        }
    }

    public String getBTName() {
        // Falls back to "NONE" when no device name has been saved.
        return mSharedPreferences.getString(BT_NAME, "NONE");
    }
    public void setBTName(String name){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(BT_NAME, name);
        editor.apply();
    }

    public String getBTAddr() {
        // Returns null when no device address has been saved.
        return mSharedPreferences.getString(BT_ADDR, null);
    }

    public void setBTAddr(String addr){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString(BT_ADDR, addr);
        editor.apply();
    }

    public int getOBDProtocol() {
        // Falls back to 6 when no value has been saved.
        return mSharedPreferences.getInt(OBD_PROTOCOL, 6);
    }

    public void setOBDProtocol(int protocol){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(OBD_PROTOCOL, protocol);
        editor.apply();
    }

    public int getCarProtocol() {
        // Falls back to 0 when no value has been saved.
        return mSharedPreferences.getInt(CAR_PROTOCOL, 0);
    }

    public void setCarProtocol(int protocol){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(CAR_PROTOCOL, protocol);
        editor.apply();
    }

    /**
     * Reads preferences only on the first call; after that the cached value is returned.
     */
    public boolean getLogining(){
        if (isLogining == null)
            isLogining = mSharedPreferences.getBoolean(LOGINING, false);

        return isLogining;
    }

    public void setLogining(boolean isChecked){
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(LOGINING, isChecked);
        editor.apply();

        // Keeps the cache in step with the value just written, so getLogining does not return the
        // stale flag.
        isLogining = isChecked;
    }
}
