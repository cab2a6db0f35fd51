/*
 * Runs CarService against a SimulatedCar plugged in through CarHost and checks what the service
 * broadcasts, records and starts. The first two tests let the Bluetooth and ElmManager path run
 * until the expected broadcasts arrive, polling with TestHost.idleUntil. The third calls the
 * service's connection and location callbacks by hand, to test when a finished trip is kept or
 * deleted and what ends it. The last feeds BluetoothManager's read loop from a pipe to check how
 * raw bytes are split into answers. Each test that plugs in an adapter keeps it in mAdapter so
 * tearDown can unplug it.
 */
package com.drarator.smartdrivingapp.services;

import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.drarator.smartdrivingapp.CarHost;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import elm.Elm327Adapter;
import elm.SimulatedCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

/** CarService with the adapter stand-in: connecting, recording a trip, the trip-ending rules. */
@RunWith(RobolectricTestRunner.class)
public class CarServiceTest {

    /**
     * The address CarService is pointed at through BluetoothManager.setAddress.
     */
    private static final String ADAPTER = "00:1D:A5:68:98:8B";

    private Application mApp;
    private Elm327Adapter mAdapter;
    private List<Intent> mBroadcasts;

    @Before
    public void setUp() {
        CarHost.reset();
        mApp = RuntimeEnvironment.getApplication();
        mBroadcasts = CarHost.carBroadcasts();
    }

    @After
    public void tearDown() {
        CarHost.unplug(mAdapter);
    }

    private ShadowLocationManager gps() {
        ShadowLocationManager gps = shadowOf((LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE));
        // Enabling the GPS provider lets simulated fixes reach the service's location listener.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return gps;
    }

    private void awaitBroadcast(int command) {
        // Waits up to 30 s until some collected broadcast carries the given command code.
        TestHost.idleUntil(() -> CarHost.find(mBroadcasts, command) != null, 30000);
    }

