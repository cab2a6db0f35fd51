/*
 * Exercises the settings screen against the app's real singletons under Robolectric: choosing a
 * car protocol, clearing the stored Bluetooth adapter, and switching event logging to a file. Each
 * test starts from reset singletons with GPS disabled and opens the screen through open(). Where a
 * running car link matters, the test creates CarService so that CarServiceHandler holds an
 * ElmManager. Private state of ElmManager and FileUtilit is reached through reflection, and
 * btState() drives CarService by broadcasting Bluetooth state changes.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.ElmManager;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;
import com.drarator.smartdrivingapp.utils.FileUtilit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (car protocol, forget the adapter, logging to a file). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TestHost.resetSingletons(PreferencesStore.class, BluetoothManager.class, CarServiceHandler.class, FileUtilit.class);
        // The field is static, as set(null, ...) shows, so it is reset by reflection to undo
        // whatever an earlier test left.
        Field closed = FileUtilit.class.getDeclaredField("isFileClose");   // no log file open yet
        closed.setAccessible(true);
        closed.set(null, true);
        mApp = RuntimeEnvironment.getApplication();
        // A phone with GPS off: CarService then runs without its location listener.
        shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void pickingAProtocolStoresItAndSwitchesTheRunningQueue() throws Exception {
        // Stored before CarService is created and the screen opens, so both the service and the
        // spinner start from protocol 2.
        PreferencesStore.getInstance().setCarProtocol(2);
        Robolectric.buildService(CarService.class).create();
        ElmManager elm = CarServiceHandler.getInstance().getElmManager();
        Spinner spinner = (Spinner) open().findViewById(R.id.spinner);
        // The spinner shows the entry of the cars array at the stored index, here index 2.
        assertEquals(mApp.getResources().getStringArray(R.array.cars)[2], spinner.getSelectedItem());

        // The selection callback runs on the looper, so the test idles until the store reports 5,
        // with a limit of 2000.
        spinner.setSelection(5);
        TestHost.idleUntil(() -> PreferencesStore.getInstance().getCarProtocol() == 5, 2000);
        // The running ElmManager's queue now holds the command for protocol 5 and no longer the
        // one for 2, so the switch replaces the old entry rather than adding beside it.
        assertTrue(queue(elm).contains("atsp5"));
        assertFalse(queue(elm).contains("atsp2"));
    }

    @Test
    public void restoringTheStoredProtocolIsNoChangeAndPickingWorksWithoutARunningCar() throws Exception {
        PreferencesStore.getInstance().setCarProtocol(3);
        Spinner spinner = (Spinner) open().findViewById(R.id.spinner);
        PreferencesStore.getInstance().setCarProtocol(0);   // a restored selection would store 3 again
        TestHost.idle();
        // The 0 surviving an idle shows that the spinner restoring its selection of 3 was not
        // written back as a user choice.
        assertEquals(0, PreferencesStore.getInstance().getCarProtocol());

        spinner.setSelection(7);
        TestHost.idleUntil(() -> PreferencesStore.getInstance().getCarProtocol() == 7, 2000);
        // With no CarService created the handler has no ElmManager, yet the choice of 7 is still
        // stored.
        assertNull(CarServiceHandler.getInstance().getElmManager());
    }

    @Test
    public void clearForgetsTheAdapterAndStopsCarService() {
        String address = "00:11:22:33:44:55";
        BluetoothManager bt = BluetoothManager.getInstance();
        bt.setAddress(address);
        // The same address is used for the manager and for the remote device built from the
        // default adapter.
        bt.setBTDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
        // A fully connected adapter state is set up so the clear can be seen undoing every part of
        // it.
        bt.setStatus(EnumServiceStatus.CONNECTED_TO_CAR);

        open().findViewById(R.id.clearButton).performClick();

        // Clearing removes the address from the stored preferences as well as from the in-memory
        // BluetoothManager, and resets its status to NONE.
        assertNull(PreferencesStore.getInstance().getBTAddr());
        assertNull(bt.getAddress());
        assertNull(bt.getBTDevice());
        assertEquals(EnumServiceStatus.NONE, bt.getStatus());
        // The stop appears on the application's stopped-service queue as an intent naming
        // CarService.
        Intent stopped = shadowOf(mApp).getNextStoppedService();
        assertEquals(CarService.class.getName(), stopped.getComponent().getClassName());

        // The connection screen then asks again: Bluetooth first, as no device is known.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectionToDevice connect = Robolectric.buildActivity(ConnectionToDevice.class).setup().get();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                shadowOf(connect).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void loggingWritesCarServiceEventsWithTheirTimeUntilTurnedOff() throws Exception {
        // The log file lives on external storage, so the storage state is set to mounted before
        // any write is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CheckBox box = (CheckBox) open().findViewById(R.id.checkBoxLogining);
        Robolectric.buildService(CarService.class).create();
        // Expected log location under the external storage root; the first check relies on the
        // file not existing yet.
        File log = new File(Environment.getExternalStorageDirectory(), "AutoScanner/SDA_logs.txt");

        btState(BluetoothAdapter.STATE_ON);   // logging off: nothing is written
        assertFalse(log.exists());

        box.performClick();
        assertTrue(PreferencesStore.getInstance().getLogining());
        btState(BluetoothAdapter.STATE_ON);
        List<String> lines = Files.readAllLines(log.toPath());
        assertEquals(1, lines.size());
        // One event gives exactly one line, prefixed with hours, minutes, seconds and
        // milliseconds. The regex allows 1 to 2 digits for each time field and 1 to 3 for
        // milliseconds, so unpadded values pass; the line itself is the failure message.
        assertTrue(lines.get(0), lines.get(0).matches("\\d{1,2}:\\d{1,2}:\\d{1,2}:\\d{1,3} Ivent: BT - On"));

        box.performClick();
        assertFalse(PreferencesStore.getInstance().getLogining());
        btState(BluetoothAdapter.STATE_ON);
        // With logging off, the same event leaves the file exactly as it was.
        assertEquals(lines, Files.readAllLines(log.toPath()));

        // The stored choice comes back on the next visit.
        PreferencesStore.getInstance().setLogining(true);
        assertTrue(((CheckBox) open().findViewById(R.id.checkBoxLogining)).isChecked());
    }

    private void btState(int state) {
        // Sends ACTION_STATE_CHANGED with the given EXTRA_STATE and idles, so any registered
        // receiver has handled it before the caller checks the file.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        TestHost.idle();
    }

    @SuppressWarnings("unchecked")
    private static List<String> queue(ElmManager elm) throws Exception {
        // Reads ElmManager's private queue field by reflection; Field.get returns the field's own
        // list, so the checks see its current contents.
        Field f = ElmManager.class.getDeclaredField("queue");
        f.setAccessible(true);
        return (List<String>) f.get(elm);
    }
}
