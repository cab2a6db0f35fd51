/*
 * Holds one position sample of a trip (latitude, longitude and time) together with its record id,
 * trip id and server flag. makeOneLocationRecord turns the sample into a JSON object with the keys
 * tripId, date, lat and long.
 */
package com.drarator.smartdrivingapp.trips;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationRecord {
    private Integer id;
    private Integer tripId;
    private Long date;
    /**
     * The coordinates stay 0 until setLocation is called, while date stays null.
     */
    private double lat = 0;
    private double lon = 0;
    private Integer server = 0;

    /**
     * Plain int holders; inside this class they have no link to the id and server fields.
     */
    private int colID_server;
    private int colID_id;


    public LocationRecord() {
        super();
    }

    public void setTripId(Integer id) {
        this.tripId = id;
    }

    public Integer getTripID() {
        return this.tripId;
    }

    public void setServer(Integer server) {
        this.server = server;
    }

    public Integer getServer() {
        return this.server;
    }

    public void setLocation(double lat, double lon, Long date) {
        this.lat = lat;
        this.lon = lon;
        this.date = date;
    }

    public double getLat() {
        return this.lat;
    }

    public double getLon() {
        return this.lon;
    }

    public void setID(Integer id) {
        this.id = id;
    }

    public Integer getID() {
        return this.id;
    }

    public Long getDate() {
        return this.date;
    }

    /**
     * The trip id comes from the argument, not from tripId, and the longitude goes under the key
     * long. If date is null, the date key is left out, because JSONObject.put with a null value
     * removes the name.
     */
    public JSONObject makeOneLocationRecord(String tripID) {
        JSONObject oneTripLocation;
        oneTripLocation = new JSONObject();
        try {
            oneTripLocation.put("tripId",tripID);
            oneTripLocation.put("date",this.getDate());
            oneTripLocation.put("lat",this.getLat());
            oneTripLocation.put("long",this.getLon());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oneTripLocation;
    }

    public int getColID_server() {
        return colID_server;
    }

    public void setColID_server(int colID_server) {
        this.colID_server = colID_server;
    }

    public int getColID_id() {
        return colID_id;
    }

    public void setColID_id(int colID_id) {
        this.colID_id = colID_id;
    }
}
