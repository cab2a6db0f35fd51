/*
 * Binds a list of trips to rows inflated from list_item_trip. Each row gets the trip's start date,
 * top speed and top engine rpm, with speed and rpm rounded to whole numbers. The list is held by
 * reference, not copied, and setAllTrips only swaps that reference without notifying the list
 * view.
 */
package com.drarator.smartdrivingapp.trips;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarator.smartdrivingapp.R;

import java.util.ArrayList;

/**
 * The timeline's list of trips: one row per TripRecord with its start date and maxima.
 */
public class TripListAdapter extends BaseAdapter {

    private Context mContext;
    private ArrayList<TripRecord> mTrips;

    public TripListAdapter(Context context, ArrayList<TripRecord> trips) {
        mContext = context;
        mTrips = trips;
    }

    public void setAllTrips(ArrayList<TripRecord> trips) {
        mTrips = trips;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing rather than calling
        // size() on null.
        return mTrips == null ? 0 : mTrips.size();
    }

    @Override
    public TripRecord getItem(int position) {
        return mTrips.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when the list view offers no recycled one; passing false leaves
        // attaching the row to the list view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_trip, parent, false);
        }
        // Every field is set on each call, because a recycled row still shows the trip it last
        // held; %.0f rounds, so a top speed of 89.6 reads 90 km/h.
        TripRecord trip = getItem(position);
        ((TextView) convertView.findViewById(R.id.tvTripStartDate)).setText(trip.getStartDateString());
        ((TextView) convertView.findViewById(R.id.tvTripMaxSpeed)).setText(
                String.format("%.0f km/h", trip.getSpeedMax()));
        ((TextView) convertView.findViewById(R.id.tvTripMaxRpm)).setText(
                String.format("%.0f rpm", trip.getEngineRpmMax()));
        return convertView;
    }
}
