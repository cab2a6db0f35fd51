/*
 * Binds each search result User to a row showing id, nickname and avatar, and forwards add,
 * message and row taps to one listener with the user and its bind-time position. The add button is
 * hidden for a user already invited. The listener is checked when a tap happens, so it can be set
 * at any time.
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
import com.drarator.smartdrivingapp.pojo.User;

import java.util.ArrayList;

/**
 * Search adapter
 */
public class SearchUserAdapter extends OptimizedArrayListAdapter<User> {

    /**
     * Interface
     */
    public interface onSearchUserAdapterListener {
        void onAddClick(final User user, final int position);

        void onMessageClick(final User user, final int position);

        void onItemClick(final User user, final int position);
    }

    private onSearchUserAdapterListener mListener;

    public SearchUserAdapter(Context context, ArrayList<User> data) {
        super(context, R.layout.list_item_search, data);
    }

    @Override
    public void setDataToView(View holder, final User data, final int position) {
        TextView tvId = (TextView) holder.findViewById(R.id.tvContactId);
        TextView tvNick = (TextView) holder.findViewById(R.id.tvContactNickname);
        ImageView ivAvatar = (ImageView) holder.findViewById(R.id.ivContactAvatar);

        tvId.setText("ID " + data.getId());
        tvNick.setText(data.getNickname());
        ImageLoader.getInstance().displayImage(data.getAvatar(), ivAvatar);

        ImageButton ibAddUser = (ImageButton) holder.findViewById(R.id.ibContactAdd);
        // Visibility is set in both cases because a recycled row may carry the other state.
        // INVISIBLE keeps the button's space, so the row layout does not shift. getInvited returns
        // a Boolean that is unboxed here.
        ibAddUser.setVisibility(data.getInvited().booleanValue() ? View.INVISIBLE : View.VISIBLE);
        ibAddUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onAddClick(data, position);
                }
            }
        });

        ImageButton ibContactMessage = (ImageButton) holder.findViewById(R.id.ibContactMessage);
        ibContactMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onMessageClick(data, position);
                }
            }
        });

        LinearLayout layout = (LinearLayout) holder.findViewById(R.id.llContact);

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(data, position);
                }
            }
        });
    }

    public void setListener(onSearchUserAdapterListener listener) {
        mListener = listener;
    }
}
