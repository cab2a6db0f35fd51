/*
 * Runs trip synchronisation against a live trip server from TestHost.backend(), checking both the
 * local TripLog rows and what the server returns over plain HTTP. Each test gets a fresh user id,
 * an emptied trip database and reset singletons, and builds its trips with localTrip and
 * serverTrip. It then starts SynchronizeTripService directly and advances the main looper with
 * step. Because step runs one task at a time, tests can record every intermediate trip state and
 * not only the end result. Delays are covered with idleFor on the looper's virtual clock, while
 * server answers are awaited in wall time.
 */
package com.drarator.smartdrivingapp.services;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.Button;

import com.drarator.smartdrivingapp.R;
import com.drarator.smartdrivingapp.TestHost;
import com.drarator.smartdrivingapp.activities.SynchronizeActivity;
import com.drarator.smartdrivingapp.activities.TimelineActivity;
import com.drarator.smartdrivingapp.datamanagers.UserStore;
import com.drarator.smartdrivingapp.managers.SdaManager;
import com.drarator.smartdrivingapp.trips.LocationRecord;
import com.drarator.smartdrivingapp.trips.ParamsRecord;
import com.drarator.smartdrivingapp.trips.TripLog;
import com.drarator.smartdrivingapp.trips.TripRecord;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Trip sync through SynchronizeTripService, SynchronizeActivity and SdaManager against the trip server. */
@RunWith(RobolectricTestRunner.class)
public class TripSyncTest {

    /**
     * Incremented before each test, so the first test's user is 801 and no two tests in one run
     * share a user id.
     */
    private static int sUser = 800;
    private String mUser;

    @Before
    public void setUp() throws Exception {
        TestHost.backend();
        TestHost.resetSingletons(TripLog.class, UserStore.class, SdaManager.class);
        // Deleting the database file after the reset gives each test an empty trip log.
        new java.io.File(TripLog.DATABASE_NAME).delete();
        mUser = String.valueOf(++sUser);
        UserStore.getInstance().setUser(mUser, "u" + mUser + "@mail.example", "u" + mUser, "key");
    }

    @Test
    public void uploadTakesATripThroughItsStepsInBatchesOf512() throws Exception {
        // 600 params rows and 3 location rows, all unsent.
        TripRecord trip = localTrip(1700000000L, 600, 3);
        startSync(1);
        List<Integer> states = new ArrayList<>(), unsent = new ArrayList<>();
        // Each looper task may move the trip on. States and unsent counts are recorded only when
        // they change, and the wait ends once the trip's location reads server.
        step(() -> {
            TripRecord t = reload(trip);
            addIfNew(states, t.getServer());
            addIfNew(unsent, count(trip.getID(), true));
            return "server".equals(t.getLocation());
        });
        // The trip passes through states 0 to 4 in order, with none skipped.
        assertEquals(List.of(0, 1, 2, 3, 4), states);
        // Params rows go up 512 at a time: 600 unsent, then 600 - 512 = 88, then 0.
        assertEquals(List.of(600, 88, 0), unsent);
        assertEquals(0, count(trip.getID(), false));
        JSONArray onServer = new JSONArray(http("GET", "users/" + mUser + "/trips", null));
        assertEquals(1, onServer.length());
        int id = onServer.getJSONObject(0).getInt("id");
        // The server id stored locally is the id the server lists for this user's single trip.
        assertEquals(id, (int) reload(trip).getServerID());
        assertEquals(600, new JSONObject(http("GET", "trip/" + id + "/data", null)).getJSONArray("data").length());
        assertEquals(3, new JSONObject(http("GET", "trips/" + id + "/coords", null)).getJSONArray("data").length());
    }

