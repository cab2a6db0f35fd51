/*
 * Settings screen with three controls: a spinner that picks the car protocol, a button that
 * forgets the paired Bluetooth device and stops the car service, and a checkbox for the logging
 * preference. Each choice is written to PreferencesStore at once. A protocol change is also pushed
 * to the ElmManager held by CarServiceHandler when there is one.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.adapters.CarsSpinnerAdapter;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.ElmManager;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;

public class SettingsFragment extends SuperFragment {

    String[] cars;
    Spinner spinnerCars;
    Button clearButton;
    CheckBox checkBoxLogining;


    @Override
    public int onInflateViewFragment() {
        return R.layout.fragment_settings;
    }

    @Override
    public void onCreateFragment(Bundle savedInstanceState) {
        // Loaded here, before the view is built, because onCreateViewFragment hands this array to
        // the spinner adapter.
        cars = SmartDrivingApp.getContext().getResources().getStringArray(R.array.cars);
    }

    @Override
    public View onCreateViewFragment(View view) {

        CarsSpinnerAdapter adapterCars = new CarsSpinnerAdapter(this, cars);
        spinnerCars = (Spinner)view.findViewById(R.id.spinner);
        spinnerCars.setAdapter(adapterCars);

        int carProtocol = PreferencesStore.getInstance().getCarProtocol();
        // The stored protocol doubles as the spinner position, so the order of R.array.cars must
        // match the protocol numbers. Passing false skips the selection animation.
        spinnerCars.setSelection(carProtocol, false);

        spinnerCars.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                setProtocol(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        clearButton = (Button)view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tears down in this order: cancel, unpair, drop the address and device, stop
                // CarService, then reset the status to NONE so the manager ends in the cleared
                // state.
                BluetoothManager.getInstance().mainCancel();
                BluetoothManager.getInstance().unpairDevice();
                BluetoothManager.getInstance().setAddress(null);
                BluetoothManager.getInstance().setBTDevice(null);
                getActivity().stopService(new Intent(getActivity(), CarService.class));
                BluetoothManager.getInstance().setStatus(EnumServiceStatus.NONE);
            }
        });

        checkBoxLogining = (CheckBox)view.findViewById(R.id.checkBoxLogining);
        // The saved state is applied before the listener is attached, so restoring it does not
        // write back to preferences.
        checkBoxLogining.setChecked(PreferencesStore.getInstance().getLogining());
        checkBoxLogining.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PreferencesStore.getInstance().setLogining(isChecked);
            }
        });

        return view;
    }

    /**
     * The preference is saved first, so the choice is kept even when CarServiceHandler holds no
     * ElmManager. A live ElmManager gets the same index at once.
     */
    private void setProtocol(int protocol){
        PreferencesStore.getInstance().setCarProtocol(protocol);
        ElmManager elm = CarServiceHandler.getInstance().getElmManager();
        if(elm != null) {
            elm.setCarProtocol(protocol);
        }
    }


    @Override
    public void onAttachFragment(Activity activity) {

    }
}
