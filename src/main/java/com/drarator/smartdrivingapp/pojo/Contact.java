/*
 * Serializable friend entry read from a JSON object with the keys friend_id, friend_avatar and
 * friend_nickname. Missing keys give empty strings, and a null object leaves all three fields
 * null.
 */
package com.drarator.smartdrivingapp.pojo;

import java.io.Serializable;

import org.json.JSONObject;

public class Contact implements Serializable {

    private String mFriendId;
    private String mFriendAvatar;
    private String mFriendNickname;

    public Contact(JSONObject jsonObject) {

        if (jsonObject != null) {
            mFriendId = jsonObject.optString("friend_id");
            mFriendAvatar = jsonObject.optString("friend_avatar");
            mFriendNickname = jsonObject.optString("friend_nickname");
        }
    }

    public String getFriendId() {
        return mFriendId;
    }

    public String getFriendAvatar() {
        return mFriendAvatar;
    }

    public String getFriendNickname() {
        return mFriendNickname;
    }
}
