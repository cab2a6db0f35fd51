package com.drarator.smartdrivingapp.adapters;

import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;

/**
 * SettingsFragment's spinner of car protocols: one row per entry of R.array.cars, so the row's
 * position is the protocol number.
 */
public class CarsSpinnerAdapter extends ArrayAdapter<String> {

    public CarsSpinnerAdapter(Fragment fragment, String[] cars) {
        super(fragment.getActivity(), android.R.layout.simple_spinner_item, cars);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}
