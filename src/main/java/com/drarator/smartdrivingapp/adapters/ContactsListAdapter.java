/*
 * Binds each Contact to a row of the contact list layout and forwards the row's three tap targets
 * (delete, message and the row body) to one listener. OptimizedArrayListAdapter inflates or
 * recycles the row and calls setDataToView for each visible position. This class then fills the
 * id, nickname and avatar and rebinds the click handlers. The listener is read when a tap happens,
 * not when the row is bound, so setListener may be called before or after the list is shown.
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
import com.drarator.smartdrivingapp.pojo.Contact;

import java.util.ArrayList;

/**
 * Contacts list adapter
 */
public class ContactsListAdapter extends OptimizedArrayListAdapter<Contact> {

    /**
     * Interface
     */
    public interface onContactsListAdapterListener {
        void onDeleteClick(final Contact user, final int position);

        void onMessageClick(final Contact user, final int position);

        void onItemClick(final Contact user, final int position);
    }

    private Context mContext;
    private onContactsListAdapterListener mListener;

    public ContactsListAdapter(Context context, ArrayList<Contact> data) {
        super(context, R.layout.list_item_contact, data);
        mContext = context;
    }

    @Override
    public void setDataToView(View holder, final Contact data, final int position) {
        TextView tvId = (TextView) holder.findViewById(R.id.tvContactId);
        TextView tvNick = (TextView) holder.findViewById(R.id.tvContactNickname);
        ImageView ivAvatar = (ImageView) holder.findViewById(R.id.ivContactAvatar);

        tvId.setText("ID " + data.getFriendId());
        tvNick.setText(data.getFriendNickname());
        // The avatar load is handed to the shared ImageLoader instance, which fills ivAvatar when
        // the image is ready rather than within this call.
        ImageLoader.getInstance().displayImage(data.getFriendAvatar(), ivAvatar);

        ImageButton ibContactDelete = (ImageButton) holder.findViewById(R.id.ibContactDelete);
        ibContactDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while no listener is set is ignored.
                if (mListener != null) {
                    mListener.onDeleteClick(data, position);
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

        LinearLayout llContact = (LinearLayout) holder.findViewById(R.id.llContact);
        llContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onItemClick(data, position);
                }
            }
        });
    }

    public void setListener(onContactsListAdapterListener listener) {
        mListener = listener;
    }
}
