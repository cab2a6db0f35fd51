/*
 * Runs a self-rescheduling sync loop on the service's Handler. Each run of startSynchro either
 * uploads the next stage of pending local trips, or, when the trip store returns no list,
 * downloads the user's recent trips from the server. An upload moves a trip through four stages:
 * create on server, parameter batches, coordinate batches, then a final PUT. Each stage is
 * advanced in TripLog only on a reply with status 1, and every request callback posts startSynchro
 * again. A download starts only when mRecvFromSrv was clear; it inserts unknown trips, fetches
 * their params and coords in chained requests, and ends either by releasing the flag or through
 * ClearDB, which releases it and waits 20 minutes. onStartCommand starts or stops the loop
 * according to its START_MODE extra.
 */
package com.drarator.smartdrivingapp.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.drarator.smartdrivingapp.SmartDrivingApp;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.network.SdaHttp;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.ParamsRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;
import com.drarator.smartdrivingapp.utils.FileUtilit;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The background service performs exchange data between the local database on
 * mobile device and the SDA server.
 */
public class SynchronizeTripService extends Service {
    /**
     * Prefix for every log tag; each method appends its own signature text to it.
     */
    private static final String TAG = SynchronizeTripService.class.getName();

    public static final String START_SERVICE = "com.drarator.smartdrivingapp.services.SynchronizeTripService";

    /**
     * Values expected in the START_MODE extra of the start intent. START's value 1 is also
     * returned from onStartCommand, where it equals Service.START_STICKY.
     */
    public final int STOP = 0;
    public final int START = 1;

    /**
     * Stage codes compared with TripRecord.getServer() in run(). Their order is the upload order:
     * create the trip, send params, send coordinates, send the closing update.
     */
    private static final int START_TRANSFER = 0;
    private static final int PARAMS_TRANSFER = 1;
    private static final int COORDS_TRANSFER = 2;
    private static final int END_TRANSFER = 3;

    /**
     * Value returned by the latest onStartCommand; it starts at STOP (0) and keeps its old value
     * when START_MODE carries a number that matches no case.
     */
    private int MODE = STOP;

    /**
     * Created in onCreate, so it posts to the looper of the thread that created the service. Every
     * retry and every request callback re-enters the loop through this handler.
     */
    private Handler synchroHandler;

    /**
     * Guards the download branch. run() sets it with getAndSet(true), so a second download cannot
     * start while one holds it. It is cleared by the download's last step, by its failure paths or
     * by ClearDB.onPostExecute.
     */
    private AtomicBoolean mRecvFromSrv;

    /**
     * Set in onDestroy. A request still in flight can post startSynchro from its callback after
     * that, and run() then does nothing.
     */
    private boolean mDestroyed;

    /**
     * Instantiates a new synchronize trip service.
     */
    public SynchronizeTripService() {

    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service: no binder is offered, so clients can only control it through
        // intents.
        return null;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Both are created here, before the first onStartCommand can post a run.
        mRecvFromSrv = new AtomicBoolean(false);
        synchroHandler = new Handler();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        // Removes queued posts of startSynchro. A request already in flight can still post it from
        // its callback, so run() checks mDestroyed.
        synchroHandler.removeCallbacks(startSynchro);
        mDestroyed = true;

        super.onDestroy();
    }

    /**
     * Task Synchronization for the user trip data.
     */
    Runnable startSynchro = new Runnable() {

        /*
         * (non-Javadoc)
         *
         * @see java.lang.Runnable#run()
         */
        @Override
        public void run() {

            if (mDestroyed) return;
            // Without a connected network no database work is done; the round is simply retried
            // after 600000 ms, which is 10 minutes.
            if (!isOnline()) {
                synchroHandler.postDelayed(startSynchro, 600000);
            } else {
                // Log tag for messages written by this round.
                String tag = TAG
                        + ".onStartCommand(Intent intent, int flags, int startId)";
                ArrayList<TripRecord> oldTrips = new ArrayList<>();
                try {
                    // Reads pending local trips with the argument 1. A null result (rather than an
                    // exception) selects the download branch below.
                    oldTrips = TripLog.getInstance().getNOldTrip(1);
                } catch (Exception e) {
                    Log.e(tag, "SQLiteException: " + e.getMessage());
                    // Neither step can run this round: try again in 10 minutes.
                    synchroHandler.postDelayed(startSynchro, 600000);
                    return;
                }

                // Each trip is dispatched by its stored stage. Every send method posts exactly one
                // further run on all of its paths, either at once, after a delay or from its
                // request callback, so the loop keeps going until no trips are pending.
                if (oldTrips != null) {
                    int len = oldTrips.size();
                    for (int i = 0; i < len; i++) {
                        // Stage 0 creates the trip on the server, stage 1 uploads params, stage 2
                        // uploads coordinates and stage 3 sends the closing update.
                        switch (oldTrips.get(i).getServer()) {
                            case START_TRANSFER:
                                sendToServer(oldTrips.get(i));
                                FileUtilit.getInstance().write("Ivent: Try to create new trip on server");
                                break;
                            case PARAMS_TRANSFER:
                                // 512 is the batch size. The same number is later used to detect
                                // the final, shorter batch.
                                sendToServerParams(oldTrips.get(i), 512);
                                break;
                            case COORDS_TRANSFER:
                                sendToServerLocation(oldTrips.get(i), 512);
                                break;
                            case END_TRANSFER:
                                sendToServerEndSync(oldTrips.get(i));
                                break;
                            default:
                                // An unknown stage leaves the record unchanged and schedules the
                                // next round immediately.
                                Log.e(tag,
                                        "Unknown data in field \"server\" for Records table!");
                                synchroHandler.post(startSynchro);
                        }
                    }
                } else if (!mRecvFromSrv.getAndSet(true)) {
                    String usrID = UserStore.getInstance().getUserID();
                    // Without a user ID there is no download URL. The flag is released so that the
                    // retry 10 minutes later can take it again.
                    if (!usrID.isEmpty()) {
                        beginSyncFromServerNLastTrips(10, usrID);
                    } else {
                        Log.e(tag, "Not set user id!");
                        mRecvFromSrv.set(false);
                        synchroHandler.postDelayed(startSynchro, 600000);
                    }
                }
            }
        }
    };

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onStartCommand(android.content.Intent, int,
     * int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent, which the system passes when it recreates a sticky service, stops the
        // service instead of resuming the sync.
        if (intent == null) {
            MODE = START_NOT_STICKY;
            synchroHandler.removeCallbacks(startSynchro);
            stopSelf();
        } else {
            // An intent without START_MODE is treated like STOP.
            if (intent.hasExtra("START_MODE")) {
                // Only 0 and 1 match a case. Any other number changes nothing, and the previous
                // MODE is returned.
                switch (intent.getIntExtra("START_MODE",
                        STOP)) {
                    case STOP:
                        MODE = START_NOT_STICKY;
                        synchroHandler.removeCallbacks(startSynchro);
                        stopSelf();
                        break;
                    case START:
                        // Returning 1 asks the system to recreate the service after it is killed.
                        // The recreated service then gets a null intent and stops itself.
                        MODE = START;
                        // onCreate has already built the handler, so this branch only matters if
                        // onCreate did not run first.
                        if (synchroHandler == null) {
                            synchroHandler = new Handler();
                        }
                        // Each START intent posts one more immediate run, even if a loop started
                        // by an earlier intent is still going.
                        synchroHandler.post(startSynchro);
                        break;
                }
            } else {
                MODE = START_NOT_STICKY;
                synchroHandler.removeCallbacks(startSynchro);
                stopSelf();
            }
        }

        // Tells the system whether to restart the service.
        return MODE;
    }