    @Test
    public void uploadWaitsWithoutNetworkOrUserAndStaysOnARefusedStep() throws Exception {
        TripRecord trip = localTrip(1700000000L, 5, 1);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, network(ConnectivityManager.TYPE_MOBILE, false));
        // Mobile and Wi-Fi both report disconnected, and the user id is empty, so the first round
        // has nothing it may do.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, false));
        UserStore.getInstance().setUser("", null, null, null);
        startSync(1);
        TestHost.idle();
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, network(ConnectivityManager.TYPE_WIFI, true));
        // Wi-Fi is back, but after ten minutes of virtual time the trip is still at state 0
        // because there is no user.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertEquals(0, (int) reload(trip).getServer());
        UserStore.getInstance().setUser(mUser, null, null, null);
        // Once the user is set, nothing reaches the server within the next 9 minutes, and the trip
        // reaches state 1 only after the tenth. So the new user is picked up by a delayed round,
        // not at once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        assertEquals("[]", http("GET", "users/" + mUser + "/trips", null));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        step(() -> reload(trip).getServer() == 1);

        // The server does not know this trip id: the params step is refused and retried, never advanced.
        TripLog.getInstance().updateServerIDInRecord(trip, "424242");
        // The looper runs for half a second of wall time, after which the trip must still be at
        // state 1 with all 5 params rows unsent.
        long end = System.currentTimeMillis() + 500;
        step(() -> System.currentTimeMillis() > end);
        assertEquals(1, (int) reload(trip).getServer());
        assertEquals(5, count(trip.getID(), true));
    }

    @Test
    public void downloadStoresNewestTripsSkipsStoredOnesAndClearsOldOnes() throws Exception {
        int[] ids = new int[11];
        // Eleven server trips 1000 s apart; ids[0] has the oldest start.
        for (int i = 0; i < 11; i++) ids[i] = serverTrip(1700000000L + i * 1000);
        TripRecord stored = localTrip(1700001000L, 0, 0);   // uploaded before: the oldest of the 10 newest
        uploaded(stored, ids[1]);
        // old starts before every server trip and carries a server id that no serverTrip call here
        // returned. It has 2 params rows and 2 location rows.
        TripRecord old = localTrip(1600000000L, 2, 2);
        uploaded(old, 999999);

        startSync(1);
        // Done when exactly 10 trips remain, all at state 4, and old's params rows are gone.
        step(() -> {
            List<TripRecord> trips = TripLog.getInstance().readAllTripRecords();
            for (TripRecord t : trips) if (t.getServer() != 4) return false;
            return trips.size() == 10 && TripLog.getInstance().readAllParamsRecords(old.getID()).isEmpty();
        });

        List<TripRecord> local = TripLog.getInstance().readAllTripRecords();
        assertEquals(10, local.size());
        // Entry i is server trip ids[i + 1], ordered by start, so ids[0], the oldest of the
        // eleven, is not stored.
        for (int i = 0; i < 10; i++) {
            TripRecord t = local.get(i);
            assertEquals(ids[i + 1], (int) t.getServerID());
            assertEquals(1700000000L + (i + 1) * 1000, (long) t.getStartDate());
            assertEquals(4, (int) t.getServer());
            // The trip already stored keeps its local id instead of being downloaded again. Each
            // downloaded trip carries the single params row and location row that serverTrip
            // posted.
            if (i == 0) {
                assertEquals(stored.getID(), t.getID());
            } else {
                assertEquals(42, (int) TripLog.getInstance().readAllParamsRecords(t.getID()).get(0).getSpeed());
                assertEquals(1, TripLog.getInstance().readAllLocationRecords(t.getID()).size());
            }
        }
        // old's location rows are removed as well, not only its params rows.
        assertTrue(TripLog.getInstance().readAllLocationRecords(old.getID()).isEmpty());
    }

    @Test
    public void syncWaitsForTheTripsDatabaseToOpen() throws Exception {
        serverTrip(1700000000L);
        File db = new File(TripLog.DATABASE_NAME);
        db.mkdirs();                                       // storage not ready: the database cannot be opened
        startSync(1);
        TestHost.idle();
        // Once the directory is gone, a later round within ten minutes of virtual time opens the
        // database and downloads the server trip into it.
        db.delete();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        step(() -> {
            List<TripRecord> trips = TripLog.getInstance().readAllTripRecords();
            return trips.size() == 1 && trips.get(0).getServer() == 4;
        });
    }

    @Test
    public void stopWhileATripIsSentEndsTheRounds() throws Exception {
        TripRecord trip = localTrip(1700000000L, 5, 1);
        SynchronizeTripService service = startSync(1);
        shadowOf(Looper.getMainLooper()).runOneTask();     // the first round asks the server to create the trip
        // START_MODE 0 is the stop request, delivered while the answer to the create-trip request
        // is still pending.
        service.onStartCommand(new Intent().putExtra("START_MODE", 0), 0, 2);
        service.onDestroy();                               // as the system does after stopSelf
        step(() -> reload(trip).getServer() == 1);         // the answer in flight is still stored
        // For another half second no round may move the trip past state 1.
        long end = System.currentTimeMillis() + 500;
        step(() -> System.currentTimeMillis() > end);
        assertEquals(1, (int) reload(trip).getServer());
    }

    @Test
    public void synchronizeButtonStartsAndStopsTheService() throws Exception {
        TripRecord trip = localTrip(1700000000L, 3, 1);
        TimelineActivity timeline = Robolectric.buildActivity(TimelineActivity.class).setup().get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;   // its own sync
        // The menu item starts SynchronizeActivity, which is then followed from the started
        // intent.
        TestHost.clickMenuItem(timeline, R.id.menuSynchronize);
        SynchronizeActivity activity = (SynchronizeActivity) TestHost.followStartedActivity();
        Button button = (Button) activity.findViewById(R.id.btnSynchro);
        // The first click starts the service with START_MODE 1 and turns the label to Stop
        // synchronize. peek leaves the intent queued for followStartedService.
        button.performClick();
        assertEquals("Stop synchronize", button.getText().toString());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(1, started.getIntExtra("START_MODE", -1));
        SynchronizeTripService service = (SynchronizeTripService) TestHost.followStartedService();
        step(() -> "server".equals(reload(trip).getLocation()));

        // The second click sends START_MODE 0, and handing that intent to the running service
        // makes it stop itself.
        button.performClick();
        assertEquals("Start synchronize", button.getText().toString());
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(0, stop.getIntExtra("START_MODE", -1));
        service.onStartCommand(stop, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void getTripsListSendsTheTripsTheServerLacksWithTheirRows() throws Exception {
        // This server trip and the first local trip share start and end, so only the fresh trip is
        // expected to be sent.
        serverTrip(1700000000L);
        localTrip(1700000000L, 2, 2);                      // same start and end as the server's trip
        TripRecord fresh = localTrip(2200000000L, 4, 3);   // 2039: its start no longer fits an int
        // getTripsList works on the local trips passed in through setDBTripList, so they are set
        // first.
        SdaManager.getInstance().setDBTripList(new ArrayList<>(TripLog.getInstance().readAllTripRecords()));
        SdaManager.getInstance().getTripsList(mUser);
        step(() -> {
            JSONArray trips = new JSONArray(http("GET", "users/" + mUser + "/trips", null));
            // Waits until the fresh trip is the server's second trip and all 3 of its coordinates
            // have arrived.
            return trips.length() == 2 && rows(trips.getJSONObject(1).getInt("id"), "trips/%d/coords") == 3;
        });
        JSONObject sent = new JSONArray(http("GET", "users/" + mUser + "/trips", null)).getJSONObject(1);
        // startDate is read back as a long: 2200000000 is above Integer.MAX_VALUE (2147483647), so
        // it must not be narrowed on the way.
        assertEquals((long) fresh.getStartDate(), sent.getLong("startDate"));
        assertEquals(4, rows(sent.getInt("id"), "trip/%d/data"));
    }

    @Test
    public void sendOneParamOrCoordinateMarksTheRowSent() throws Exception {
        TripRecord trip = localTrip(1700000000L, 1, 1);
        int id = serverTrip(1700000000L);
        // The single-row sends get the server trip's id; the rows come from a local trip with the
        // same start.
        ParamsRecord param = TripLog.getInstance().getNParamsRecords(trip.getID(), 10).get(0);
        LocationRecord coord = TripLog.getInstance().getNLocationRecords(trip.getID(), 10).get(0);
        SdaManager.getInstance().sendParamForOneTrip(id, "VIN1", param);
        SdaManager.getInstance().sendCoordsForOneTrip(id, coord);
        // Done when neither row is still counted as unsent.
        step(() -> count(trip.getID(), true) == 0 && count(trip.getID(), false) == 0);
        // Index 1, because serverTrip already posted one data row; the coordinate count is
        // likewise 1 + 1.
        JSONObject row = new JSONObject(http("GET", "trip/" + id + "/data", null)).getJSONArray("data").getJSONObject(1);
        assertEquals("VIN1", row.getString("vinCode"));
        assertEquals(String.valueOf(id), row.getString("tripId"));
        assertEquals(2, rows(id, "trips/%d/coords"));
    }

    // ---- helpers ----

    private interface Check {
        boolean get() throws Exception;
    }

    /** Runs the main looper one task at a time (so every intermediate state is seen) until done. */
    private static void step(Check done) throws Exception {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (!done.get()) {
            if (System.currentTimeMillis() > end) {
                StringBuilder b = new StringBuilder();
                for (TripRecord t : TripLog.getInstance().readAllTripRecords()) b.append(t.getID()).append(':').append(t.getServerID()).append(':').append(t.getServer()).append(':').append(t.getLocation()).append(' ');
                throw new AssertionError("sync did not get there in time " + b);
            }
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
        }
    }

    private static void addIfNew(List<Integer> seen, int value) {
        // Keeps only changes: a run 0, 0, 1, 1, 2 is recorded as 0, 1, 2. The stored Integer is
        // unboxed, so the comparison is by value.
        if (seen.isEmpty() || seen.get(seen.size() - 1) != value) seen.add(value);
    }

    private static SynchronizeTripService startSync(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SynchronizeTripService.class).putExtra("START_MODE", mode);
        // Called directly: the controller's startCommand idles the main looper, which could run the first step unseen.
        SynchronizeTripService service = Robolectric.buildService(SynchronizeTripService.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        return service;
    }

    /** A finished local trip with its sensor and location rows, as CarService and ElmManager record them. */
    private static TripRecord localTrip(long start, int params, int coords) {
        // start is in seconds. The trip ends 600 s later with maximum speed 80 and rpm 3000, and
        // it is saved before any rows are added.
        TripLog log = TripLog.getInstance();
        TripRecord t = log.startTrip();
        t.setStartDate(start);
        t.setEndDate(start + 600);
        t.setSpeedMax(80f);
        t.setEngineRpmMax(3000f);
        t.setVin("VIN1");
        t.setInMotion(0);
        log.updateRecord(t);
        // Set before the rows are started, since the rows are later read back by t.getID().
        log.setTripID(t.getID());
        for (int i = 0; i < params; i++) {
            ParamsRecord p = log.startParams();
            // Row i is dated start + i with engine runtime i, and every row starts with server
            // flag 0.
            p.setDate(start + i);
            p.setSpeed(42);
            p.setRpm(2000);
            p.setError("");
            p.setCoolantTemp(90);
            p.setIntakeAirTemp(20);
            p.setThrottlePos(12);
            p.setEngineLoad(30f);
            p.setMaf(5f);
            p.setFuelPress(300f);
            p.setManifoldAbsPress(100f);
            p.setEngineRuntime(i);
            p.setVoltage(12.6f);
            p.setServer(0);
            log.updateParams(p);
        }
        for (int i = 0; i < coords; i++) {
            LocationRecord l = log.startLocation();
            // Latitudes step by 0.001, so each location row differs.
            l.setLocation(50.45 + i * 0.001, 30.52, start + i);
            log.updateLocation(l);
        }
        return t;
    }

    /** A trip of this user made elsewhere (another device), with one sensor row and one location row. */
    private int serverTrip(long start) throws Exception {
        // Posts the trip, then one params row and one coordinate row to it; the server's answer
        // holds the new id under data.id.
        JSONObject trip = new JSONObject().put("su_id", mUser).put("vinCode", "VIN2").put("startDate", start)
                .put("endDate", start + 600).put("maxSpeed", 80).put("maxRpm", 3000).put("engineRuntime", "00:10:00")
                .put("startLatitude", 50.4).put("startLongitude", 30.5).put("endLatitude", 50.5)
                .put("endLongitude", 30.6).put("distance", 1200.5);
        int id = new JSONObject(http("POST", "trip", trip.toString())).getJSONObject("data").getInt("id");
        JSONObject param = new JSONObject().put("tripId", "" + id).put("vinCode", "VIN2").put("time", start)
                .put("speed", 42).put("rpm", 2000).put("coolantTemp", 90).put("airTemp", 20).put("throttlePos", 12)
                .put("engineLoad", 30).put("maf", 5).put("fuelPress", 300).put("manifoldAbsPress", 100)
                .put("engineRuntime", 1).put("voltage", 12.6).put("errorCode", "");
        http("POST", "trips/" + id + "/data", new JSONArray().put(param).toString());
        JSONObject coord = new JSONObject().put("tripId", "" + id).put("date", start).put("lat", 50.4).put("long", 30.5);
        http("POST", "trips/" + id + "/coords", new JSONArray().put(coord).toString());
        return id;
    }

    private static void uploaded(TripRecord trip, int serverId) {
        // Both the database row and the in-memory record get the server id. State 4 is the state
        // the download test treats as done.
        TripLog.getInstance().updateServerIDInRecord(trip, String.valueOf(serverId));
        trip.setServerID(serverId);
        TripLog.getInstance().updateStateInRecord(trip, "4");
    }

    private static TripRecord reload(TripRecord trip) {
        // Reads a fresh copy by local id, because the service updates the database and not the
        // caller's object; a deleted trip fails the test.
        for (TripRecord t : TripLog.getInstance().readAllTripRecords())
            if (t.getID().equals(trip.getID())) return t;
        throw new AssertionError("trip " + trip.getID() + " is gone");
    }

    /** The rows of a local trip not yet sent (server flag 0). */
    private static int count(int tripId, boolean params) throws Exception {
        // 8192 is a cap well above any row count used here, and a null result counts as 0.
        List<?> rows = params ? TripLog.getInstance().getNParamsRecords(tripId, 8192)
                : TripLog.getInstance().getNLocationRecords(tripId, 8192);
        return rows == null ? 0 : rows.size();
    }

    private static int rows(int serverId, String path) throws Exception {
        // path holds %d for the server trip id; the answer's data array gives the row count.
        return new JSONObject(http("GET", String.format(path, serverId), null)).getJSONArray("data").length();
    }

    private static NetworkInfo network(int type, boolean connected) {
        // A network of the given type, marked available, whose detailed and plain states agree.
        return ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
    }

    private static String http(String method, String path, String body) throws Exception {
        // The path is appended to tripUrl() as it is, so paths here carry no leading slash.
        HttpURLConnection c = (HttpURLConnection) new URL(TestHost.backend().tripUrl() + path).openConnection();
        c.setRequestMethod(method);
        // A body, when given, is sent as UTF-8 JSON; GET requests pass null and send none.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        // The \A delimiter makes next() return the whole body, and an empty body gives an empty
        // string. An error status makes getInputStream throw an IOException, which fails the test.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }
}
