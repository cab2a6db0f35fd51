/*
 * Switches trip synchronization on and off with one button, which sends SynchronizeTripService a
 * start intent whose START_MODE extra is START (1) or STOP (0). The start_stop flag records which
 * was last sent, chooses the next mode and button label, and survives recreation through the saved
 * instance state.
 */
package com.drarator.smartdrivingapp.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.services.SynchronizeTripService;

public class SynchronizeActivity extends ActionBarActivity {

    public final int STOP = 0;
    public final int START = 1;
    /**
     * False means the next click starts synchronization; true means it stops it.
     */
    boolean start_stop = false;
    Button btnSynchro;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_synchronize);

        btnSynchro = (Button) findViewById(R.id.btnSynchro);
        // A null bundle on first launch leaves it false. Only the stop label is set here, so when
        // false the layout's text stays.
        start_stop = savedInstanceState != null && savedInstanceState.getBoolean("start_stop");
        if (start_stop) btnSynchro.setText("Stop synchronize");
        btnSynchro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!start_stop) {
                    Intent i = new Intent(SmartDrivingApp.getContext(), SynchronizeTripService.class);
                    i.putExtra("START_MODE", START);
                    startService(i);
                    start_stop = true;
                    btnSynchro.setText("Stop synchronize");
                } else {
                    Intent i = new Intent(SmartDrivingApp.getContext(), SynchronizeTripService.class);
                    i.putExtra("START_MODE", STOP);
                    // Stopping also goes through startService, with START_MODE 0, so the service
                    // decides from the extra.
                    startService(i);
                    start_stop = false;
                    btnSynchro.setText("Start synchronize");
                }
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("start_stop", start_stop);
    }
}