    /**
     * Sends the information to the server for end of trip
     *
     * @param tripRecord - the local trip
     */
    private void sendToServerEndSync(final TripRecord tripRecord) {
        String tag = TAG + ".sendToServerEndSync(TripRecord tripRecord)";

        // The user ID goes into the body, so without it the trip stays in stage 3 and is retried
        // in 10 minutes.
        if (UserStore.getInstance().getUserID().isEmpty()) {
            Log.e(tag, "Not set user id!");
            synchroHandler.postDelayed(startSynchro, 600000);
        } else {
            // The server ID, stored by sendToServer when the trip was created, names the trip in
            // both the body and the URL.
            final String serverID = tripRecord.getServerID().toString();

            // The body repeats the user, VIN and server ID and sets synchronized to true. A JSON
            // error skips the request and retries at once.
            JSONObject endSyncTrip = new JSONObject();
            try {
                endSyncTrip.put("su_id", UserStore.getInstance().getUserID());
                endSyncTrip.put("vinCode", tripRecord.getVin());
                endSyncTrip.put("id", serverID);
                endSyncTrip.put("synchronized", true);
            } catch (JSONException e1) {
                Log.e(tag, "JSONException: " + e1.getMessage());
                synchroHandler.post(startSynchro);
                return;
            }

            // Path relative to whatever base SdaHttp uses; the request is a PUT on the trip
            // created earlier.
            String url = "trip/" + serverID;

            StringEntity entity;
            try {
                // The body is encoded as UTF-8, and the header below declares that charset.
                entity = new StringEntity(endSyncTrip.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e1) {
                Log.e(tag, e1.getMessage());
                synchroHandler.post(startSynchro);
                return;
            }

            entity.setContentType(new BasicHeader("Content-Type",
                    "application/json; charset=UTF-8"));

            // Asynchronous. The method returns at once, and the callbacks below decide the next
            // round.
            SdaHttp.put(SmartDrivingApp.getContext(), url, entity,
                    "application/json", new AsyncHttpResponseHandler() {

                        /*
                         * (non-Javadoc)
                         *
                         * @see com.loopj.android.http.AsyncHttpResponseHandler
                         * #onSuccess(int, org.apache.http.Header[], byte[])
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers,
                                              byte[] responce) {

                            if (responce != null) {
                                String ansver = new String(responce);
                                if (!ansver.isEmpty()) {
                                    JSONObject result;

                                    try {
                                        result = new JSONObject(ansver);
                                        // Only status 1 moves the record to state "4". Any other
                                        // reply, an empty body or bad JSON leaves it in stage 3,
                                        // so the next round sends the same PUT again.
                                        if (result.optInt("status") == 1) {
                                            TripLog.getInstance()
                                                    .updateStateInRecord(
                                                            tripRecord, "4");
                                            FileUtilit.getInstance().write("Ivent: Sync trip on server completed");
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Posted after every success reply, whatever its content, so the loop
                            // continues.
                            synchroHandler.post(startSynchro);
                        }

                        /*
                         * (non-Javadoc)
                         *
                         * @see com.loopj.android.http.AsyncHttpResponseHandler
                         * #onFailure(int, org.apache.http.Header[], byte[],
                         * java.lang.Throwable)
                         */
                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responce,
                                              Throwable error) {

                            // Both failure branches only log; the next round starts immediately,
                            // with no delay between repeated failures.
                            if (responce == null) {
                                if (error != null) {
                                    FileUtilit.getInstance().write("Ivent: End sync error = " + error.toString());
                                    Log.e(tag, error.toString());
                                } else {
                                    Log.e(tag,
                                            "Unknown error code for request!!!");
                                }
                                synchroHandler.post(startSynchro);
                            } else {
                                String ansver = new String(responce);
                                if (!ansver.isEmpty()) {
                                    Log.e(tag, ansver);
                                } else {
                                    Log.e(tag,
                                            "Unknown error code for request!!!");
                                }
                                synchroHandler.post(startSynchro);
                            }
                        }
                    });
            // Written as soon as the request is queued, before any reply arrives.
            FileUtilit.getInstance().write("Ivent: Edit trip id = " + serverID + " on the server");
        }
    }

