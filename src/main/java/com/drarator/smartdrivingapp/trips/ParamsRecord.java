/*
 * Holds one sample of vehicle readings for a trip, together with a record id, a trip id and a
 * server flag. Each reading is boxed and stays null until its setter runs. makeOneParamsRecord
 * copies the readings into a flat JSON object keyed by short names, taking the trip id and VIN
 * from its arguments rather than from the record.
 */
package com.drarator.smartdrivingapp.trips;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamsRecord {
    private Integer id;
    private Integer tripID;
    private Long date;
    /**
     * Readings are boxed so an unset value can be told apart from zero; the setters take
     * primitives, so once a reading is set it cannot be cleared back to null.
     */
    private Integer Speed;
    private Integer Rpm;
    /**
     * Error holds text rather than a number and is written under the key errorCode.
     */
    private String Error;
    private Integer CoolantTemp;
    private Integer IntakeAirTemp;
    private Float ThrottlePos;
    private Float EngineLoad;
    private Float Maf;
    private Float FuelPress;
    private Float ManifoldAbsPress;
    private Integer EngineRuntime;
    private Float Voltage;
    /**
     * Unlike in LocationRecord, server has no default and stays null until setServer is called.
     */
    private Integer server;

    private int colID_server;
    private int colID_id;

    public ParamsRecord() {
        super();
    }

    public void setTripId(Integer id) {
        this.tripID = id;
    }

    public Integer getTripID() {
        return this.tripID;
    }

    public void setServer(Integer server) {
        this.server = server;
    }

    public Integer getServer() {
        return this.server;
    }

    public void setSpeed(int val) { Speed = val; };
    public Integer getSpeed() { return this.Speed; };

    public void setRpm(int val) { Rpm = val; };
    public Integer getRpm() { return this.Rpm; };

    public void setError(String val) { Error = val; };
    public String getError() { return this.Error; };

    public void setCoolantTemp(int val) { CoolantTemp = val; };
    public Integer getCoolantTemp() { return this.CoolantTemp; };

    public void setIntakeAirTemp(int val) { IntakeAirTemp = val; };
    public Integer getIntakeAirTemp() { return this.IntakeAirTemp; };

    public void setThrottlePos(float val) { ThrottlePos = val; };
    public Float getThrottlePos() { return this.ThrottlePos; };

    public void setEngineLoad(float val) { EngineLoad = val; };
    public Float getEngineLoad() { return this.EngineLoad; };

    public void setMaf(float val) { Maf = val; };
    public Float getMaf() { return this.Maf; };

    public void setFuelPress(float val) { FuelPress = val; };
    public Float getFuelPress() { return this.FuelPress; };

    public void setManifoldAbsPress(float val) { ManifoldAbsPress = val; };
    public Float getManifoldAbsPress() { return this.ManifoldAbsPress; };

    public void setEngineRuntime(int val) { EngineRuntime = val; };
    public Integer getEngineRuntime() { return this.EngineRuntime; };

    public void setID(Integer id) { this.id = id; };
    public Integer getID() {  return this.id; };

    /**
     * date is the record's only timestamp, and it is written under the key time rather than date.
     */
    public void setDate(Long date) { this.date = date; };
    public Long getDate() { return this.date; };

    public void setVoltage(float volt) { Voltage = volt; };
    public Float getVoltage() {return Voltage; };

    /**
     * Every reading left null is dropped from the JSON, because put with a null value removes the
     * key; for example, a record with only speed and rpm set yields tripId, vinCode, speed and
     * rpm, plus time if it is set. A NaN or infinite float makes put throw; the catch prints the
     * trace and returns only the keys put before it.
     */
    public JSONObject makeOneParamsRecord(String tripID,String vin) {
        JSONObject oneTripParams;
        oneTripParams = new JSONObject();
        try {
            oneTripParams.put("tripId",tripID);
            oneTripParams.put("vinCode",vin);
            oneTripParams.put("time",this.getDate());
            oneTripParams.put("speed",this.getSpeed());
            oneTripParams.put("rpm",this.getRpm());
            oneTripParams.put("coolantTemp",this.getCoolantTemp());
            oneTripParams.put("airTemp",this.getIntakeAirTemp());
            oneTripParams.put("throttlePos",this.getThrottlePos());
            oneTripParams.put("engineLoad",this.getEngineLoad());
            oneTripParams.put("maf",this.getMaf());
            oneTripParams.put("fuelPress",this.getFuelPress());
            oneTripParams.put("manifoldAbsPress",this.getManifoldAbsPress());
            oneTripParams.put("engineRuntime",this.getEngineRuntime());
            oneTripParams.put("voltage",this.getVoltage());
            oneTripParams.put("errorCode",this.getError());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oneTripParams;
    }

    /**
     * The colID values are stored here, but no method in this class reads them.
     */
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
