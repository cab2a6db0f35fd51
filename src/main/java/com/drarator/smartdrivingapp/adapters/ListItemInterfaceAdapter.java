package com.drarator.smartdrivingapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.drarator.smartdrivingapp.interfaces.ListItemInterface;

import java.util.ArrayList;

/**
 * Adapter over rows that know their own layout: each row inflates its getLayoutId() and fills it
 * with setDataToView. A view is reused only when it was inflated from the same layout.
 */
public class ListItemInterfaceAdapter extends ArrayListAdapter<ListItemInterface> {

    private LayoutInflater mInflater;

    public ListItemInterfaceAdapter(Context context, ArrayList<ListItemInterface> data) {
        super(data);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemInterface item = getItem(position);
        int layoutId = item.getLayoutId();
        if (convertView == null || !Integer.valueOf(layoutId).equals(convertView.getTag())) {
            convertView = mInflater.inflate(layoutId, parent, false);
            convertView.setTag(layoutId);
        }
        item.setDataToView(convertView, position);
        return convertView;
    }
}
