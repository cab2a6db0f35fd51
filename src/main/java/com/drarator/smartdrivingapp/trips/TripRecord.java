/*
 * Collects the summary of one trip: start and end times in Unix seconds, peak speed and rpm,
 * engine runtime, VIN, distance and start and end coordinates, plus id fields for local and server
 * copies. The peak setters only ever raise the stored value, so passing every sample through them
 * leaves the maximum. makeOneTrip turns the summary into a JSON object that also carries the user
 * id read from the UserStore singleton.
 */
package com.drarator.smartdrivingapp.trips;

import com.drarator.smartdrivingapp.datamanagers.UserStore;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TripRecord {
    private Integer id;
    private Integer serverID;
    private Long startDate;
    private Long endDate;
    private Integer inMotion;
    private float engineRpmMax = 0;
    private float speedMax = 0;
    private String engineRuntime;
    private String vin;
    private double distance;
    private double start_lat = 0;
    private double end_lat = 0;
    private double start_lon = 0;
    private double end_lon = 0;
    private Integer server;
    private String location;

    public TripRecord() {
        super();
        // A new trip starts as not yet on the server (serverID -1, location "local", server 0),
        // and its start time is the current time in whole seconds; for example, 12345678 ms
        // becomes 12345.
        serverID = -1;
        location = "local";
        server = 0;
        inMotion = 0;
        distance = 0d;
        vin = "";
        this.startDate = System.currentTimeMillis() / 1000;
    }

    public float getSpeedMax() { return speedMax; };
    public void setSpeedMax(String spd) {
        // Float.parseFloat throws NumberFormatException on non-numeric text and
        // NullPointerException on null, before any comparison is made.
        setSpeedMax(Float.parseFloat(spd));
    }
    public void setSpeedMax(float spd) {
        // Only a larger value replaces the stored peak; for example, 80 then 65 leaves 80. Because
        // the peak starts at 0, negative values are never stored.
        if (this.speedMax < spd)
            this.speedMax = spd;
    }

    public double getDistance() { return distance; };
    public void setDistance(String dst) {
        // The text is parsed as a float and widened to double, so it can carry float rounding;
        // unlike the peak setters, this one always overwrites.
        setDistance(Float.parseFloat(dst));
    }
    public void setDistance(double dst) {
        this.distance = dst;
    }

    public Integer getID() { return this.id; };
    public void setID(Integer id) { this.id = id; }

    public Integer getServerID() { return this.serverID; };
    public void setServerID(Integer id) { this.serverID = id; }

    public String getLocation() { return this.location; };
    public void setLocation(String location) { this.location = location; }

    public Integer getServer() { return this.server; };
    public void setServer(Integer server) { this.server = server; }

    public Integer getInMotion() { return this.inMotion; };
    public void setInMotion(Integer inMotion) { this.inMotion = inMotion; }

    public Long getStartDate() { return this.startDate; };
    public String getStartDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // startDate is held in seconds and multiplied back to milliseconds for SimpleDateFormat,
        // which formats it in the device's default time zone.
        return sdf.format(this.startDate * 1000);
    }
    public void setStartDate(Long d) { this.startDate = d; }
    public Long getEndDate() {
        // A missing end date becomes 0 and is stored, so after any getter call the field is no
        // longer null, and the string form shows the start of the epoch.
        if (this.endDate == null)
            this.endDate = 0l;
        return this.endDate;
    }
    public String getEndDateString() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        return sdf.format(getEndDate() * 1000);
    }
    public void setEndDate(Long d) { this.endDate = d; }

    public float getEngineRpmMax() { return this.engineRpmMax; };
    public void setEngineRpmMax(String rpm) {
        setEngineRpmMax(Float.parseFloat(rpm));
    }
    public void setEngineRpmMax(float rpm) {
        if (this.engineRpmMax < rpm)
            this.engineRpmMax = rpm;
    }

    public void setEngineRuntime(String rt) {
        // An all-zero runtime is ignored so that an earlier value is kept; the getter reports "0"
        // when nothing was ever stored.
        if (!rt.equals("00:00:00"))
            this.engineRuntime = rt;
    }
    public String getEngineRuntime() {
        return this.engineRuntime == null ? "0" : this.engineRuntime;
    }

    public void setStartPosition(double lat, double lon) {
        this.start_lat = lat;
        this.start_lon = lon;
    }

    public void setEndPosition(double lat, double lon) {
        this.end_lat = lat;
        this.end_lon = lon;
    }

    public HashMap<String, Double> getStartPosition() {
        // A new map with the keys lat and lon is built on every call, so changes to it do not
        // reach the record.
        HashMap<String, Double> start_position = new HashMap<String, Double>();
        start_position.put("lat",this.start_lat);
        start_position.put("lon",this.start_lon);
        return start_position;
    }

    public HashMap<String, Double> getEndPosition() {
        HashMap<String, Double> end_position = new HashMap<String, Double>();
        end_position.put("lat",this.end_lat);
        end_position.put("lon",this.end_lon);
        return end_position;
    }

    public void setVin(String val) {
        this.vin = val;
    }

    public String getVin() {
        return this.vin;
    }

    public JSONObject makeOneTrip() {
        JSONObject oneTrip;
        oneTrip = new JSONObject();
        try {

            // The user id is read from UserStore at the time of the call; it is not part of the
            // record.
            oneTrip.put("su_id",UserStore.getInstance().getUserID());
            oneTrip.put("vinCode",this.getVin());
            oneTrip.put("startDate",this.getStartDate());
            oneTrip.put("endDate",this.getEndDate());
            oneTrip.put("maxSpeed",this.getSpeedMax());
            oneTrip.put("maxRpm",this.getEngineRpmMax());
            oneTrip.put("engineRuntime",this.getEngineRuntime());

            // Each position getter builds a new map, so the four coordinates are read through four
            // temporary maps.
            oneTrip.put("startLatitude",this.getStartPosition().get("lat"));
            oneTrip.put("startLongitude",this.getStartPosition().get("lon"));
            oneTrip.put("endLatitude",this.getEndPosition().get("lat"));
            oneTrip.put("endLongitude",this.getEndPosition().get("lon"));

            oneTrip.put("distance",this.getDistance());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oneTrip;
    }


}
