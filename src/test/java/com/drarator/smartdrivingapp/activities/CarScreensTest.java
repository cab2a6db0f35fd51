/*
 * Robolectric tests that walk the app's car screens as a user does: pairing through
 * ConnectionToDevice, the timeline's trip list and live map, one trip's details, and clearing
 * trouble codes from the dashboard. Each test starts from reset car singletons and an empty trips
 * database. tearDown unplugs any simulated ELM327 adapter a test plugged in and waits for its
 * reader threads. Trips are written straight into TripLog by storedTrip, and the car is a
 * SimulatedCar served through the Bluetooth socket the app opens. Started activities, results and
 * services are played by hand through Robolectric shadows.
 */
package com.drarator.smartdrivingapp.activities;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarator.smartdrivingapp.CarHost;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.datamanagers.PreferencesStore;
import com.drarator.smartdrivingapp.dialogs.ErrorDialog;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.services.CarService;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import elm.Elm327Adapter;
import elm.SimulatedCar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The connection screen, the timeline and one trip, as the user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class CarScreensTest {

    /**
     * Bluetooth address of the scanned device. The connection test expects it back in the device
     * row and in preferences, and the dashboard test hands it to BluetoothManager directly.
     */
    private static final String ADAPTER = "00:1D:A5:68:98:8B";

    private Application mApp;
    /**
     * Stays null in tests that never plug in a car; CarHost.unplug accepts null.
     */
    private Elm327Adapter mAdapter;

    @Before
    public void setUp() {
        // Singletons and the trips database outlive each test's application, so every test starts
        // by dropping them.
        CarHost.reset();
        mApp = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        CarHost.unplug(mAdapter);
    }

    private TimelineActivity timeline() {
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        while (shadowOf(mApp).getNextStartedService() != null) ;
        TestHost.idle();
        return timeline;
    }

    /** A finished trip of a minute, its route three fixes. */
    private static TripRecord storedTrip(long start, float maxSpeed) {
        TripLog log = TripLog.getInstance();
        TripRecord trip = log.startTrip();
        for (int i = 0; i < 3; i++) {
            LocationRecord point = log.startLocation();
            // Fixes step 0.01 degrees of latitude, so the route runs 55.75, 55.76, 55.77; the
            // one-trip test checks the last of these.
            point.setLocation(55.75 + i * 0.01, 37.61, start + i);
            log.updateLocation(point);
        }
        // Dates and maxima are set after the fixes are logged, then saved by updateRecord; the end
        // is the start plus 60.
        trip.setStartDate(start);
        trip.setEndDate(start + 60);
        trip.setSpeedMax(maxSpeed);
        trip.setEngineRpmMax(2500);
        trip.setInMotion(0);
        log.updateRecord(trip);
        return trip;
    }

    @Test
    public void connectButtonLeadsThroughTheStepsToTheCar() {
        mAdapter = CarHost.plugIn(new SimulatedCar().setEngineRunning(true));
        BluetoothDevice obd = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADAPTER);
        shadowOf(obd).setName("OBDII");
        TimelineActivity timeline = timeline();

        timeline.findViewById(R.id.timelineUserActionButton).performClick();
        ShadowActivity.IntentForResult connect = shadowOf(timeline).getNextStartedActivityForResult();
        assertEquals(501, connect.requestCode);
        // Robolectric does not launch the connection screen itself, so it is built here from the
        // intent the timeline started for a result.
        ConnectionToDevice connection = Robolectric.buildActivity(ConnectionToDevice.class, connect.intent).setup().get();

        // Bluetooth: the system asks the user, who agrees.
        ShadowActivity.IntentForResult enable = shadowOf(connection).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());
        // The user's consent to turning Bluetooth on is given by returning RESULT_OK to the
        // system's request.
        shadowOf(connection).receiveResult(enable.intent, Activity.RESULT_OK, null);
        TestHost.idle();

        // The scan finds the adapter; picking it stores its address and starts CarService.
        connection.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, obd));
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) connection.getSupportFragmentManager().findFragmentByTag("btDialog");
        ListView devices = (ListView) dialog.getView().findViewById(R.id.startDeviceList);
        assertEquals("OBDII\n" + ADAPTER, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);
        TestHost.idle();
        assertEquals(ADAPTER, PreferencesStore.getInstance().getBTAddr());
        // Picking the device saves its address and asks for CarService, which is then created and
        // started here by hand.
        assertTrue(TestHost.followStartedService() instanceof CarService);

        // Connecting to the simulated car runs off the main thread, so the main looper is idled
        // until the screen finishes, for up to 30 s.
        TestHost.idleUntil(connection::isFinishing, 30000);
        assertEquals(Activity.RESULT_OK, shadowOf(connection).getResultCode());
        // Each of the three connection steps must hold an ImageView as its first child by the time
        // the screen has finished.
        for (int step : new int[]{R.id.splashscreenBluetooth, R.id.splashscreenConverter, R.id.splashscreenComputer}) {
            assertTrue(((ViewGroup) connection.findViewById(step)).getChildAt(0) instanceof ImageView);
        }
        // The screen's result is passed back to the timeline by hand, which must then hide the
        // action header.
        shadowOf(timeline).receiveResult(connect.intent, Activity.RESULT_OK, null);
        TestHost.idle();
        assertEquals(View.GONE, timeline.findViewById(R.id.timelineActionHeader).getVisibility());
    }

    @Test
    public void leavingTheDeviceListWithoutAPickEndsTheConnectionScreen() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ConnectionToDevice connection = Robolectric.buildActivity(ConnectionToDevice.class).setup().get();
        ShadowActivity.IntentForResult enable = shadowOf(connection).getNextStartedActivityForResult();
        shadowOf(connection).receiveResult(enable.intent, Activity.RESULT_OK, null);
        TestHost.idle();
        DialogFragment dialog = (DialogFragment) connection.getSupportFragmentManager().findFragmentByTag("btDialog");
        // Cancelling the device list without a pick must remove it and finish the screen with any
        // result except RESULT_OK.
        dialog.getDialog().cancel();
        TestHost.idle();
        assertNull(connection.getSupportFragmentManager().findFragmentByTag("btDialog"));
        assertTrue(connection.isFinishing());
        assertFalse(shadowOf(connection).getResultCode() == Activity.RESULT_OK);
    }

    @Test
    public void timelineListsTheTripsAndDrawsTheLiveRoute() {
        storedTrip(1700000000L, 90);
        storedTrip(1700100000L, 60);
        TimelineActivity timeline = timeline();

        ListView trips = (ListView) timeline.findViewById(R.id.timelineEventsLine);
        assertEquals(2, trips.getAdapter().getCount());
        assertEquals(View.GONE, timeline.findViewById(R.id.timelineActionHeader).getVisibility());
        // With no recycled view passed, getView inflates a fresh row, and that row's date must
        // match the first trip's.
        View row = trips.getAdapter().getView(0, null, trips);
        TripRecord first = (TripRecord) trips.getAdapter().getItem(0);
        assertEquals(first.getStartDateString(), ((TextView) row.findViewById(R.id.tvTripStartDate)).getText().toString());
        Menu menu = ((Toolbar) timeline.findViewById(R.id.toolbar_actionbar)).getMenu();
        assertTrue(menu.findItem(R.id.menuTimelineDashboard).isVisible());
        assertFalse(menu.findItem(R.id.menuCustoDash).isVisible());

        // Bluetooth off (command 8) rereads the list: a trip stored meanwhile shows up.
        storedTrip(1700200000L, 70);
        // Created but never started: the test calls its methods directly to play the car's events.
        CarService service = Robolectric.buildService(CarService.class).create().get();
        service.BtStateOff();
        TestHost.idle();
        assertEquals(3, trips.getAdapter().getCount());

        // While CarService is connected to the car, each new fix adds a segment and moves the camera.
        service.onConnectCar();
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(55.8 + i * 0.001);
            fix.setLongitude(37.6);
            service.onLocationChanged(fix);
        }
        TestHost.idle();
        GoogleMap map = ((MapFragment) timeline.getFragmentManager().findFragmentById(R.id.map)).getMap();
        assertEquals(2, map.getPolylines().size());
        assertEquals(55.802, map.getCameraTarget().latitude, 1e-9);

        // The settings entry sits in the drawer, so the drawer is opened through the toolbar
        // button first.
        TestHost.openDrawer(timeline);
        timeline.findViewById(R.id.mainSectionSettings).performClick();
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tappingATripShowsItsFiguresAndRoute() {
        TripRecord trip = storedTrip(1700000000L, 90);
        TimelineActivity timeline = timeline();
        ListView trips = (ListView) timeline.findViewById(R.id.timelineEventsLine);
        // Tapping the first row must start OneTripActivity, which followStartedActivity then
        // builds from the started intent.
        shadowOf(trips).performItemClick(0);

        OneTripActivity one = (OneTripActivity) TestHost.followStartedActivity();
        TestHost.idle();
        assertEquals(trip.getStartDateString(), ((TextView) one.findViewById(R.id.oneTripStartDate)).getText().toString());
        assertEquals("90 km/h", ((TextView) one.findViewById(R.id.oneTripMaxSpeed)).getText().toString());
        assertEquals("2500 rpm", ((TextView) one.findViewById(R.id.oneTripMaxRpm)).getText().toString());
        GoogleMap map = ((MapFragment) one.getFragmentManager().findFragmentById(R.id.oneTripMap)).getMap();
        // The three stored fixes form one polyline whose third point is at 55.75 + 2 × 0.01 =
        // 55.77.
        assertEquals(1, map.getPolylines().size());
        assertEquals(3, map.getPolylines().get(0).getPoints().size());
        assertEquals(55.77, map.getPolylines().get(0).getPoints().get(2).latitude, 1e-9);
    }

    @Test
    public void clearTroubleCodesOnTheDashboardClearsTheCarOnlyWhileItIsConnected() {
        SimulatedCar car = new SimulatedCar().setTroubleCodes("P0133", "C0035").setEngineRunning(true);
        mAdapter = CarHost.plugIn(car);
        // Giving BluetoothManager the address directly skips the connection screen.
        BluetoothManager.getInstance().setAddress(ADAPTER);
        TestHost.clickMenuItem(timeline(), R.id.menuTimelineDashboard);
        final SmartDrivingActivity dash = (SmartDrivingActivity) TestHost.followStartedActivity();
        Robolectric.buildService(CarService.class).create().startCommand(0, 1);
        // The main looper is idled until the dashboard shows its check item, for up to 30 s.
        TestHost.idleUntil(() -> dash.mMenuItemCheck.isVisible(), 30000);
        TestHost.clickMenuItem(dash, R.id.menuWorkspaceTroubles);
        // The trouble-code dialog is a singleton, and its list must hold both codes the car
        // reports.
        final ListView codes = (ListView) ErrorDialog.getInstance().getView().findViewById(R.id.errorList);
        View clear = ErrorDialog.getInstance().getView().findViewById(R.id.btnClearErrors);
        assertEquals(2, codes.getCount());

        // Clearing while disconnected must send the car nothing: after reconnecting, the adapter's
        // recorded commands lack "04" and both codes remain.
        car.setIgnition(false);   // no car connected: the button changes nothing
        TestHost.idleUntil(() -> BluetoothManager.getInstance().getStatus() != EnumServiceStatus.CONNECTED_TO_CAR, 30000);
        clear.performClick();
        car.setEngineRunning(true);
        TestHost.idleUntil(() -> BluetoothManager.getInstance().getStatus() == EnumServiceStatus.CONNECTED_TO_CAR, 30000);
        assertFalse(mAdapter.getCommands().contains("04"));
        assertEquals(2, codes.getCount());

        // Once connected, the same button must empty the list and the car's codes and hide the
        // check item.
        clear.performClick();
        TestHost.idleUntil(() -> codes.getCount() == 0, 30000);
        assertTrue(car.getTroubleCodes().isEmpty());
        assertFalse(dash.mMenuItemCheck.isVisible());
    }
}
