/*
 * Runs a long-lived Android service that follows Bluetooth adapter state, reacts to connection
 * events from CarServiceHandler and records a trip while a car is connected. Bluetooth state
 * broadcasts and onStartCommand queue the testConnection runnable, which asks BluetoothManager to
 * connect. The hasPost flag marks a queued attempt so that BtStateOn and onConnectAdapterFailed do
 * not queue another. On car connect, GPS updates start, TripLog opens a trip and statisticRun
 * polls the ELM manager every 2.5 s. On disconnect, adapter failure, Bluetooth turning off or
 * destruction, GPS stops and endTrip saves or deletes the trip. Each change is broadcast to this
 * app's package with a COMMAND_OUT code, and the foreground notification is updated.
 */
package com.drarator.smartdrivingapp.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;
import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.handlers.CarServiceHandler;
import com.drarator.smartdrivingapp.managers.BluetoothManager;
import com.drarator.smartdrivingapp.managers.NotificationsManager;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;
import com.drarator.smartdrivingapp.utils.EnumServiceStatus;
import com.drarator.smartdrivingapp.utils.FileUtilit;

import java.util.ArrayList;
import java.util.List;

/**
 * One instance receives the CarServiceHandler adapter and car callbacks, location fixes and GPS
 * status events, so all of them share the trip and GPS fields below.
 */
public class CarService extends Service implements CarServiceHandler.onCarServiceHandler, LocationListener, GpsStatus.Listener  {

    /**
     * These hold the same text as the platform actions BluetoothAdapter.ACTION_STATE_CHANGED and
     * BluetoothDevice.ACTION_ACL_CONNECTED, so the receiver's equals checks match intents
     * delivered through the filter built in onCreate.
     */
    public static final String STATE_CHANGED = "android.bluetooth.adapter.action.STATE_CHANGED";
    public static final String STATE_ACL_CONNECTED = "android.bluetooth.device.action.ACL_CONNECTED";
    /**
     * Every startForeground call uses this one ID, so each call replaces the single ongoing
     * notification instead of adding another.
     */
    private static final int NOTIFICATION_ID = 5;
    private NotificationsManager mNotificationsManager;
    /**
     * Action of the broadcast sent from onDestroy, which is not limited to this package the way
     * sendAppBroadcast limits its broadcasts.
     */
    private static final String START_SERVICE = "com.drarator.smartdrivingapp.startForegroundCarService";

    // Types of event for service
    public static final String MAIN_ACTION_FROM_CARSERVICE = "com.drarator.smartdrivingapp.mainAction";
    public static final String COMMAND_IN = "command_to_service";
    /**
     * Extra key that holds one of the ON_* codes below in every MAIN_ACTION_FROM_CARSERVICE
     * broadcast.
     */
    public static final String COMMAND_OUT = "command_from_service";
    public static final int ON_CONNECT_ADAPTER = 1;
    public static final int ON_CONNECT_ADAPTER_FAILED = 2;
    public static final int ON_CONNECT_CAR = 3;
    public static final int ON_DISCONNECT_CAR = 4;
    public static final int ON_RECEIVE_ERR = 5;
    public static final int ON_RECEIVE_VIN = 6;
    public static final int ON_GET_COORDINAT = 7;
    public static final int ON_BT_OFF = 8;
    public static final int ON_END_TRIP = 9;

    /** для управления GPS. */
    private LocationManager mLocService;
    private LocationProvider mLocProvider;
    /**
     * Set true once initGPS registers the status listener and cleared on GPS_EVENT_STOPPED;
     * onReceiveMessage calls initGPS again while it is false.
     */
    private boolean gpsInitStat;
    private GpsStatus mGpsStatus;
    private Location mLastLocation;
    /**
     * True once the open trip has its start position; reset whenever an end position is written or
     * the trip ends, so the next trip takes its own first fix.
     */
    private boolean setPrimeryLocation;

    /**
     * Non-null from onConnectCar until endTrip; every trip update first checks it for null.
     */
    private TripRecord currentTrip;
    ArrayList<TripRecord> allTrips;

