/*
 * Starts CarService whenever this receiver gets any broadcast, without looking at the intent's
 * action or extras.
 */
package com.drarator.smartdrivingapp.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarator.smartdrivingapp.services.CarService;

public class CarServiceReceiver extends BroadcastReceiver {
    public CarServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CarService.class));

    }
}
