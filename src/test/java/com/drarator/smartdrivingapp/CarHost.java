package com.drarator.smartdrivingapp;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;

import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.threads.BluetoothReadThread;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.utils.FileUtilit;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import elm.Elm327Adapter;
import elm.SimulatedCar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The car side for tests: Bluetooth on, the ELM327 adapter stand-in plugged into the socket the app
 * opens, CarService's broadcasts collected, and the car singletons a previous test left forgotten.
 */
public final class CarHost {

    private CarHost() {
    }

    /**
     * The app's singletons, and the trips database at its fixed path, outlive Robolectric's
     * per-test application: start from none.
     */
    public static void reset() {
        TestHost.resetSingletons(TripLog.class, CarServiceHandler.class, BluetoothManager.class,
                PreferencesStore.class, FileUtilit.class);
        SQLiteDatabase.deleteDatabase(new File(TripLog.DATABASE_NAME));
    }

    /** Bluetooth on and the adapter stand-in answering on every socket the app opens. */
    public static Elm327Adapter plugIn(SimulatedCar car) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return Elm327Adapter.serve(car, () -> BluetoothManager.getInstance().getBTSocket());
    }

    /** Ends the link a test made, so no reader thread outlives the test. */
    public static void unplug(Elm327Adapter adapter) {
        if (adapter != null) adapter.stop();
        BluetoothManager.getInstance().mainCancel();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof BluetoothReadThread) {
                try {
                    thread.join(2000);   // it sees the cancel within one 500 ms poll
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        reset();
    }

    /** CarService's MAIN_ACTION_FROM_CARSERVICE broadcasts from now on, as they arrive. */
    public static List<Intent> carBroadcasts() {
        final List<Intent> received = new ArrayList<Intent>();
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(CarService.MAIN_ACTION_FROM_CARSERVICE));
        return received;
    }

    /** The broadcast carrying this COMMAND_OUT code, or null. */
    public static Intent find(List<Intent> broadcasts, int command) {
        for (Intent intent : broadcasts) {
            if (intent.getIntExtra(CarService.COMMAND_OUT, 0) == command) return intent;
        }
        return null;
    }
}
