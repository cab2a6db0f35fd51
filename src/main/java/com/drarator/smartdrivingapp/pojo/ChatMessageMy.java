/*
 * Chat list item for the current user's own message: it uses the "me" row layout and shows the
 * name passed to setMyName instead of the friend's name. The view IDs and the avatar loading are
 * the same as in ChatMessage.
 */
package com.drarator.smartdrivingapp.pojo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;

import org.json.JSONObject;

public class ChatMessageMy extends ChatMessage {
    public ChatMessageMy(JSONObject jsonObject) {
        super(jsonObject);
    }

    public ChatMessageMy(Message messageFull) {
        super(messageFull);
    }

    @Override
    public int getLayoutId() {
        return  R.layout.list_item_chat_me;
    }

    @Override
    public void setDataToView(View view, int position) {
        TextView tvUser = (TextView) view.findViewById(R.id.tvChatUserName);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvChatMessage);
        ImageView imageView = (ImageView)view.findViewById(R.id.ivChatAvatar);

        tvMessage.setText(mMessage);
        // Null until setMyName has been called.
        tvUser.setText(mMyName);

        ImageLoader.getInstance().displayImage(mImgAvatar,imageView);
    }

    @Override
    public String getTagName() {
        return "msg_my";
    }


}
