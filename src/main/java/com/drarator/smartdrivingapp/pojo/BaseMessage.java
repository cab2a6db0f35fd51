/*
 * Base chat message built either from a server JSON object or from a full Message, with protected
 * fields that the list-item subclasses read when drawing. Missing JSON keys become empty strings,
 * and 0 for the creation time; a null source leaves every field null. Neither constructor sets the
 * two display names, which callers fill in through setFriendName and setMyName.
 */
package com.drarator.smartdrivingapp.pojo;

import org.json.JSONObject;

public class BaseMessage {
    protected String mId;
    protected Long mCreated;
    protected String mSendUserId;
    protected String mReceiverUserId;
    protected String mMessage;
    protected String mType;
    protected String mProduct;
    protected String mImgAvatar;
    protected String mMyName;
    protected String mFriendName;

    public BaseMessage(JSONObject jsonObject) {

        if (jsonObject != null) {
            mId = jsonObject.optString("id");
            mCreated = jsonObject.optLong("created");
            mSendUserId = jsonObject.optString("send_user_id");
            mReceiverUserId = jsonObject.optString("receiver_user_id");
            mMessage = jsonObject.optString("message");
            mType = jsonObject.optString("type");
            mProduct = jsonObject.optString("product");
            mProduct = jsonObject.optString("product");
            // The avatar comes from "img_avatar" here, while the Message constructor copies the
            // sender's avatar.
            mImgAvatar = jsonObject.optString("img_avatar");


        }
    }

    public BaseMessage(Message messageFull) {

        if (messageFull != null) {
            mId = messageFull.getId();
            mCreated = messageFull.getCreated();
            mSendUserId = messageFull.getSendUserId();
            mReceiverUserId = messageFull.getReceiverUserId();
            mMessage = messageFull.getMessage();
            mType = messageFull.getType();
            mProduct = messageFull.getProduct();
            mImgAvatar = messageFull.getSenderImageAvatar();

        }
    }

    public void setFriendName(String friendName) {
        mFriendName = friendName;
    }

    public void setMyName(String myName) {
        mMyName = myName;
    }


}