    private Intent startedService(Class<?> service, int startMode) {
        // getNextStartedService removes each intent it returns, so non-matching services are
        // dropped as the search goes. A START_MODE of -1 matches an intent without that extra.
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName()) && i.getIntExtra("START_MODE", -1) == startMode) return i;
        }
        return null;
    }

    @Test
    public void carOnRecordsATripWithSensorAndGpsRowsSavedWhenTheCarTurnsOff() {
        ShadowLocationManager gps = gps();
        SimulatedCar car = new SimulatedCar().setVin("WVWZZZ1KZ6W000001")
                .setTroubleCodes("P0300").setEngineRunning(true);
        mAdapter = CarHost.plugIn(car);
        BluetoothManager.getInstance().setAddress(ADAPTER);
        // startCommand(0, 1) delivers onStartCommand with flags 0 and start id 1.
        CarService service = Robolectric.buildService(CarService.class).create().startCommand(0, 1).get();

        awaitBroadcast(CarService.ON_CONNECT_CAR);
        // The foreground notification is read after ON_CONNECT_CAR, when its text must already say
        // that the car is connected.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Connected to the car!", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        awaitBroadcast(CarService.ON_RECEIVE_VIN);
        assertEquals("WVWZZZ1KZ6W000001", CarHost.find(mBroadcasts, CarService.ON_RECEIVE_VIN).getStringExtra("VIN"));
        awaitBroadcast(CarService.ON_RECEIVE_ERR);
        assertEquals(Arrays.asList("P0300"), CarHost.find(mBroadcasts, CarService.ON_RECEIVE_ERR).getSerializableExtra("ERR"));

        // currentTrip is read by reflection; its id is used to read back the rows the service
        // writes for this trip.
        TripRecord trip = getField(service, "currentTrip");
        List<LatLng> route = new ArrayList<LatLng>();
        // The fixes are stamped 6 s apart, and the looper's clock moves 6 s after each one, so all
        // three become location rows.
        for (int i = 0; i < 3; i++) {
            LatLng point = new LatLng(55.75 + i * 0.002, 37.61 + i * 0.001);
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(point.latitude);
            fix.setLongitude(point.longitude);
            fix.setTime(System.currentTimeMillis() + i * 6000);
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            gps.simulateLocation(fix);
            route.add(point);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        }
        assertEquals(3, TripLog.getInstance().readAllLocationRecords(trip.getID()).size());
        // Params rows come from polling rounds, which are waited for here instead of being assumed
        // after the fixes.
        TestHost.idleUntil(() -> !TripLog.getInstance().readAllParamsRecords(trip.getID()).isEmpty(), 30000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // a statistics tick

        // Start dates are in seconds. Moving the start back by 60 makes the trip last a minute,
        // past the 30 s at or below which trips are deleted.
        trip.setStartDate(trip.getStartDate() - 60);   // the trip has lasted a minute
        // Switching the simulated ignition off is what leads to ON_END_TRIP here.
        car.setIgnition(false);
        awaitBroadcast(CarService.ON_END_TRIP);

        List<TripRecord> trips = TripLog.getInstance().readAllTripRecords();
        assertEquals(1, trips.size());
        TripRecord saved = trips.get(0);
        assertEquals(0, (int) saved.getInMotion());
        assertTrue(saved.getSpeedMax() > 0 && saved.getEngineRpmMax() > 0);
        assertEquals("WVWZZZ1KZ6W000001", saved.getVin());
        // The distance must equal the spherical length of the three fix points, and the end
        // position must be the last fix.
        assertEquals(SphericalUtil.computeLength(route), saved.getDistance(), 0.01);
        assertEquals(route.get(2).latitude, saved.getEndPosition().get("lat"), 1e-9);
        // Saving the ended trip starts SynchronizeTripService with START_MODE 1.
        assertNotNull(startedService(SynchronizeTripService.class, 1));
    }

    @Test
    public void kwpProtocolInSettingsDrivesTheKwpQueue() {
        // The stored protocol 5 is what selects the queue; the simulated car uses the same bus.
        PreferencesStore.getInstance().setCarProtocol(5);
        mAdapter = CarHost.plugIn(new SimulatedCar().setProtocol(5).setEngineRunning(true));
        BluetoothManager.getInstance().setAddress(ADAPTER);
        Robolectric.buildService(CarService.class).create().startCommand(0, 1);

        awaitBroadcast(CarService.ON_CONNECT_CAR);
        // In this queue the only polling command is 2101, so a nonzero fRPM means its answer was
        // parsed.
        TestHost.idleUntil(() -> CarServiceHandler.getInstance().getElmManager().fRPM[0] > 0, 30000);
        List<String> sent = mAdapter.getCommands();
        // Indexes 5 to 8 skip the five setup commands atz at@1 ath1 atal atrv.
        assertEquals(Arrays.asList("atsp5", "atiia11", "81", "2101"), sent.subList(5, 9));
    }

    @Test
    public void shortOrStillTripsAreDeletedAndBluetoothOffOrDestructionEndTheTrip() {
        // create() without startCommand: the callbacks below are called by hand, so no adapter or
        // GPS is involved.
        ServiceController<CarService> controller = Robolectric.buildService(CarService.class).create();
        CarService service = controller.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.75);
        fix.setLongitude(37.61);

        // 30 s or less: deleted with its rows
        service.onConnectCar();
        TripRecord trip = getField(service, "currentTrip");
        service.onLocationChanged(fix);
        // Disconnecting right after connecting leaves a trip of about zero seconds.
        service.onDisconnectCar();
        assertTrue(TripLog.getInstance().readAllTripRecords().isEmpty());
        assertTrue(TripLog.getInstance().readAllLocationRecords(trip.getID()).isEmpty());

        // longer, but speed and rpm stayed 0: deleted
        service.onConnectCar();
        trip = getField(service, "currentTrip");
        trip.setStartDate(trip.getStartDate() - 60);
        // A failed adapter connection also ends the trip, and the trip is deleted because speed
        // and rpm never rose above 0.
        service.onConnectAdapterFailed();
        assertTrue(TripLog.getInstance().readAllTripRecords().isEmpty());

        // longer and moving: Bluetooth turning off ends it, saved
        service.onConnectCar();
        trip = getField(service, "currentTrip");
        trip.setStartDate(trip.getStartDate() - 60);
        // A nonzero maximum speed is enough for this trip to count as moving.
        trip.setSpeedMax(42);
        service.onLocationChanged(fix);
        // The service reacts to the system Bluetooth state broadcast; idling delivers it, and
        // STATE_TURNING_OFF ends the trip.
        mApp.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        TestHost.idle();
        assertEquals(1, TripLog.getInstance().readAllTripRecords().size());
        assertEquals(42, TripLog.getInstance().readAllTripRecords().get(0).getSpeedMax(), 0);
        service.onConnectCar();   // the next trip starts at its own first fix
        fix.setLatitude(55.8);
        service.onLocationChanged(fix);
        // The new trip's start position is its own 55.8 fix, not the previous trip's last fix.
        assertEquals(55.8, ((TripRecord) getField(service, "currentTrip")).getStartPosition().get("lat"), 1e-9);

        // destroyed: the restart action brings CarService back through CarServiceReceiver
        while (shadowOf(mApp).getNextStartedService() != null) ;
        // The started-service queue was emptied just before, so a CarService intent found
        // afterwards can only come from the destroy path. It has no START_MODE extra, hence -1.
        controller.destroy();
        TestHost.idle();
        assertNotNull(startedService(CarService.class, -1));
    }

    @Test
    public void readThreadHandsOnAnswersThatComeTogetherOrAfterALongBurst() throws Exception {
        // The writing end of the pipe plays the adapter. Its reader, with a 4096-byte buffer,
        // becomes BluetoothManager's input stream, with no output stream.
        PipedOutputStream adapter = new PipedOutputStream();
        BluetoothManager.getInstance().setStreams(new PipedInputStream(adapter, 4096), null);
        final List<Object> answers = new ArrayList<Object>();
        // Only MESSAGE_READ messages are kept, and their obj is the answer text.
        BluetoothManager.getInstance().mainRead(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == BluetoothManager.MESSAGE_READ) answers.add(msg.obj);
            }
        });
        try {
            adapter.write("atz\r\r\rELM327 v1.5\r\r>ath1\rOK\r\r>".getBytes());   // two answers, one read
            // The two answers written together are handed on as a single message.
            TestHost.idleUntil(() -> answers.size() == 1, 5000);
            adapter.write(new byte[1500]);                               // more than one read takes
            // The pause lets the reader take in the 1500 zero bytes before the next answer is
            // written, and answers.get(1) must then be exactly the atal answer.
            Thread.sleep(1200);
            adapter.write("atal\rOK\r\r>".getBytes());
            TestHost.idleUntil(() -> answers.size() == 2, 5000);
            assertEquals("atal\rOK\r\r>", answers.get(1));
        } finally {
            BluetoothManager.getInstance().setRecStat(true);
            adapter.close();
        }
    }
}
