/*
 * Adds ConnectionFragment, then listens for CarService's main action and turns each COMMAND_OUT
 * code into a step on that fragment. Picking a device in the Bluetooth dialog starts CarService,
 * whose broadcasts then reach the receiver. Closing the dialog unfinished ends the screen. The
 * receiver is registered in onCreateActivity and removed only in onDestroy, so broadcasts are
 * handled even while the screen is paused.
 */
package com.drarator.smartdrivingapp.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.dialogs.BluetoothDialog;
import com.drarator.smartdrivingapp.fragments.ConnectionFragment;
import com.drarator.smartdrivingapp.services.CarService;

/**
 * Connection screen: ConnectionFragment's three steps (Bluetooth, adapter, car) follow CarService's
 * broadcasts; once the car is connected the screen finishes with RESULT_OK.
 */
public class ConnectionToDevice extends BaseActivity implements BluetoothDialog.OnCompleteListener {

    private ConnectionFragment mConnectionFragment;
    private BroadcastReceiver mMainReceiver;

    @Override
    protected int getContentViewId() {
        return R.layout.activity_connection_to_device;
    }

    @Override
    protected void onCreateActivity(Bundle savedInstanceState) {
        mConnectionFragment = new ConnectionFragment();
        addFragment(R.id.connectionContainer, mConnectionFragment);

        mMainReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0, and a code that matches no case is ignored.
                switch (intent.getIntExtra(CarService.COMMAND_OUT, 0)) {
                    case CarService.ON_CONNECT_ADAPTER:
                        mConnectionFragment.onConnectAdapter();
                        break;
                    case CarService.ON_CONNECT_ADAPTER_FAILED:
                        mConnectionFragment.onDisconnectAdapter();
                        break;
                    case CarService.ON_CONNECT_CAR:
                        mConnectionFragment.onConnectCar();
                        // The result is set before finish() so the caller that started this screen
                        // receives RESULT_OK.
                        ConnectionToDevice.this.setResult(RESULT_OK);
                        finish();
                        break;
                }
            }
        };
        registerReceiver(mMainReceiver, new IntentFilter(CarService.MAIN_ACTION_FROM_CARSERVICE));
    }

    @Override
    protected void onDestroy() {
        // This pairs with the registerReceiver in onCreateActivity; each receiver must be
        // unregistered once.
        unregisterReceiver(mMainReceiver);
        super.onDestroy();
    }

    public void showBtDialog() {
        BluetoothDialog dialog = new BluetoothDialog();
        dialog.setListener(this);
        // The dialog reports back through onSelectDevice and onComplete below.
        dialog.show(getSupportFragmentManager(), "btDialog");
    }

    @Override
    public void onSelectDevice() {
        // The service is started only after a device is chosen; its broadcasts drive the receiver
        // above.
        startService(new Intent(this, CarService.class));
    }

    @Override
    public void onComplete(boolean isFinished) {
        // If the dialog ends unfinished, the screen closes; otherwise it stays and waits for
        // CarService.
        if (!isFinished) {
            finish();
        }
    }
}
