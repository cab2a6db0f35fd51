/*
 * Drives a three-step connection screen: step one for Bluetooth being on, step two for the adapter
 * and step three for the car. When the view is created it reads BluetoothManager's state to set
 * the steps. If Bluetooth is off it asks the system to enable it, and if no address is stored it
 * asks the host ConnectionToDevice to show its device dialog. The onConnect and onDisconnect
 * methods move the steps as the connection changes.
 */
package com.drarator.smartdrivingapp.fragments;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.activities.ConnectionToDevice;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;
import com.drarator.smartdrivingapp.utils.EnumSplashscreen;
import com.drarator.smartdrivingapp.views.StepView;

public class ConnectionFragment extends SuperFragment {
    public static final int RESULT_OK = Activity.RESULT_OK;
    private static final int REQUEST_ENABLE_BT = 101;
    private ConnectionToDevice connectionToDevice;
    StepView mStepView1, mStepView2, mStepView3;

    /**
     * Needs the views from onCreateViewFragment; before that method runs, the step fields are
     * null.
     */
    public void onConnectAdapter(){
        mStepView2.setBackground(EnumSplashscreen.PASSED);
        mStepView3.setBackground(EnumSplashscreen.ACTIVE);
    }

    /**
     * Goes back to waiting for the adapter: step two becomes active again and step three inactive.
     */
    public void onDisconnectAdapter(){
        mStepView2.setBackground(EnumSplashscreen.ACTIVE);
        mStepView3.setBackground(EnumSplashscreen.INACTIVE);
    }

    public void onConnectCar(){
        mStepView3.setBackground(EnumSplashscreen.PASSED);
    }

    @Override
    public int onInflateViewFragment() {
        return R.layout.splashscreen;
    }

    @Override
    public void onCreateFragment(Bundle instance) {

    }

    @Override
    public View onCreateViewFragment(View view) {
        mStepView1 = (StepView) view.findViewById(R.id.splashscreenBluetooth);
        mStepView2 = (StepView) view.findViewById(R.id.splashscreenConverter);
        mStepView3 = (StepView) view.findViewById(R.id.splashscreenComputer);

        // Example: Bluetooth on, an address stored and status CONNECTED_TO_CAR mark steps one and
        // two as passed, while step three keeps the state set by its layout.
        if( BluetoothManager.getInstance().isEnabled() ){
            mStepView1.setBackground(EnumSplashscreen.PASSED);
            mStepView2.setBackground( EnumSplashscreen.ACTIVE );
            if( BluetoothManager.getInstance().getAddress() != null){
                EnumServiceStatus stat = BluetoothManager.getInstance().getStatus();
                if( stat == EnumServiceStatus.CONNECTED_TO_ADAPTOR || stat == EnumServiceStatus.CONNECTED_TO_CAR ){
                    mStepView2.setBackground(EnumSplashscreen.PASSED);
                }
            }else{
                connectionToDevice.showBtDialog();
            }

        }else{
            mStepView1.setBackground(EnumSplashscreen.ACTIVE);
            // The answer comes back in onActivityResult under REQUEST_ENABLE_BT.
            startActivityForResult( new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE ), REQUEST_ENABLE_BT );
        }

        return view;
    }

    @Override
    public void onAttachFragment( Activity activity ) {
        // The cast throws ClassCastException if the host is not a ConnectionToDevice, and this
        // field must be set before onCreateViewFragment uses it.
        connectionToDevice = (ConnectionToDevice) activity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK closes the host activity, whatever the request code.
        if( resultCode != RESULT_OK ){
            getActivity().finish();
        }else{
            switch( requestCode ){
                case REQUEST_ENABLE_BT:
                    mStepView1.setBackground(EnumSplashscreen.PASSED);
                    mStepView2.setBackground( EnumSplashscreen.ACTIVE );
                    if( BluetoothManager.getInstance().getAddress() == null ){
                        connectionToDevice.showBtDialog();
                    }
                    break;
            }
        }
    }
}
