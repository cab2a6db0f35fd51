package com.drarator.smartdrivingapp.adapters;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Generic list adapter over an ArrayList. The list given is kept as is (not copied), so callers
 * change it in place and call notifyDataSetChanged.
 */
public abstract class ArrayListAdapter<T> extends BaseAdapter {

    private ArrayList<T> mData;

    public ArrayListAdapter(ArrayList<T> data) {
        mData = data;
    }

    public ArrayListAdapter(T[] items) {
        mData = new ArrayList<>(Arrays.asList(items));
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
