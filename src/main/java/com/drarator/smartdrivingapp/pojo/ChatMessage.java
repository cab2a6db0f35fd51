/*
 * List item for a chat message from another user: it uses the plain chat row, shows the text and
 * the friend's name, and loads the avatar by URL through the shared ImageLoader.
 */
package com.drarator.smartdrivingapp.pojo;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.interfaces.ListItemInterface;

import org.json.JSONObject;

public class ChatMessage extends BaseMessage implements ListItemInterface{

    public ChatMessage(JSONObject jsonObject) {
        super(jsonObject);
    }

    public ChatMessage(Message messageFull) {
        super(messageFull);
    }

    @Override
    public int getLayoutId() {
        return  R.layout.list_item_chat;
    }

    @Override
    public void setDataToView(View view, int position) {
        TextView tvUser = (TextView) view.findViewById(R.id.tvChatUserName);
        TextView tvMessage = (TextView) view.findViewById(R.id.tvChatMessage);
        ImageView imageView = (ImageView)view.findViewById(R.id.ivChatAvatar);

        tvMessage.setText(mMessage);
        // Null until setFriendName has been called on this message.
        tvUser.setText(mFriendName);

        ImageLoader.getInstance().displayImage(mImgAvatar,imageView);
    }

    @Override
    public String getTagName() {
        // The same tag that Message uses for messages from other users.
        return "msg";
    }
}
