/*
 * Shows one finished trip. The start date, maximum speed and maximum rpm come from the launching
 * intent's extras; the maxima are printed rounded to whole numbers, e.g. 87.6 gives "88 km/h".
 * Once the map is ready, the trip's location rows are read from TripLog by the "tripID" extra and
 * drawn as a red line. The camera then moves to where the trip began.
 */
package com.drarator.smartdrivingapp.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;

import java.util.List;

/**
 * One trip from the timeline: its start date and maxima (the extras the timeline puts) and its
 * recorded route (TripLog's location rows) on the map.
 */
public class OneTripActivity extends BaseActivity implements OnMapReadyCallback {

    private int mTripId;
    MapFragment mapFragment;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_one_trip;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // A missing extra gives id 0, which is then used for the TripLog lookup.
        mTripId = intent.getIntExtra("tripID", 0);
        TripRecord trip = new TripRecord();
        // TripRecord is used here only to format the start date.
        trip.setStartDate(intent.getLongExtra("startDate", 0));

        ((TextView) findViewById(R.id.oneTripStartDate)).setText(trip.getStartDateString());
        ((TextView) findViewById(R.id.oneTripMaxSpeed)).setText(
                String.format("%.0f km/h", intent.getFloatExtra("maxSpeed", 0)));
        ((TextView) findViewById(R.id.oneTripMaxRpm)).setText(
                String.format("%.0f rpm", intent.getFloatExtra("maxRpm", 0)));

        // MapFragment is a platform fragment, so it is found through getFragmentManager rather
        // than the support manager.
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.oneTripMap);
        // onMapReady is called later on the main thread, when the map can be drawn on.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap gm) {
        List<LocationRecord> points = TripLog.getInstance().readAllLocationRecords(mTripId);
        // With no recorded points nothing is drawn and the camera keeps its default view.
        if (points.isEmpty()) {
            return;
        }
        // Points are joined in the order TripLog returns them.
        PolylineOptions route = new PolylineOptions().color(Color.RED);
        for (LocationRecord point : points) {
            route.add(new LatLng(point.getLat(), point.getLon()));
        }
        gm.addPolyline(route);
        // Only the camera's centre moves to the first point; the zoom level is kept.
        gm.animateCamera(CameraUpdateFactory.newLatLng(
                new LatLng(points.get(0).getLat(), points.get(0).getLon())));
    }
}