    @Override
    public void onCreate() {
        super.onCreate();

        setPrimeryLocation = false;

        Toast.makeText(this, "Run SDA Service!", Toast.LENGTH_SHORT).show();
        brBlueToothReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if(intent.getAction().equals(STATE_CHANGED)) {
                    // EXTRA_STATE holds one of the BluetoothAdapter STATE_* values; any other
                    // value reaches default and is ignored.
                    int state = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);

                    switch (state) {
                        case BluetoothAdapter.STATE_OFF:
                            BtStateOff();
                            break;
                        case BluetoothAdapter.STATE_TURNING_OFF:
                            BtStateTurningOff();
                            break;
                        case BluetoothAdapter.STATE_ON:
                            BtStateOn();
                            break;
                        case BluetoothAdapter.STATE_TURNING_ON:
                            BtStateTurningOn();
                            break;
                        default:
                            break;
                    }
                }

                if (intent.getAction().equals(STATE_ACL_CONNECTED)) {

                    intent.getShortExtra(BluetoothDevice.EXTRA_RSSI,Short.MIN_VALUE);
                    intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                }

            }
        };

        /* Get signals from BT */
        IntentFilter mBTIntentFilter = new IntentFilter();
        mBTIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mBTIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        // Stays registered for the service's lifetime; onDestroy unregisters it.
        registerReceiver(brBlueToothReceiver, mBTIntentFilter);

        // Both handlers bind to the looper of the thread running onCreate, the main thread for a
        // service, so testConnection and statisticRun run there too.
        startConnectionHandler = new Handler();
        statHandler = new Handler();
        CarServiceHandler.getInstance().setListener(this);
        CarServiceHandler.getInstance().initELM(this);
        // If GPS is off at this point, initGPS returns false and gpsInitStat stays false until
        // onReceiveMessage retries it.
        initGPS();

        mNotificationsManager = new NotificationsManager(CarService.this);

        // Delay in ms for the first connection attempt that onStartCommand posts.
        initState = 0;
    }

    private void BtStateAclConnected(int Rssi, String name) {
        Toast.makeText(CarService.this, "RSSI = " + Rssi + "  NAME = " + name, Toast.LENGTH_LONG).show();
    }

    private void sendAppBroadcast(Intent intent) {
        // Limits delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {

        // The trip is closed while GPS and the receiver are still set up, so its last state is
        // written before the listeners are removed.
        gpsStop();
        endTrip();
        // Stops the 2.5 s statistics loop; this has no effect if nothing is queued.
        statHandler.removeCallbacks(statisticRun);
        /* Cancel GPS listeners */
        if (mLocService != null) {
            // Removes the status listener added in initGPS and any location updates requested in
            // gpsStart.
            mLocService.removeGpsStatusListener(this);
            mLocService.removeUpdates(this);
        }

        if (brBlueToothReceiver != null) {
            unregisterReceiver(brBlueToothReceiver);
        }

        /* Restart service */
        Intent broadcastIntent = new Intent(START_SERVICE);
        sendBroadcast(broadcastIntent);
    }

    BroadcastReceiver brBlueToothReceiver;
    private Handler startConnectionHandler;
    private Handler statHandler;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        /* For differential between BT */
        switch(BluetoothManager.getInstance().getBluetoothAdapterStatus()) {
            case BluetoothAdapter.STATE_OFF: {
                startForegroundCarService("Bluetooth is off");
                break;
            }
            case BluetoothAdapter.STATE_ON: {
                stopForeground(true);
                // Marks the attempt as queued so a later BtStateOn does not post a second one;
                // with initState at 0 it runs as soon as the main looper is free.
                hasPost = true;
                startConnectionHandler.postDelayed(testConnection, initState);
                initState = 0;
                break;
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;

    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * True between gpsStart and gpsStop, which keeps location updates from being requested twice.
     */
    boolean mGpsIsStarted = false;

    public void startForegroundCarService(String message) {

        // Shows the message with the plain notification icon under NOTIFICATION_ID, which replaces
        // any notification shown earlier.
        startForeground(NOTIFICATION_ID, mNotificationsManager.getNotification(message, R.drawable.ic_notification, 0));
    }

    private long initState = 0;

    /* Switch on listener */
    public void BtStateOn() {
        FileUtilit.getInstance().write("Ivent: BT - On");
        stopForeground(true);
        // Skips posting when an attempt is already queued, for example one from onStartCommand or
        // the 5 s retry in onConnectAdapterFailed.
        if(!hasPost){
            hasPost = true;
            startConnectionHandler.post(testConnection);
        }
    }

    /* Switch off listener */
    public void BtStateOff() {
        FileUtilit.getInstance().write("Ivent: BT - Off");
        // The trip was already closed in BtStateTurningOff; this step only updates the
        // notification and tells the app that Bluetooth is off.
        startForegroundCarService("Bluetooth is off");
        Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
        mIntent.putExtra(COMMAND_OUT, ON_BT_OFF);
        sendAppBroadcast(mIntent);
        FileUtilit.getInstance().write(" --- Session over ---");

    }

    public void BtStateTurningOn() {

    }

    /* Switch turning off listener */
    public void BtStateTurningOff() {
        FileUtilit.getInstance().write("Ivent: BT - Turning Off");
        // GPS and the trip are closed while the adapter is still shutting down, before
        // BluetoothManager cancels its connection.
        gpsStop();
        endTrip();
        BluetoothManager.getInstance().mainCancel();
    }

    /**
     * Cleared only when testConnection runs and finds a known address; if it finds none, the flag
     * stays true.
     */
    boolean hasPost = false;
    /* Starting connection if it is possible */
    Runnable testConnection = new Runnable() {
        @Override
        public void run() {
            // A connection is tried only when BluetoothManager has an address; otherwise nothing
            // happens and no retry is scheduled from here.
            if(BluetoothManager.getInstance().getAddress() != null) {
                FileUtilit.getInstance().write("Ivent: Try to init BT");
                BluetoothManager.getInstance().mainInit(CarServiceHandler.getInstance());
                hasPost = false;
            }
        }
    };


    @Override
    public void onConnectAdapter() {

        // Repeated adapter callbacks while the status is already CONNECTED_TO_ADAPTOR neither
        // broadcast again nor rebuild the notification.
        if(BluetoothManager.getInstance().getStatus() != EnumServiceStatus.CONNECTED_TO_ADAPTOR) {

            FileUtilit.getInstance().write("Ivent: Connected to ADAPTER");
            Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
            mIntent.putExtra(COMMAND_OUT, ON_CONNECT_ADAPTER);
            sendAppBroadcast(mIntent);
            startForeground(NOTIFICATION_ID, mNotificationsManager.getNotification("Connected to the adaptor!", R.drawable.ic_notification_yellow, 1));
            BluetoothManager.getInstance().setStatus(EnumServiceStatus.CONNECTED_TO_ADAPTOR);
        }
    }

    @Override
    public void onConnectAdapterFailed() {
        FileUtilit.getInstance().write("Ivent: Connect adapter failed");
        // The last fix is stored as the end position before endTrip computes and saves the trip.
        if (mLastLocation != null && currentTrip != null) {
            FileUtilit.getInstance().write("Ivent: Set end location point - (Lat: " + mLastLocation.getLatitude() + ", Lon: " + mLastLocation.getLongitude() + ")");
            currentTrip.setEndPosition(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            setPrimeryLocation = false;
        }

        gpsStop();
        endTrip();

        // A retry is queued only while Bluetooth is enabled and no attempt is pending;
        // testConnection runs again after 5000 ms.
        if (BluetoothManager.getInstance().isEnabled()) {
            if(!hasPost) {
                FileUtilit.getInstance().write("Ivent: Start post delayed to init BT");
                hasPost = true;
                startConnectionHandler.postDelayed(testConnection, 5000);
                Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
                mIntent.putExtra(COMMAND_OUT, ON_CONNECT_ADAPTER_FAILED);
                sendAppBroadcast(mIntent);
                stopForeground(true);
                // Resetting to NONE lets the next onConnectAdapter pass its status guard.
                BluetoothManager.getInstance().setStatus(EnumServiceStatus.NONE);
            }

        }
    }

    @Override
    public void onConnectCar() {

        FileUtilit.getInstance().write("Ivent: Connected to the car");
        // SynchronizeTripService is started with START_MODE 0 here and with 1 from endTrip.
        Intent intentSynchro = new Intent(SmartDrivingApp.getContext(), SynchronizeTripService.class);
        intentSynchro.putExtra("START_MODE", 0);
        startService(intentSynchro);
        // Location updates need a prior successful initGPS; without it gpsStart does nothing and
        // the trip gets no positions.
        gpsStart();
        currentTrip = TripLog.getInstance().startTrip();
        FileUtilit.getInstance().write("Ivent: Start new trip");

        // The loop runs until onDestroy; after endTrip clears currentTrip, each tick does nothing.
        statHandler.post(statisticRun);

        Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
        mIntent.putExtra(COMMAND_OUT, ON_CONNECT_CAR);
        sendAppBroadcast(mIntent);

        startForeground(NOTIFICATION_ID, mNotificationsManager.getNotification("Connected to the car!", R.drawable.ic_notification_green, 1));

        // onLocationChanged saves fixes only while the status is CONNECTED_TO_CAR.
        BluetoothManager.getInstance().setStatus(EnumServiceStatus.CONNECTED_TO_CAR);
    }

    @Override
    public void onDisconnectCar() {

        FileUtilit.getInstance().write("Ivent: Disconnected from the car");
        if (mLastLocation != null && currentTrip != null) {
            FileUtilit.getInstance().write("Ivent: Set end location point - (Lat: " + mLastLocation.getLatitude() + ", Lon: " + mLastLocation.getLongitude() + ")");
            currentTrip.setEndPosition(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            setPrimeryLocation = false;
        }

        gpsStop();
        endTrip();

        Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
        mIntent.putExtra(COMMAND_OUT, ON_DISCONNECT_CAR);
        sendAppBroadcast(mIntent);

        startForeground(NOTIFICATION_ID, mNotificationsManager.getNotification("Disconnected from the car!", R.drawable.ic_notification_yellow, 1));

        // Only the car link ended, so the status drops back to the adapter level rather than NONE.
        BluetoothManager.getInstance().setStatus(EnumServiceStatus.CONNECTED_TO_ADAPTOR);
    }

    @Override
    public void onReceiveError(ArrayList<String> array) {

        Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
        mIntent.putExtra(COMMAND_OUT, ON_RECEIVE_ERR);
        // The error strings are passed on under the "ERR" extra as received.
        mIntent.putExtra("ERR", array);
        sendAppBroadcast(mIntent);
    }

    @Override
    public void onReceiveVin(String Vin) {

        // The VIN is stored only when a trip is open but is broadcast either way.
        if (currentTrip != null) {
            currentTrip.setVin(Vin);
        }

        Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
        mIntent.putExtra(COMMAND_OUT, ON_RECEIVE_VIN);
        mIntent.putExtra("VIN", Vin);
        sendAppBroadcast(mIntent);

    }

    @Override
    public void onReceiveMessage() {
        /* Retry GPS initialization if initGPS() failed before */
        if(gpsInitStat == false) {
            initGPS();
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {

        // Passing the previous GpsStatus lets the LocationManager refill that object instead of
        // creating a new one.
        mGpsStatus = mLocService.getGpsStatus(mGpsStatus);
        switch (event) {
            case GpsStatus.GPS_EVENT_STARTED:
                FileUtilit.getInstance().write("Ivent: GPS_EVENT_STARTED");
                break;

            case GpsStatus.GPS_EVENT_STOPPED:
                FileUtilit.getInstance().write("Ivent: GPS_EVENT_STOPPED");
                // Clearing the flag makes the next onReceiveMessage run initGPS again.
                gpsInitStat = false;
                break;

            case GpsStatus.GPS_EVENT_FIRST_FIX:
                FileUtilit.getInstance().write("Ivent: GPS_EVENT_FIRST_FIX");
                break;

            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location loc) {

        double mLatitude = loc.getLatitude();
        double mLongitude = loc.getLongitude();

        // A fix with latitude or longitude exactly 0 is dropped entirely, with no broadcast; for
        // example (0.0, 37.6) is ignored.
        if (mLatitude != 0 && mLongitude != 0) {

            // Only the first valid fix of a trip becomes its start; the flag is reset when the
            // trip ends.
            if (!setPrimeryLocation && currentTrip != null) {
                FileUtilit.getInstance().write("Ivent: Set primary location point - (Lat: " + loc.getLatitude() + ", Lon: " + loc.getLongitude() + ")");
                currentTrip.setStartPosition(loc.getLatitude(), loc.getLongitude());
                setPrimeryLocation = true;
            }

            mLastLocation = loc;
            // The same flag goes into the broadcast, so the app can tell whether this fix was
            // recorded in a trip.
            boolean status = BluetoothManager.getInstance().getStatus() == EnumServiceStatus.CONNECTED_TO_CAR;
            if (status && (currentTrip != null)) {
                LocationRecord Lr = TripLog.getInstance().startLocation();
                Lr.setTripId(currentTrip.getID());
                // The stored timestamp is in seconds, for example 12345678 ms becomes 12345; the
                // broadcast "time" below stays in ms from Location.getTime.
                Lr.setLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), System.currentTimeMillis() / 1000);
                TripLog.getInstance().updateLocation(Lr);
                FileUtilit.getInstance().write("Ivent: Save location to the DB");
                // Each saved fix also moves the trip's end position, so an end point exists even
                // if the disconnect path finds no mLastLocation.
                currentTrip.setEndPosition(mLastLocation.getLatitude(), mLastLocation.getLongitude());
            }

            Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
            mIntent.putExtra(COMMAND_OUT, ON_GET_COORDINAT);
            mIntent.putExtra("latitude", loc.getLatitude());
            mIntent.putExtra("longitude", loc.getLongitude());
            mIntent.putExtra("speed", loc.getSpeed());
            mIntent.putExtra("time", loc.getTime());
            mIntent.putExtra("status", status);
            sendAppBroadcast(mIntent);

        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Функция инициализации. Получает доступ к гпс сервису
     */
    public boolean initGPS() {

        // mLocService is replaced even when GPS turns out to be unavailable and the method returns
        // false.
        mLocService = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        /** Return status of using GPS */
        if (mLocService != null && mLocService.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            mLocProvider = mLocService.getProvider(LocationManager.GPS_PROVIDER);
            if (mLocProvider != null) {
                /* Get status changing */
                mLocService.addGpsStatusListener(this);
                FileUtilit.getInstance().write("Ivent: Add GPS Status listener");
                /** Return start status */
                gpsInitStat = true;
                return true;
            }
        }
        /** Return the end status of GPS */
        return false;
    }

    /**
     * Включаем  слушаетль для GPS.
     */
    private void gpsStart() {
        // Requires a provider found by initGPS; otherwise no updates are requested and
        // mGpsIsStarted stays false.
        if (!mGpsIsStarted && mLocProvider != null && mLocService != null) {
            FileUtilit.getInstance().write("Ivent: Set GPS update settings");
            // Updates arrive at most every 5000 ms and only after a move of at least 10 m.
            mLocService.requestLocationUpdates(mLocProvider.getName(), 5000, 10, this);
            mGpsIsStarted = true;
        }
    }


    /**
     * Останавливаем слушаетль для GPS.
     */
    private synchronized void gpsStop() {
        FileUtilit.getInstance().write("Ivent: Stop GPS");
        // When this is true, mLocService is non-null, because gpsStart checked it before setting
        // the flag.
        if (mGpsIsStarted) {
            mLocService.removeUpdates(this);

            mGpsIsStarted = false;
        }
    }


    protected void endTrip() {
        FileUtilit.getInstance().write("Ivent: End trip");
        // Without an open trip only the log line is written, so calling this twice (for example
        // after a disconnect, then from onDestroy) touches the DB and broadcasts once.
        if (currentTrip != null) {
            double distance = 0;
            int inMotion = 1;

            currentTrip.setEndDate(System.currentTimeMillis() / 1000);
            long start = currentTrip.getStartDate();
            long end = currentTrip.getEndDate();
            long sub = end - start;
            // Dates are in seconds; a trip lasting 30 s or less is deleted with its params and
            // locations, for example start 1000 and end 1025 gives 25 and a deletion.
            if (sub > 30) {
                float speedMax = currentTrip.getSpeedMax();
                float rpmMax = currentTrip.getEngineRpmMax();
                // A longer trip is also deleted when both the recorded max speed and max RPM are
                // still 0.
                if ((speedMax == 0) && (rpmMax == 0)) {
                    TripLog.getInstance().deleteTrip(currentTrip.getID());
                    TripLog.getInstance().deleteAllParams(currentTrip.getID());
                    TripLog.getInstance().deleteAllLocation(currentTrip.getID());
                    FileUtilit.getInstance().write("Ivent: Delete trip with all params and location from the DB");
                } else {
                    // Distance comes from the location records saved for this trip in
                    // onLocationChanged.
                    distance = calcDistance(currentTrip.getID());
                    currentTrip.setDistance(distance);
                    inMotion = 0;
                    currentTrip.setInMotion(inMotion);
                    TripLog.getInstance().updateRecord(currentTrip);
                    FileUtilit.getInstance().write("Ivent: Save trip to the DB");
                }
            } else {
                TripLog.getInstance().deleteTrip(currentTrip.getID());
                TripLog.getInstance().deleteAllParams(currentTrip.getID());
                TripLog.getInstance().deleteAllLocation(currentTrip.getID());
                FileUtilit.getInstance().write("Ivent: Delete trip with all params and location from the DB");
            }
            // Clearing the trip after the DB work makes later callbacks and statistics ticks see
            // no open trip.
            currentTrip = null;
            setPrimeryLocation = false;

            FileUtilit.getInstance().write("Ivent: Start synchronize service");
            // Synchronization starts even when the trip was just deleted.
            Intent intentSynchro = new Intent(SmartDrivingApp.getContext(), SynchronizeTripService.class);
            intentSynchro.putExtra("START_MODE", 1);
            startService(intentSynchro);

            Intent mIntent = new Intent(MAIN_ACTION_FROM_CARSERVICE);
            mIntent.putExtra(COMMAND_OUT, ON_END_TRIP);
            sendAppBroadcast(mIntent);
        }

    }

    Runnable statisticRun = new Runnable() {
        @Override
        public void run() {
            updateTripStatistic();
            // Re-posts itself, so statistics update every 2500 ms until onDestroy removes it.
            statHandler.postDelayed(statisticRun, 2500);

        }
    };

    private void updateTripStatistic() {
        if (currentTrip != null) {
            // Element 0 of the ELM manager's fSpeed, fRPM and fEngRuntime arrays is copied into
            // the trip on each tick.
            float max = CarServiceHandler.getInstance().getElmManager().fSpeed[0];
            currentTrip.setSpeedMax(max);
            max = CarServiceHandler.getInstance().getElmManager().fRPM[0];
            currentTrip.setEngineRpmMax(max);
            int time = (int) CarServiceHandler.getInstance().getElmManager().fEngRuntime[0];
            // Runtime is whole seconds split into hh:mm:ss; for example 3725 gives "01", "02" and
            // "05", so "01:02:05"; hours above 99 print with more digits.
            String hh = String.format("%02d", time / 3600);
            String mm = String.format("%02d", time % 3600 / 60);
            String ss = String.format("%02d", time % 60);
            currentTrip.setEngineRuntime(String.format("%s:%s:%s", hh, mm, ss));
            // Keeps the end date current while the trip is open; endTrip sets it again before
            // measuring duration.
            currentTrip.setEndDate(System.currentTimeMillis() / 1000);
        }
    }

    private double calcDistance(int TripID) {
        List<LocationRecord> allCoord = TripLog.getInstance().readAllLocationRecords(TripID);
        List<LatLng> points = new ArrayList<LatLng>();
        for (int i = 0; i < allCoord.size(); i++) {
            points.add(new LatLng(allCoord.get(i).getLat(),  allCoord.get(i).getLon()));
        }
        // Points keep the order the DB returns them in, and computeLength sums the segment lengths
        // in meters; fewer than two points give 0.
        return SphericalUtil.computeLength(points);
    }

}
