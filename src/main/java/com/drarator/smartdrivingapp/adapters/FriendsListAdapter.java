/*
 * Fills rows of list_item_friend with friends from a social network through the setDataToView hook
 * of OptimizedArrayListAdapter.
 */
package com.drarator.smartdrivingapp.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.gorbin.asne.core.persons.SocialPerson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.drarator.smartdrivingapp.R;

import java.util.ArrayList;

/**
 * Friends from a social network: each row shows the friend's name and picture.
 */
public class FriendsListAdapter extends OptimizedArrayListAdapter<SocialPerson> {

    private int mNetworkId;

    public FriendsListAdapter(Context context, ArrayList<SocialPerson> data, int networkId) {
        super(context, R.layout.list_item_friend, data);
        mNetworkId = networkId;
    }

    @Override
    public void setDataToView(View holder, SocialPerson data, int position) {
        // The views are looked up each time a row is bound.
        TextView tvName = (TextView) holder.findViewById(R.id.tvFriendName);
        ImageView ivAvatar = (ImageView) holder.findViewById(R.id.ivFriendAvatar);

        tvName.setText(data.name);
        // The avatar loads asynchronously and appears in the ImageView once it has arrived.
        ImageLoader.getInstance().displayImage(data.avatarURL, ivAvatar);
    }
}
