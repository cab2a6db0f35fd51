/*
 * Exercises TripLog end to end: two trips are opened in turn, each gets one location row and one
 * params row through addRows, the first trip is completed and saved, then everything is read back
 * by trip id, and finally the first trip's rows are deleted while the second trip's rows must
 * remain.
 */
package com.drarator.smartdrivingapp.trips;

import com.drarator.smartdrivingapp.CarHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TripLog's trip, sensor and location rows: written under the open trip, read back, deleted per trip. */
@RunWith(RobolectricTestRunner.class)
public class TripLogTest {

    @Before
    public void setUp() {
        CarHost.reset();
    }

    @After
    public void tearDown() {
        CarHost.reset();
    }

    /**
     * Adds one location row and one params row through the start-then-update pairs, so both land
     * under whichever trip startTrip opened last; only lat and speed differ between calls.
     */
    private static void addRows(TripLog log, double lat, int speed) {
        LocationRecord location = log.startLocation();
        location.setLocation(lat, 37.6, 1000L);
        log.updateLocation(location);
        ParamsRecord params = log.startParams();
        params.setSpeed(speed);
        params.setDate(1000L);
        log.updateParams(params);
    }

    @Test
    public void rowsBelongToTheOpenTripAndGoWithIt() {
        TripLog log = TripLog.getInstance();
        TripRecord first = log.startTrip();
        addRows(log, 55.1, 40);
        first.setEndDate(first.getStartDate() + 120);
        first.setSpeedMax(88);
        first.setEngineRpmMax(3100);
        first.setEndPosition(55.1, 37.6);
        first.setInMotion(0);
        log.updateRecord(first);

        TripRecord second = log.startTrip();
        addRows(log, 56.2, 70);

        List<TripRecord> trips = log.readAllTripRecords();
        assertEquals(2, trips.size());
        // The test does not rely on any order from readAllTripRecords, so it picks the first trip
        // by its id.
        TripRecord read = trips.get(0).getID().equals(first.getID()) ? trips.get(0) : trips.get(1);
        assertEquals(88, read.getSpeedMax(), 0);
        assertEquals(3100, read.getEngineRpmMax(), 0);
        // Only the difference is checked, so this holds whatever start date startTrip set.
        assertEquals(120, read.getEndDate() - read.getStartDate());
        assertEquals(0, (int) read.getInMotion());
        assertEquals(55.1, read.getEndPosition().get("lat"), 1e-9);
        assertEquals(56.2, log.readAllLocationRecords(second.getID()).get(0).getLat(), 1e-9);
        assertEquals(40, (int) log.readAllParamsRecords(first.getID()).get(0).getSpeed());

        // The trip and its two kinds of rows are deleted by three separate calls, and the test
        // does not rely on deleteTrip alone removing the rows.
        log.deleteTrip(first.getID());
        log.deleteAllParams(first.getID());
        log.deleteAllLocation(first.getID());
        assertEquals(1, log.readAllTripRecords().size());
        assertTrue(log.readAllParamsRecords(first.getID()).isEmpty());
        assertTrue(log.readAllLocationRecords(first.getID()).isEmpty());
        assertEquals(1, log.readAllParamsRecords(second.getID()).size());
        assertEquals(1, log.readAllLocationRecords(second.getID()).size());
    }
}
