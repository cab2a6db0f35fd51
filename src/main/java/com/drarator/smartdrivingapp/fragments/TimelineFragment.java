/*
 * Timeline screen that shows a map and an action button. Pressing the button calls startConnect on
 * the host activity captured in onAttachFragment. onMapReady places one marker on whichever map it
 * is given.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.drarator.smartdrivingapp.R;

public class TimelineFragment extends SuperFragment implements OnMapReadyCallback{
    private onTimelineFragment mListener;
    SupportMapFragment mapFragment;


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The single marker is titled "Marker" and sits at latitude 0, longitude 0.
        googleMap.addMarker(new MarkerOptions().position(new LatLng(0, 0)).title("Marker"));
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.timeline;
    }

    @Override
    public void onCreateFragment(Bundle instance) {

    }

    @Override
    public View onCreateViewFragment(View view) {
        view.findViewById(R.id.timelineUserActionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null when the host activity does not implement onTimelineFragment,
                // since the failed cast below is ignored.
                mListener.startConnect();
            }
        });
        return view;
    }

    @Override
    public void onAttachFragment(Activity activity) {
        try {
            mListener = (onTimelineFragment) activity;
        } catch (Exception ignore) {
        }
    }

    public interface onTimelineFragment{
        void startConnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
