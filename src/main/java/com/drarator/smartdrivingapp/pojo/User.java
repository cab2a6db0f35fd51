/*
 * User read from a JSON object with the keys id, img_avatar and nickname, where missing keys give
 * empty strings, plus an invited flag that is kept only locally.
 */
package com.drarator.smartdrivingapp.pojo;

import org.json.JSONObject;

public class User {

    private String mId;
    private String mAvatar;
    private String mNickname;

    /**
     * Not read from JSON; it starts false and changes only through setInvited.
     */
    private Boolean invited = false;

    public User(JSONObject jsonObject) {

        if (jsonObject != null) {
            mId = jsonObject.optString("id");
            mAvatar = jsonObject.optString("img_avatar");
            mNickname = jsonObject.optString("nickname");
        }
    }

    public String getId() {
        return mId;
    }

    public String getAvatar() {
        return mAvatar;
    }

    public String getNickname() {
        return mNickname;
    }

    public Boolean getInvited() {
        return invited;
    }

    public void setInvited(Boolean invited) {
        this.invited = invited;
    }
}
