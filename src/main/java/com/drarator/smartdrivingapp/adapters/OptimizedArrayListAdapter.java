/*
 * Base for the list adapters here: it inflates the row layout given to its constructor, reuses
 * rows the list hands back, and leaves filling each row to the subclass's setDataToView. Item
 * storage and lookup come from ArrayListAdapter.
 */
package com.drarator.smartdrivingapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Optimized generic-based ArrayList adapter class
 */
public abstract class OptimizedArrayListAdapter<T> extends ArrayListAdapter<T> {

    private Context context;
    private LayoutInflater inflater;
    private int layoutId;

    public abstract void setDataToView(View holder, T data, int position);

    public OptimizedArrayListAdapter(Context context, int layoutId, ArrayList<T> data) {
        super(data);
        this.context = context;
        this.layoutId = layoutId;
    }

    public OptimizedArrayListAdapter(Context context, int layoutId, T[] items) {
        super(items);
        this.context = context;
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, so setDataToView must reset every view and handler it
        // touches. The inflater is created once, on first need.
        if (convertView == null) {
            if (inflater == null) inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(layoutId, parent, false);
        }
        setDataToView(convertView, getItem(position), position);
        return convertView;
    }

    public Context getContext() {
        return context;
    }

}
