// Stand-in for ASNE's Facebook network (com.github.gorbin.asne, not served; a sign-in service
// that needs Facebook): network id 4. It answers from the JSON file named by the system property
// "smartdriving.facebook.file": {"person": {id, name, avatarURL, email, firstName, lastName,
// gender, birthday}, "friends": [{id, name, avatarURL}, ...]}. A login succeeds when the file
// holds a person, else it ends in onError; the session is kept in the app's preferences until
// logout. Every callback is delivered on the main looper.
package com.github.gorbin.asne.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import com.github.gorbin.asne.core.SocialNetwork;
import com.github.gorbin.asne.core.listener.OnRequestDetailedSocialPersonCompleteListener;
import com.github.gorbin.asne.core.listener.OnRequestGetFriendsCompleteListener;
import com.github.gorbin.asne.core.listener.base.SocialNetworkListener;
import com.github.gorbin.asne.core.persons.SocialPerson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ASNE's network, which signs in through the Facebook SDK, nothing here reaches Facebook:
 * the connected state is only a flag in private preferences, set by a successful requestLogin and
 * cleared by logout, and the profile and friend requests end in the error callback until that flag
 * is set.
 */
public class FacebookSocialNetwork extends SocialNetwork {

    public static final int ID = 4;

    public static final String REQUEST_LOGIN = "SocialNetwork.REQUEST_LOGIN";
    public static final String REQUEST_GET_DETAIL_PERSON = "SocialNetwork.REQUEST_GET_DETAIL_PERSON";
    public static final String REQUEST_GET_FRIENDS = "SocialNetwork.REQUEST_GET_FRIENDS";

    private static final String FILE_PROPERTY = "smartdriving.facebook.file";
    private static final String PREFS = "asne_facebook";
    private static final String PREF_CONNECTED = "connected";

    private final SharedPreferences mPreferences;
    private final List<String> mPermissions;

    public FacebookSocialNetwork(Fragment fragment, List<String> permissions) {
        mPreferences = fragment.getActivity().getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The permissions are kept but never used here, whereas ASNE's network asks Facebook for
        // them at sign-in.
        mPermissions = permissions;
    }

    @Override
    public int getID() {
        return ID;
    }

    @Override
    public boolean isConnected() {
        return mPreferences.getBoolean(PREF_CONNECTED, false);
    }

    @Override
    public void requestLogin() {
        try {
            readAccount().getJSONObject("person");
        } catch (IOException | JSONException e) {
            deliverError(mOnLoginCompleteListener, REQUEST_LOGIN, "Login failed: " + e.getMessage());
            return;
        }
        mPreferences.edit().putBoolean(PREF_CONNECTED, true).apply();
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnLoginCompleteListener != null) {
                    mOnLoginCompleteListener.onLoginSuccess(ID);
                }
            }
        });
    }

    @Override
    public void logout() {
        mPreferences.edit().putBoolean(PREF_CONNECTED, false).apply();
    }

    public void requestDetailedCurrentPerson(final OnRequestDetailedSocialPersonCompleteListener listener) {
        final FacebookPerson person = new FacebookPerson();
        try {
            JSONObject json = readConnectedAccount().getJSONObject("person");
            fill(person, json);
            person.email = json.optString("email", null);
            person.firstName = json.optString("firstName", null);
            person.lastName = json.optString("lastName", null);
            person.gender = json.optString("gender", null);
            person.birthday = json.optString("birthday", null);
        } catch (IOException | JSONException e) {
            deliverError(listener, REQUEST_GET_DETAIL_PERSON, e.getMessage());
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRequestDetailedSocialPersonSuccess(ID, person);
            }
        });
    }

    public void requestGetFriends(final OnRequestGetFriendsCompleteListener listener) {
        final ArrayList<SocialPerson> friends = new ArrayList<>();
        try {
            JSONArray json = readConnectedAccount().optJSONArray("friends");
            for (int i = 0; json != null && i < json.length(); i++) {
                SocialPerson friend = new SocialPerson();
                fill(friend, json.getJSONObject(i));
                friends.add(friend);
            }
        } catch (IOException | JSONException e) {
            deliverError(listener, REQUEST_GET_FRIENDS, e.getMessage());
            return;
        }
        final String[] ids = new String[friends.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = friends.get(i).id;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.OnGetFriendsIdComplete(ID, ids);
                listener.OnGetFriendsComplete(ID, friends);
            }
        });
    }

    private static void fill(SocialPerson person, JSONObject json) {
        person.id = json.optString("id", null);
        person.name = json.optString("name", null);
        person.avatarURL = json.optString("avatarURL", null);
    }

    private JSONObject readConnectedAccount() throws IOException, JSONException {
        if (!isConnected()) {
            throw new IOException("Not logged in to Facebook");
        }
        return readAccount();
    }

    private static JSONObject readAccount() throws IOException, JSONException {
        String path = System.getProperty(FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            throw new IOException("No Facebook account (" + FILE_PROPERTY + " is not set)");
        }
        byte[] bytes = Files.readAllBytes(new File(path).toPath());
        return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private void deliverError(final SocialNetworkListener listener, final String requestID, final String message) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onError(ID, requestID, message, null);
                }
            }
        });
    }
}
