/*
 * Binds each Message to an inbox row, showing its text, formatted date, avatar, the other party's
 * nickname and a read state, and forwards delete and row taps to one listener. The current user's
 * id is read from UserStore once, in the constructor, and decides for each row whether the message
 * was sent or received. A status of "0" gives the row the unread background and a label that
 * depends on direction: "not read" for a message the user sent, "new" for one they received.
 */
package com.drarator.smartdrivingapp.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.pojo.Message;
import com.drarator.smartdrivingapp.utils.DateFormater;

import java.util.ArrayList;

/**
 * Messages adapter
 */
public class MessagesListAdapter extends OptimizedArrayListAdapter<Message> {

    public interface onMessagesListAdapterListener {
        void onDeleteClick(final Message message);

        void onItemClick(final Message message);
    }

    private Context mContext;
    private onMessagesListAdapterListener mListener;
    private String mUserId;

    public MessagesListAdapter(Context context, ArrayList<Message> data) {
        super(context, R.layout.list_item_message, data);
        mContext = context;
        // Captured once; if the stored user changes later, rows keep comparing against this id
        // until a new adapter is made.
        mUserId = UserStore.getInstance().getUserID();
    }

    @Override
    public void setDataToView(View holder, final Message data, int position) {
        TextView tvMessage = (TextView) holder.findViewById(R.id.tvMessageText);
        TextView tvDate = (TextView) holder.findViewById(R.id.tvMessageDate);
        TextView tvNick = (TextView) holder.findViewById(R.id.tvMessageNick);
        TextView tvStatus = (TextView) holder.findViewById(R.id.tvMessageStatus);
        ImageView ivAvatar = (ImageView) holder.findViewById(R.id.ivMessageAvatar);
        LinearLayout layout = (LinearLayout) holder.findViewById(R.id.llMessageBg);

        ImageButton ibMessageDelete = (ImageButton) holder.findViewById(R.id.ibMessageDelete);
        ibMessageDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onDeleteClick(data);
                }
            }
        });

        tvMessage.setText(data.getMessage());
        // getCreated is multiplied by 1000 with a long literal, so the product is computed as a
        // long before being formatted with the pattern from message_date_format; for example, 1500
        // becomes 1500000.
        tvDate.setText(DateFormater.getFormatedDate(data.getCreated() * 1000l, getString(R.string.message_date_format)));
        ImageLoader.getInstance().displayImage(data.getSenderImageAvatar(), ivAvatar);

        // Defaults are set first because rows are recycled: a row that last showed an unread
        // message would otherwise keep its unread colour and label when it shows a read one.
        tvStatus.setText(R.string.message_status_read);
        layout.setBackgroundColor(getColor(R.color.inbox_listview_item));

        // The current user sent this message, so the row names the receiver.
        if (data.getSendUserId().equals(mUserId)) {
            tvNick.setText(data.getReceiverNickName());
            if (data.getStatus().equals("0")) {
                layout.setBackgroundColor(getColor(R.color.inbox_listview_item_new_unreaded));
                tvStatus.setText(R.string.message_status_notread);
            }
        } else {
            tvNick.setText(data.getSenderNickName());
            if (data.getStatus().equals("0")) {
                layout.setBackgroundColor(getColor(R.color.inbox_listview_item_new_unreaded));
                tvStatus.setText(R.string.message_status_new);
            }
        }

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(data);
                }
            }
        });
    }

    public void setListener(onMessagesListAdapterListener listener) {
        mListener = listener;
    }

    private int getColor(int color) {
        return mContext.getResources().getColor(color);
    }

    private String getString(int res) {
        return mContext.getString(res);
    }
}