    /**
     * Sends the information to the server to start trip
     *
     * @param tripRecord - the local trip
     */
    private void sendToServer(final TripRecord tripRecord) {
        String tag = TAG + ".sendToServer(TripRecord tripRecord)";

        // Without a user ID the trip stays in stage 0 and is retried after 10 minutes.
        if (!UserStore.getInstance().getUserID().isEmpty()) {
            // The request body comes from the trip record itself.
            JSONObject oneTrip = tripRecord.makeOneTrip();
            String url = "trip";

            StringEntity entity;
            try {
                entity = new StringEntity(oneTrip.toString(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.e(tag, e.getMessage());
                synchroHandler.post(startSynchro);
                return;
            }

            entity.setContentType(new BasicHeader("Content-Type",
                    "application/json; charset=UTF-8"));

            // A POST to "trip" asks the server to create the trip. Its reply should carry the new
            // server ID in data.id.
            SdaHttp.post(SmartDrivingApp.getContext(), url, entity,
                    "application/json", new AsyncHttpResponseHandler() {

                        /*
                         * (non-Javadoc)
                         *
                         * @see com.loopj.android.http.AsyncHttpResponseHandler
                         * #onSuccess(int, org.apache.http.Header[], byte[])
                         */
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responce) {
                            if (responce != null) {
                                String ansver = new String(responce);
                                if (!ansver.isEmpty()) {
                                    JSONObject result;

                                    try {
                                        result = new JSONObject(ansver);
                                        // A status-1 reply without a "data" object throws
                                        // JSONException, which is caught below; that path also
                                        // ends by posting the next round.
                                        if (result.optInt("status") == 1) {
                                            JSONObject childJSONObj = result.getJSONObject("data");
                                            String server_ID = childJSONObj.optString("id");
                                            // A missing or empty id leaves the record unchanged,
                                            // so the same create request is sent again on the next
                                            // round.
                                            if (server_ID.isEmpty()) {
                                                Log.e(tag, "Server not return trip ID");
                                                synchroHandler.post(startSynchro);
                                                return;
                                            } else {
                                                // Later stages need this ID for their URLs and
                                                // bodies: sendToServerParams and
                                                // sendToServerLocation skip a record whose server ID
                                                // is null.
                                                TripLog.getInstance().updateServerIDInRecord(tripRecord, server_ID);
                                                FileUtilit.getInstance().write("Ivent: New trip on server created");
                                            }
                                        }
                                    } catch (JSONException e2) {
                                        e2.printStackTrace();
                                    }

                                }
                            }
                            // Also reached after an empty answer, parse errors and statuses other
                            // than 1, so those cases retry on the next round.
                            synchroHandler.post(startSynchro);
                        }

                        /*
                         * (non-Javadoc)
                         *
                         * @see com.loopj.android.http.AsyncHttpResponseHandler
                         * #onFailure(int, org.apache.http.Header[], byte[],
                         * java.lang.Throwable)
                         */
                        @Override
                        public void onFailure(int statusCode,
                                              Header[] headers, byte[] responce,
                                              Throwable error) {

                            // Network or HTTP failures leave the trip in stage 0; the next round
                            // sends the create request again.
                            if (responce == null) {
                                if (error != null) {
                                    FileUtilit.getInstance().write("Ivent: Create new trip on server error = " + error.toString());
                                    Log.e(tag, error.toString());
                                } else {
                                    Log.e(tag,
                                            "Unknown error code for request!!!");
                                }
                                synchroHandler.post(startSynchro);
                            } else {
                                String ansver = new String(responce);
                                if (!ansver.isEmpty()) {
                                    Log.e(tag, ansver);
                                } else {
                                    Log.e(tag,
                                            "Unknown error code for request!!!");
                                }
                                synchroHandler.post(startSynchro);
                            }
                        }
                    });
        } else {
            // No user ID: wait 10 minutes, matching the other user-ID checks.
            synchroHandler.postDelayed(startSynchro, 600000);
        }
    }

    /**
     * Sends the information to the server for the parameters of the trip
     *
     * @param tripRecord  - the local trip
     * @param countParams - the number of entries in the parameter table for the
     *                    identification of this trip, during a single
     *                    transmission
     */
    private void sendToServerParams(final TripRecord tripRecord,
                                    final int countParams) {
        String tag = TAG
                + ".sendToServerParams(TripRecord tripRecord, int countParams)";

        JSONArray paramsToSend = new JSONArray();
        final ArrayList<ParamsRecord> listParams;

        try {
            // Reads up to countParams parameter rows for this trip by its local ID. A database
            // error skips the round and retries at once.
            listParams = TripLog.getInstance().getNParamsRecords(
                    tripRecord.getID(), countParams);
        } catch (Exception e) {
            Log.e(tag, "SQLiteException: " + e.getMessage());
            synchroHandler.post(startSynchro);
            return;
        }

        // A null list means nothing is left to send, so the stage advances without a request (see
        // the else branch below).
        if (listParams != null) {
            // The server ID is part of the URL and of each row's body. Without it the record is
            // logged and retried, and the stage is not changed.
            if (tripRecord.getServerID() != null) {
                int len = listParams.size();
                for (int j = 0; j < len; j++) {
                    ParamsRecord record = listParams.get(j);
                    // Each row is serialised with the trip's server ID and VIN and added to one
                    // JSON array, so a single POST carries the whole batch.
                    paramsToSend.put(record.makeOneParamsRecord(tripRecord.getServerID().toString(), tripRecord.getVin()));
                }

                // Params go to trips/{serverID}/data as one JSON array.
                String url = "trips/" + tripRecord.getServerID().toString() + "/data";

                StringEntity entity = null;
                try {
                    entity = new StringEntity(paramsToSend.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The entity is null only when the UTF-8 encoding failed; nothing is sent and the
                // next round retries.
                if (entity == null) {
                    synchroHandler.post(startSynchro);
                } else {
                    entity.setContentType(new BasicHeader("Content-Type",
                            "application/json; charset=UTF-8"));

                    SdaHttp.post(SmartDrivingApp.getContext(), url, entity,
                            "application/json", new AsyncHttpResponseHandler() {

                                /*
                                 * (non-Javadoc)
                                 *
                                 * @see com.loopj.android.http.AsyncHttpResponseHandler
                                 * #onSuccess(int, org.apache.http.Header[], byte[])
                                 */
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responce) {
                                    if (responce != null) {
                                        String ansver = new String(responce);
                                        if (!ansver.isEmpty()) {
                                            JSONObject result;
                                            try {
                                                result = new JSONObject(ansver);
                                                if (result.optInt("status") == 1) {
                                                    // The stage can advance only after the local batch
                                                    // update succeeds. If it fails, the same rows are
                                                    // read again later.
                                                    if (TripLog.getInstance().batchUpdateStateInParams(listParams)) {
                                                        // A batch shorter than countParams is taken as the
                                                        // last one. For example, reads of 512, 512 and 76
                                                        // rows advance the trip to state "2" only after the
                                                        // third reply. A final batch of exactly 512 rows
                                                        // leaves the stage for a later round to settle.
                                                        if (listParams.size() < countParams) {
                                                            TripLog.getInstance().updateStateInRecord(tripRecord, "2");
                                                            FileUtilit.getInstance().write("Ivent: Params sending completed");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Posted after every success reply, so the next batch or the
                                    // next stage follows at once.
                                    synchroHandler.post(startSynchro);
                                }

                                /*
                                 * (non-Javadoc)
                                 *
                                 * @see com.loopj.android.http.AsyncHttpResponseHandler
                                 * #onFailure(int, org.apache.http.Header[], byte[],
                                 * java.lang.Throwable)
                                 */
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responce, Throwable error) {
                                    // On failure no rows are marked and the stage stays the same,
                                    // so the same batch is read and sent again on the next round.
                                    if (responce == null) {
                                        if (error != null) {
                                            Log.e(tag, error.toString());
                                            FileUtilit.getInstance().write("Ivent: Send params error = " + error.toString());
                                        } else {
                                            Log.e(tag,
                                                    "Unknown error code for request!!!");
                                        }
                                        synchroHandler.post(startSynchro);
                                    } else {
                                        String ansver = new String(responce);
                                        if (!ansver.isEmpty()) {
                                            Log.e(tag, ansver);
                                        } else {
                                            Log.e(tag, "Unknown error code for request!!!");
                                        }
                                        synchroHandler.post(startSynchro);
                                    }
                                }
                            });
                    // Logged when the request is queued, not when it succeeds.
                    FileUtilit.getInstance().write("Ivent: Send params for trip id = " + tripRecord.getServerID());

                }
            } else {
                Log.e(tag, "Not set server_id for record!");
                synchroHandler.post(startSynchro);
            }
        } else {
            // No rows were returned, so the params stage is closed here and the next round moves
            // on to coordinates.
            TripLog.getInstance().updateStateInRecord(tripRecord, "2");
            synchroHandler.post(startSynchro);
        }
    }

    /**
     * Sends the information to the server for GPS coordinate trip
     *
     * @param tripRecord    - the local trip
     * @param countLocation - the number of entries in the GPS table for the
     *                      identification of this trip, during a single
     *                      transmission
     */
    private void sendToServerLocation(final TripRecord tripRecord,
                                      final int countLocation) {
        String tag = TAG
                + ".sendToServerLocation(TripRecord tripRecord, int countLocation)";

        JSONArray locationToSend = new JSONArray();
        final ArrayList<LocationRecord> listLocation;

        try {
            // Same batching as the params stage, but it reads location rows for the local trip ID.
            listLocation = TripLog.getInstance().getNLocationRecords(
                    tripRecord.getID(), countLocation);
        } catch (Exception e) {
            Log.e(tag, "SQLiteException: " + e.getMessage());
            synchroHandler.post(startSynchro);
            return;
        }

        // A null list closes the stage directly (see the else branch); a missing server ID is
        // logged and retried without changing the stage.
        if (listLocation != null) {
            if (tripRecord.getServerID() != null) {
                int len = listLocation.size();
                for (int j = 0; j < len; j++) {
                    LocationRecord record = listLocation.get(j);
                    // Location rows are serialised with the server ID only; no VIN is added,
                    // unlike params.
                    locationToSend.put(record.makeOneLocationRecord(tripRecord.getServerID().toString()));
                }

                // Coordinates go to trips/{serverID}/coords.
                String url = "trips/" + tripRecord.getServerID().toString() + "/coords";

                StringEntity entity = null;
                try {
                    entity = new StringEntity(locationToSend.toString(), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // The entity is null only after an encoding failure; nothing is sent and the next
                // round retries.
                if (entity == null) {
                    synchroHandler.post(startSynchro);
                } else {
                    entity.setContentType(new BasicHeader("Content-Type",
                            "application/json; charset=UTF-8"));

                    SdaHttp.post(SmartDrivingApp.getContext(), url, entity,
                            "application/json", new AsyncHttpResponseHandler() {

                                /*
                                 * (non-Javadoc)
                                 *
                                 * @see com.loopj.android.http.AsyncHttpResponseHandler
                                 * #onSuccess(int, org.apache.http.Header[], byte[])
                                 */
                                @Override
                                public void onSuccess(int statusCode,
                                                      Header[] headers, byte[] responce) {

                                    if (responce != null) {
                                        String ansver = new String(responce);
                                        if (!ansver.isEmpty()) {
                                            JSONObject result;
                                            try {
                                                result = new JSONObject(ansver);
                                                // The trip moves to state "3" only with status 1, a
                                                // successful local batch update and a batch shorter
                                                // than countLocation. Example: reads of 512 and 30
                                                // rows advance the stage after the second reply.
                                                if (result.optInt("status") == 1) {
                                                    if (TripLog
                                                            .getInstance()
                                                            .batchUpdateStateInLocation(
                                                                    listLocation)) {
                                                        if (listLocation.size() < countLocation) {
                                                            TripLog.getInstance().updateStateInRecord(tripRecord, "3");
                                                            FileUtilit.getInstance().write("Ivent: Location sending completed");
                                                        }
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                    // Posted after every success reply, so the loop continues with
                                    // the next batch or the closing update.
                                    synchroHandler.post(startSynchro);
                                }

                                /*
                                 * (non-Javadoc)
                                 *
                                 * @see com.loopj.android.http.AsyncHttpResponseHandler
                                 * #onFailure(int, org.apache.http.Header[], byte[],
                                 * java.lang.Throwable)
                                 */
                                @Override
                                public void onFailure(int statusCode,
                                                      Header[] headers, byte[] responce,
                                                      Throwable error) {

                                    // Failures leave the rows and the stage unchanged, so the same
                                    // batch is sent again on the next round.
                                    if (responce == null) {
                                        if (error != null) {
                                            FileUtilit.getInstance().write("Ivent: Send location error = " + error.toString());
                                            Log.e(tag, error.toString());
                                        } else {
                                            Log.e(tag,
                                                    "Unknown error code for request!!!");
                                        }
                                        synchroHandler.post(startSynchro);
                                    } else {
                                        String ansver = new String(responce);
                                        if (!ansver.isEmpty()) {
                                            Log.e(tag, ansver);
                                        } else {
                                            Log.e(tag,
                                                    "Unknown error code for request!!!");
                                        }
                                        synchroHandler.post(startSynchro);
                                    }
                                }
                            });
                    // Written as soon as the request is queued.
                    FileUtilit.getInstance().write("Ivent: Send location for trip id = " + tripRecord.getServerID());
                }
            } else {
                Log.e(tag, "Not set server_id for record!");
                synchroHandler.post(startSynchro);
            }
        } else {
            // No location rows are left, so the stage is closed without a request and the next
            // round sends the closing update.
            TripLog.getInstance().updateStateInRecord(tripRecord, "3");
            synchroHandler.post(startSynchro);
        }
    }

    /**
     * Checks the availability to connect to network.
     *
     * @return true - if connected success, false - if can't not connect.
     */
    public boolean isOnline() {
        // Scans every network the ConnectivityManager reports and returns true at the first
        // connected Wi-Fi or mobile one. Any other connected type counts as offline here.
        boolean connected = false;

        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo info[] = cm.getAllNetworkInfo();
            if (info != null) {
                for (NetworkInfo aNfo : info) {
                    if (aNfo.getType() == ConnectivityManager.TYPE_WIFI && aNfo.isConnected()) {
                        connected = true;
                        break;
                    } else if (aNfo.getType() == ConnectivityManager.TYPE_MOBILE && aNfo.isConnected()) {
                        connected = true;
                        break;
                    }
                }
            }
        }

        return connected;
    }

    /**
     * Convert JSON document to trip record.
     *
     * @param data - the JSON object.
     * @return the trip record, or null if the conversion can't be done.
     */
    private TripRecord convertJSONToTripRecord(JSONObject data) {

        // Builds a TripRecord from one element of the lastTrips answer, or returns null when it
        // has no usable id.
        TripRecord result = null;
        int serverID;
        double end_lat = 0, end_lon = 0, start_lat = 0, start_lon = 0;

        // A missing or JSON-null id rejects the element. optInt gives -1 when the value is not a
        // number, for example "abc", and that also rejects it.
        if (!data.isNull("id")) {

            serverID = data.optInt("id", -1);
            if (serverID != -1) {
                result = new TripRecord();
                result.setServerID(serverID);
            } else
                return null;

            // Each field is optional. An absent or null field leaves the TripRecord default
            // untouched.
            if (!data.isNull("vinCode")) {
                result.setVin(data.optString("vinCode"));
            }
            if (!data.isNull("startDate")) {
                result.setStartDate(data.optLong("startDate"));
            }
            if (!data.isNull("endDate")) {
                result.setEndDate(data.optLong("endDate"));
            }
            if (!data.isNull("distance")) {
                result.setDistance(data.optDouble("distance"));
            }
            if (!data.isNull("maxSpeed")) {
                // Speeds and RPM arrive as doubles and are narrowed to float for the record.
                result.setSpeedMax(Double
                        .valueOf(data.optDouble("maxSpeed"))
                        .floatValue());
            }
            if (!data.isNull("maxRpm")) {
                result.setEngineRpmMax(Double
                        .valueOf(data.optDouble("maxRpm"))
                        .floatValue());
            }
            if (!data.isNull("engineRuntime")) {
                result.setEngineRuntime(data.optString("engineRuntime"));
            }
            // A missing coordinate stays 0, so a trip with no start data gets the start position
            // 0,0.
            if (!data.isNull("startLatitude"))
                start_lat = data.optDouble("startLatitude");
            if (!data.isNull("startLongitude"))
                start_lon = data.optDouble("startLongitude");
            if (!data.isNull("endLatitude"))
                end_lat = data.optDouble("endLatitude");
            if (!data.isNull("endLongitude"))
                end_lon = data.optDouble("endLongitude");
            // Positions are set even when all four values are absent.
            result.setStartPosition(start_lat, start_lon);
            result.setEndPosition(end_lat, end_lon);

        } else {
            return null;
        }

        return result;
    }

    /**
     * Sends to the server a request to get the last trips for the same user who
     * is logged in.
     *
     * @param countTrips - number of trips.
     * @param userID - user ID string.
     */
    private void beginSyncFromServerNLastTrips(int countTrips, final String userID) {
        String tag = TAG + ".beginSyncFromServerNLastTrips(int countTrips)";

        // Requests the user's most recent trips. countTrips is sent as the limit query parameter,
        // and run() passes 10.
        String url = "users/" + userID + "/lastTrips";

        RequestParams params = new RequestParams();
        params.put("limit", countTrips);

        SdaHttp.get(url, params, new AsyncHttpResponseHandler() {

            /*
             * (non-Javadoc)
             *
             * @see
             * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int,
             * org.apache.http.Header[], byte[])
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responce) {
                // Collects the converted trips. Every exit of this callback either hands them on,
                // starts ClearDB or releases the guard.
                ArrayList<TripRecord> listResult = new ArrayList<>();
                if (responce != null) {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        JSONArray result;

                        try {
                            // This answer is a bare JSON array, unlike the other replies, which
                            // are objects with a status field.
                            result = new JSONArray(ansver);

                            int len = result.length();
                            for (int j = 0; j < len; j++) {
                                // Elements without a usable id are skipped. An element that is not
                                // an object throws and abandons the whole answer through the
                                // catch.
                                TripRecord localRecord = convertJSONToTripRecord(result.getJSONObject(j));
                                if (localRecord != null) {
                                    listResult.add(localRecord);
                                }
                            }
                            // If at least one trip is valid, the local save and the per-trip
                            // downloads start. Otherwise ClearDB runs, and it releases the guard
                            // and schedules the next round after 20 minutes.
                            if (listResult.size() > 0) {
                                endSyncFromServerNLastTrips(listResult);
                                return;
                            } else {
                                new ClearDB().execute();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Reached for a null or empty body or for unparsable JSON: the guard is released
                // and the loop continues at once.
                mRecvFromSrv.set(false);
                synchroHandler.post(startSynchro);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responce, Throwable error) {

                // Every failure branch releases the guard before posting, so a later round can try
                // the download again.
                if (responce == null) {
                    if (error != null) {
                        Log.e(tag, error.toString());
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                } else {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        Log.e(tag, ansver);
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                }
            }
        });
    }

    /**
     * Saves the record of new data from the server.
     *
     * @param listTripRecords - list of trips for write in database.
     */
    private void endSyncFromServerNLastTrips(
            ArrayList<TripRecord> listTripRecords) {
        // Saves the trips that are not yet in the local store and starts a params-then-coords
        // download chain for each of them.
        int len = listTripRecords.size();
        TripRecord workTrip;
        TripRecord localDBTrip;
        Boolean presentInserts = false;
        TripRecord lastNewTrip = null;

        for (int i = 0; i < len; i++) {
            workTrip = listTripRecords.get(i);
            // Existing trips are found by server ID, so trips already stored locally are neither
            // inserted again nor downloaded again.
            localDBTrip = TripLog.getInstance().getOneTrip(
                    workTrip.getServerID().toString());
            if (localDBTrip == null) {
                // A failed insert skips the trip: no chain is started for it, and it does not
                // count toward presentInserts.
                if (TripLog.getInstance().insertInRecord(workTrip)) {
                    presentInserts = true;
                    // Only the last newly inserted trip passes true (after the loop). That chain
                    // releases mRecvFromSrv or starts the cleanup, while the other chains never
                    // touch the guard.
                    if (lastNewTrip != null) syncFromServerGetParamsTrip(lastNewTrip, false);
                    lastNewTrip = workTrip;
                }
            }
        }
        // With new trips A, B and C, the loop starts A and B with false, and C is started here
        // with true. With a single new trip, only this call runs.
        if (lastNewTrip != null) syncFromServerGetParamsTrip(lastNewTrip, true);

        // If nothing was inserted, no chain exists to release the guard, so ClearDB releases it
        // and schedules the next round in 20 minutes.
        if (!presentInserts) {
            new ClearDB().execute();
        }
    }

    /**
     * Sends to the server a request to get the parameters for the trip.
     *
     * @param currentTrip - the current trip
     */
    private void syncFromServerGetParamsTrip(final TripRecord currentTrip,
                                             final boolean lastOrNot) {
        // Downloads a trip's parameter rows and, if they are saved, continues to its coordinates.
        // Only the chain with lastOrNot true releases mRecvFromSrv or reaches ClearDB.
        String tag = TAG + ".syncFromServerGetParamsTrip()";

        // Params are fetched from trip/{serverID}/data.
        String url = "trip/" + currentTrip.getServerID() + "/data";
        SdaHttp.get(url, new AsyncHttpResponseHandler() {

            /*
             * (non-Javadoc)
             *
             * @see
             * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int,
             * org.apache.http.Header[], byte[])
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responce) {
                ArrayList<ParamsRecord> listResult = new ArrayList<>();
                // An empty answer ends the chain for this trip as a failure does.
                if ((responce == null || responce.length == 0) && lastOrNot) {
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                }
                // The body must be a JSON object. Rows are taken only when its status is 1; any
                // other status leaves the list empty.
                if (responce != null) {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        JSONObject result;
                        try {
                            result = new JSONObject(ansver);
                            if (result.optInt("status") == 1) {
                                JSONArray data = result.getJSONArray("data");
                                int len = data.length();
                                for (int j = 0; j < len; j++) {
                                    // Each row is tied to the local trip ID, not to the server ID.
                                    ParamsRecord localRecord = convertJSONToParamRecord(
                                            data.getJSONObject(j),
                                            currentTrip.getID().intValue());
                                    if (localRecord != null) {
                                        listResult.add(localRecord);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // For the last chain, unparsable JSON releases the guard and retries
                            // after 60000 ms, which is one minute. Other chains just stop.
                            if (lastOrNot) {
                                mRecvFromSrv.set(false);
                                synchroHandler.postDelayed(
                                        startSynchro, 60000);
                            }

                            return;
                        }

                        // When the rows are stored, the trip is marked "2" and its coordinates are
                        // fetched with the same lastOrNot flag. The guard is then released later
                        // in that chain.
                        if (listResult.size() > 0) {
                            if (TripLog.getInstance().batchInsertInParams(
                                    listResult)) {
                                TripLog.getInstance().updateStateInRecord(
                                        currentTrip, "2");
                                if (lastOrNot) {
                                    syncFromServerGetCoordsTrip(currentTrip, true);
                                } else {
                                    syncFromServerGetCoordsTrip(currentTrip, false);
                                }
                            } else if (lastOrNot) {
                                mRecvFromSrv.set(false);
                                synchroHandler.post(startSynchro);
                            }
                        } else if (lastOrNot) {
                            mRecvFromSrv.set(false);
                            synchroHandler.post(startSynchro);
                        }
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responce, Throwable error) {


                // Failure ends the chain. For the last trip the guard is released first, and then
                // the error is logged.
                if (lastOrNot) {
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                }

                if (responce == null) {
                    if (error != null) {
                        Log.e(tag, error.toString());
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }

                } else {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        Log.e(tag, ansver);
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }

                }
            }
        });
    }

    /**
     * Convert JSON document to params record.
     *
     * @param data
     * @param localTripID
     * @return the params record.
     */
    private ParamsRecord convertJSONToParamRecord(JSONObject data,
                                                  long localTripID) {
        // Always returns a record, so the null checks done by its caller never skip a row.
        ParamsRecord result = new ParamsRecord();

        // The local trip ID arrives as a long and is narrowed to int for the record.
        result.setTripId((int) localTripID);
        // Every downloaded row gets server value 1.
        result.setServer(1);

        // Each field is optional; an absent or null field keeps the ParamsRecord default.
        if (!data.isNull("time")) {
            result.setDate(data.optLong("time"));
        }
        if (!data.isNull("speed")) {
            result.setSpeed(data.optInt("speed"));
        }
        if (!data.isNull("rpm")) {
            result.setRpm(data.optInt("rpm"));
        }
        if (!data.isNull("errorCode")) {
            result.setError(data.optString("errorCode"));
        }
        if (!data.isNull("coolantTemp")) {
            result.setCoolantTemp(data.optInt("coolantTemp"));
        }
        if (!data.isNull("airTemp")) {
            result.setIntakeAirTemp(data.optInt("airTemp"));
        }
        if (!data.isNull("throttlePos")) {
            result.setThrottlePos(Double.valueOf(data.optDouble("throttlePos"))
                    .floatValue());
        }
        if (!data.isNull("engineLoad")) {
            result.setEngineLoad(Double.valueOf(data.optDouble("engineLoad"))
                    .floatValue());
        }
        if (!data.isNull("maf")) {
            result.setMaf(Double.valueOf(data.optDouble("maf")).floatValue());
        }
        if (!data.isNull("fuelPress")) {
            result.setFuelPress(Double.valueOf(data.optDouble("fuelPress"))
                    .floatValue());
        }
        if (!data.isNull("manifoldAbsPress")) {
            result.setManifoldAbsPress(Double.valueOf(data.optDouble("manifoldAbsPress")).floatValue());
        }
        if (!data.isNull("engineRuntime")) {
            result.setEngineRuntime(data.optInt("engineRuntime"));
        }
        if (!data.isNull("voltage")) {
            result.setVoltage(Double.valueOf(data.optDouble("voltage"))
                    .floatValue());
        }

        return result;
    }

    /**
     * Sends to the server a request to get the GPS location for the trip.
     *
     * @param currentTrip - the current trip
     */
    private void syncFromServerGetCoordsTrip(final TripRecord currentTrip, final boolean lastOrNot) {
        // Last step of a trip's download chain. For the last trip it ends in ClearDB, which
        // releases mRecvFromSrv.
        String tag = TAG + ".syncFromServerGetCoordsTrip()";

        // Coordinates come from trips/{serverID}/coords.
        String url = "trips/" + currentTrip.getServerID() + "/coords";
        SdaHttp.get(url, new AsyncHttpResponseHandler() {

            /*
             * (non-Javadoc)
             *
             * @see
             * com.loopj.android.http.AsyncHttpResponseHandler#onSuccess(int,
             * org.apache.http.Header[], byte[])
             */
            @Override
            public void onSuccess(int statusCode, Header[] headers,
                                  byte[] responce) {
                ArrayList<LocationRecord> listResult = new ArrayList<>();
                // An empty answer ends the chain for this trip as a failure does.
                if ((responce == null || responce.length == 0) && lastOrNot) {
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                }
                if (responce != null) {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        JSONObject result;
                        try {
                            // Rows are read only when the status is 1; other statuses leave the
                            // list empty.
                            result = new JSONObject(ansver);
                            if (result.optInt("status") == 1) {
                                JSONArray data = result.getJSONArray("data");
                                int len = data.length();
                                for (int j = 0; j < len; j++) {
                                    LocationRecord localRecord = convertJSONToCoordsRecord(
                                            data.getJSONObject(j),
                                            currentTrip.getID().intValue());
                                    if (localRecord != null) {
                                        listResult.add(localRecord);
                                    }
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // As in the params step, the last chain releases the guard and retries
                            // after one minute when the JSON cannot be parsed.
                            if (lastOrNot) {
                                mRecvFromSrv.set(false);
                                synchroHandler.postDelayed(
                                        startSynchro, 60000);
                            }
                            return;
                        }

                        // With rows, the trip becomes "4" only if the batch insert succeeds. With
                        // no rows it becomes "4" anyway, because there is nothing to store.
                        if (listResult.size() > 0) {
                            if (TripLog.getInstance().batchInsertInCoords(listResult)) {
                                TripLog.getInstance().updateStateInRecord(currentTrip, "4");
                            }
                        } else {
                            TripLog.getInstance().updateStateInRecord(currentTrip, "4");
                        }
                        // Only the last chain starts the cleanup, and the cleanup's onPostExecute
                        // releases the guard.
                        if (lastOrNot) syncFromServerClearLocalDB();
                    }
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers,
                                  byte[] responce, Throwable error) {

                // The chain ends on failure, and the last one releases the guard and restarts the
                // loop.
                if (lastOrNot) {
                    mRecvFromSrv.set(false);
                    synchroHandler.post(startSynchro);
                }

                if (responce == null) {
                    if (error != null) {
                        Log.e(tag, error.toString());
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }

                } else {
                    String ansver = new String(responce);
                    if (!ansver.isEmpty()) {
                        Log.e(tag, ansver);
                    } else {
                        Log.e(tag,
                                "Unknown error code for request!!!");
                    }

                }
            }
        });
    }

    /**
     * Convert JSON document to location record.
     *
     * @param data
     * @param localTripID
     * @return the location record.
     */
    private LocationRecord convertJSONToCoordsRecord(JSONObject data,
                                                     long localTripID) {
        // Missing fields stay 0, so a row with no data is stored at 0,0 with date 0.
        double lat = 0, lon = 0;
        Long date = 0L;
        LocationRecord result = new LocationRecord();

        // The local trip ID is narrowed to int, as for params rows.
        result.setTripId((int) localTripID);
        result.setServer(1);

        if (!data.isNull("lat"))
            lat = data.optDouble("lat");

        if (!data.isNull("long"))
            lon = data.optDouble("long");

        if (!data.isNull("date"))
            date = data.optLong("date");

        // Latitude, longitude and timestamp are set in one call.
        result.setLocation(lat, lon, date);

        return result;
    }

    /**
     * Calls the cleanup local database.
     */
    private void syncFromServerClearLocalDB() {
        // Starts the cleanup on a background thread; the loop resumes when it finishes.
        new ClearDB().execute();
    }

    /**
     * Asynchronously clears old trips from the local database.
     */
    private class ClearDB extends AsyncTask<Void, Void, Void> {

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#doInBackground(Params[])
         */
        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. It reads trips with getOldTrip(5000, 10) and clears each
            // one's data by local ID.
            ArrayList<TripRecord> listTrips;
            int len = 0;
            try {
                // getOldTrip returns the list of trips to delete; a null result deletes nothing.
                listTrips = TripLog.getInstance().getOldTrip(
                        5000, 10);
                if (listTrips != null) {
                    len = listTrips.size();
                    for (int i = 0; i < len; i++) {
                        TripLog.getInstance().batchClearDB(
                                (listTrips.get(i)).getID());
                    }
                }
            } catch (Exception e) {
                // Any exception stops the deletion early but still lets onPostExecute run, so the
                // guard is released either way.
                e.printStackTrace();
            }

            return null;
        }

        /*
         * (non-Javadoc)
         *
         * @see android.os.AsyncTask#onPostExecute(Object)
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the main thread after the cleanup. It frees the download guard and waits
            // 1200000 ms, which is 20 minutes, before the next round.
            mRecvFromSrv.set(false);
            synchroHandler.postDelayed(startSynchro, 1200000);
        }
    }

}
