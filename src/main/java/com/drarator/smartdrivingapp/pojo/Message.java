/*
 * Chat message received from the server, parsed from JSON with the sender's and receiver's IDs,
 * nicknames and avatars, plus status, online, type and product fields. As a list item it picks the
 * row layout, the shown name and its tag by comparing the sender ID, ignoring case, with the
 * current user's ID from UserStore. A BaseMessage can also be built by copying from it.
 */
package com.drarator.smartdrivingapp.pojo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.interfaces.ListItemInterface;

import java.io.Serializable;

import org.json.JSONObject;

public class Message implements ListItemInterface ,Serializable{

    private String mId;
    private Long mCreated;
    private String mSendUserId;
    private String mSenderNickName;
    private String mReceiverUserId;
    private String mReceiverNickName;
    private String mMessage;
    private String mStatus;
    private String mSenderImageAvatar;
    private String mReceiverImageAvatar;
    private String mOnline;
    private String mType;
    private String mProduct;

    /**
     * Missing keys become empty strings, and 0 for created. A null object leaves every field null,
     * and the three list-item methods then throw NullPointerException on mSendUserId.
     */
    public Message(JSONObject jsonObject) {

        if (jsonObject != null) {
            mId = jsonObject.optString("id");
            mCreated = jsonObject.optLong("created");
            mSendUserId = jsonObject.optString("send_user_id");
            mSenderNickName = jsonObject.optString("sender_nickname");
            mReceiverUserId = jsonObject.optString("receiver_user_id");
            mReceiverNickName = jsonObject.optString("receiver_nickname");
            mMessage = jsonObject.optString("message");
            mStatus = jsonObject.optString("status");
            mSenderImageAvatar = jsonObject.optString("sender_img_avatar");
            mReceiverImageAvatar = jsonObject.optString("receiver_img_avatar");
            mOnline = jsonObject.optString("online");
            mType = jsonObject.optString("type");
            mProduct = jsonObject.optString("product");

        }
    }

    public String getId() {
        return mId;
    }

    public Long getCreated() {
        return mCreated;
    }

    public String getSendUserId() {
        return mSendUserId;
    }

    public String getSenderNickName() {
        return mSenderNickName;
    }

    public String getReceiverUserId() {
        return mReceiverUserId;
    }

    public String getReceiverNickName() {
        return mReceiverNickName;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getStatus() {
        return mStatus;
    }

    public String getSenderImageAvatar() {
        return mSenderImageAvatar;
    }

    public String getReceiverImageAvatar() {
        return mReceiverImageAvatar;
    }

    public String getOnline() {
        return mOnline;
    }

    public String getType() {
        return mType;
    }

    public String getProduct() {
        return mProduct;
    }

    @Override
    public int getLayoutId() {
        // Own messages use the "me" row and all others the plain row; setDataToView and getTagName
        // repeat this same ID test, so all three agree on which messages are the user's own.
        return mSendUserId.equalsIgnoreCase(UserStore.getInstance().getUserID())?
                R.layout.list_item_chat_me
                :
                R.layout.list_item_chat;
    }

    @Override
    public void setDataToView(View view, int position) {
        TextView tvUser = (TextView) view.findViewById(R.id.tvChatUserName);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvChatMessage);
        ImageView imageView = (ImageView)view.findViewById(R.id.ivChatAvatar);

        tvMessage.setText(mMessage);
        // Own messages are labelled "Me"; other messages show the sender's nickname.
        tvUser.setText(mSendUserId.equalsIgnoreCase(UserStore.getInstance().getUserID())? "Me" : mSenderNickName);

        // The sender's avatar is shown in both cases, loaded by URL through the shared
        // ImageLoader.
        ImageLoader.getInstance().displayImage(mSenderImageAvatar,imageView);
    }

    @Override
    public String getTagName() {
        // Gives "my_msg" for the current user's messages and "msg" otherwise.
        return mSendUserId.equalsIgnoreCase(UserStore.getInstance().getUserID())?
                "my_msg"
                :
                "msg";
    }
}
