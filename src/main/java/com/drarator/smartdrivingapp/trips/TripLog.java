/*
 * Stores driving trips in a SQLite database of three tables: one summary row per trip, plus
 * timestamped GPS points and engine-parameter samples linked to it by trip id. One shared TripLog
 * instance holds the open database and a current trip id. startTrip (or setTripID) sets that id,
 * and startLocation and startParams stamp it onto new placeholder rows that updateLocation and
 * updateParams later fill in. Sync progress lives in each table's server column: getNParamsRecords
 * and getNLocationRecords return only rows still at 0, and the batch update methods move them to 1
 * inside a transaction. Most methods catch database errors and report them as false, null or an
 * empty list.
 */
package com.drarator.smartdrivingapp.trips;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import com.drarator.smartdrivingapp.SmartDrivingApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class TripLog
{

    //--------------------------------------------------------------------------
    // VARIABLES ---------------------------------------------------------------
    //--------------------------------------------------------------------------

    public static final String DATABASE_NAME = Environment.getExternalStorageDirectory() +
            File.separator + "AutoScanner" + File.separator + "tripslog.db";
    public static final int DATABASE_VERSION = 1;

    // ------------ BEGIN Database Table and Column Names --------------
    private static final String RECORDS_TABLE = "Records";
    /**
     * Coordinates and Params rows point at a Records row through tripCoordId and tripParamId,
     * which hold the Records id. No foreign key is declared, so the code keeps the link itself:
     * batchClearDB removes a trip's rows from all three tables in one transaction.
     */
    private static final String COORDINATS_TABLE ="Coordinates";
    private static final String PARAMS_TABLE = "Params";
    /**
     * These names serve both the create statements and every read, because rows are read back by
     * column name through getColumnIndex. Renaming a constant therefore renames the column in new
     * databases only; existing files keep the old name.
     */
    private static final String
        RECORD_ID = "id",
        RECORD_START_DATE = "startDate",
        RECORD_END_DATE = "endDate",
        RECORD_SPEED_MAX = "speedMax",
        RECORD_ENGINE_RUNTIME = "engineRuntime",
        RECORD_VIN = "vinCode",
        RECORD_RPM_MAX = "rmpMax",
        RECORD_START_LAT = "startLatitude",
        RECORD_END_LAT = "endLatitude",
        RECORD_START_LON = "startLongitude",
        RECORD_END_LON = "endLongitude",
        RECORD_DISTANCE = "distance",
        RECORD_SERVER_ID = "server_id",
        RECORD_LOCATION = "location",//local(основные данные), server (уже ушли данные на сервак)
        RECORD_SERVER = "server",//состояние синхронизации с сервером (0..4)
        RECORD_IN_MOTION = "in_motion";//1 - запись в движении 0 - итоговая запись

    private static final String
        COORD_ID = "id",
        COORD_TRIP_ID = "tripCoordId",
        COORD_DATA = "data",
        COORD_LAT = "lat",
        COORD_LON = "lon",
        COORD_SERVER = "server";

    private static final String
        PARAMS_ID = "id",
        PARAMS_TRIP_ID = "tripParamId",
        PARAMS_DATA = "data",
        PARAMS_SPEED = "speed",
        PARAMS_RPM = "rpm",
        PARAMS_ERROR = "error",
        PARAMS_COOLANT_TEMP = "coolantTemp",
        PARAMS_AIR_TEMP = "airTemp",
        PARAMS_THROTTLE_POS = "throttlePos",
        PARAMS_ENGINE_LOAD = "engineLoad",
        PARAMS_MAF = "maf",
        PARAMS_FUEL_PRESS = "fuelPress",
        PARAMS_MANIFOLD_ABS_PRESS = "manifoldAbsPress",
        PARAMS_ENGINE_RUNTIME = "engineRuntime",
        PARAMS_VOLTAGE = "voltage",
        PARAMS_SERVER = "server";

    /**
     * Projection for trip queries. Its order differs from the create statement, which does no harm
     * because getTripRecordFromCursor looks each column up by name.
     */
    private static final String [] RECORDS_TABLE_COLUMNS = {
        RECORD_ID,
        RECORD_START_DATE,
        RECORD_END_DATE,
        RECORD_SPEED_MAX,
        RECORD_ENGINE_RUNTIME,
        RECORD_VIN,
        RECORD_RPM_MAX,
        RECORD_START_LAT,
        RECORD_END_LAT,
        RECORD_START_LON,
        RECORD_END_LON,
        RECORD_DISTANCE,
        RECORD_SERVER_ID,
        RECORD_LOCATION,
        RECORD_SERVER,
        RECORD_IN_MOTION
    };
    /**
     * Projection for coordinate queries. getLocationRecordFromCursor stores the cursor positions
     * of id and server, which are 0 and 5 here, so reordering this array changes the column
     * indices handed to each LocationRecord.
     */
    private static final String [] COORD_TABLE_COLUMNS = {
        COORD_ID,
        COORD_TRIP_ID,
        COORD_DATA,
        COORD_LAT,
        COORD_LON,
        COORD_SERVER,
    };
    /**
     * Projection for parameter queries. As with coordinates, the positions of id and server (0 and
     * 15) are copied onto each ParamsRecord, so this order matters to anything that uses those
     * indices.
     */
    private static final String [] PARAMS_TABLE_COLUMNS = {
        PARAMS_ID,
        PARAMS_TRIP_ID,
        PARAMS_DATA,
        PARAMS_SPEED,
        PARAMS_RPM,
        PARAMS_ERROR,
        PARAMS_COOLANT_TEMP,
        PARAMS_AIR_TEMP,
        PARAMS_THROTTLE_POS,
        PARAMS_ENGINE_LOAD,
        PARAMS_MAF,
        PARAMS_FUEL_PRESS,
        PARAMS_MANIFOLD_ABS_PRESS,
        PARAMS_ENGINE_RUNTIME,
        PARAMS_VOLTAGE,
        PARAMS_SERVER
    };
    // ------------ END Database Table and Column Names ----------------

    public static final String [] DATABASE_DELETE = {
            "drop table if exists " + RECORDS_TABLE + ";",
    };
    /**
     * One create statement per table. Each table gets an autoincrement id, and the trip link
     * columns are not null. Every server column defaults to 0, which the getN readers treat as not
     * yet synced. Trip rows default to distance 0, location 'local' and in_motion 0.
     */
    public static final String [] DATABASE_CREATE = {
            "create table " + RECORDS_TABLE + " ( " + RECORD_ID
                + " integer primary key autoincrement, "
                + RECORD_START_DATE + " integer not null, "
                + RECORD_END_DATE + " integer, "
                + RECORD_SPEED_MAX + " integer, "
                + RECORD_RPM_MAX + " integer, "
                + RECORD_ENGINE_RUNTIME + " integer, "
                + RECORD_VIN + " text, "
                + RECORD_START_LAT + " real, "
                + RECORD_END_LAT + " real, "
                + RECORD_START_LON + " real, "
                + RECORD_END_LON + " real, "
                + RECORD_DISTANCE + " real not null default 0,"
                + RECORD_SERVER_ID + " integer default null, "
                + RECORD_LOCATION + " TEXT NOT NULL DEFAULT 'local', "
                + RECORD_SERVER + " INTEGER NOT NULL DEFAULT 0, "
                + RECORD_IN_MOTION + " INTEGER NOT NULL DEFAULT 0);",

            "create table " + COORDINATS_TABLE + " ( " + COORD_ID
                + " integer primary key autoincrement, "
                + COORD_TRIP_ID + " integer not null, "
                + COORD_DATA + " integer, "
                + COORD_LAT + " real, "
                + COORD_LON + " real, "
                + COORD_SERVER + " INTEGER NOT NULL DEFAULT 0);",

            "create table " + PARAMS_TABLE + " ( " + PARAMS_ID
                + " integer primary key autoincrement, "
                + PARAMS_TRIP_ID + " integer not null, "
                + PARAMS_DATA + " integer, "
                + PARAMS_SPEED + " integer, "
                + PARAMS_RPM + " integer, "
                + PARAMS_ERROR + " text, "
                + PARAMS_COOLANT_TEMP + " integer, "
                + PARAMS_AIR_TEMP + " integer, "
                + PARAMS_THROTTLE_POS + " real, "
                + PARAMS_ENGINE_LOAD + " real, "
                + PARAMS_MAF + " real, "
                + PARAMS_FUEL_PRESS + " real, "
                + PARAMS_MANIFOLD_ABS_PRESS + " real, "
                + PARAMS_ENGINE_RUNTIME + " integer, "
                + PARAMS_VOLTAGE + " real, "
                + PARAMS_SERVER + " INTEGER NOT NULL DEFAULT 0);",
    };

    private static final String TAG = TripLog.class.getName();
    /**
     * Shared instance. getInstance replaces it whenever it is null or its database failed to open.
     */
    private static TripLog instance = null;

    /**
     * Id of the trip that new coordinate and parameter placeholder rows are attached to. startTrip
     * and setTripID set it, and while it is null startLocation and startParams leave the record's
     * trip id unset.
     */
    private Integer tripID = null;

    private final TripLogOpenHelper helper;
    /**
     * Stays null if getWritableDatabase threw in the constructor. Every data method dereferences
     * it, which is why getInstance rebuilds the instance in that case.
     */
    private SQLiteDatabase db = null;

    //--------------------------------------------------------------------------
    // CONSTRUCTORS ------------------------------------------------------------
    //--------------------------------------------------------------------------

    private TripLog () {

        String tag = TAG + ".TripLog(Context context)";
        // The helper is built from the application context rather than an activity, so the
        // singleton outlives any screen that calls it.
        helper = new TripLogOpenHelper (
                SmartDrivingApp.getContext());

        if (helper != null) {
            try {
            // Opening can fail, for example when the database file's location is unavailable. The
            // exception is only logged, db stays null, and the next getInstance call tries again
            // with a new instance.
            db = helper.getWritableDatabase();
            }
            catch ( SQLiteException e ) {
                Log.e(tag, "SQLException: " + e.getMessage());
            }
        }
    }

    /**
     * Lazily creates the instance, and also recreates it when the last attempt left db null. For
     * example, a first call that fails to open storage is followed by a fresh open attempt on the
     * next call.
     */
    public static TripLog getInstance () {
        if ( instance == null || instance.db == null ) instance = new TripLog();
        return instance;
    }

    /**
     * Logs and then throws a RuntimeException when the condition is false. The update methods use
     * it so that a record with a null id fails loudly instead of updating no row.
     */
    private void ASSERT (boolean assertion, String tag, String msg) {

        if ( ! assertion ) {
            String assert_msg = "ASSERT failed: " + msg;
            Log.e (tag, assert_msg);
            throw new RuntimeException(assert_msg);
        }
    }


    /**
     *  Вставка в таблицу RECORDS строки незавершенной поездки
     *  (in_motion = 1, location = local).
     */
    public TripRecord startTrip ()
    {
        String tag = TAG + ".createRecord()";
        try {

        // The new row is marked in motion and local, so getNOldTrip, which selects only in_motion
        // = 0, will not pick it up until updateRecord clears the flag.
        TripRecord record = new TripRecord();
            record.setInMotion(1);
            record.setLocation("local");

            // getContentValues includes the id column. For a new record with a null id, the
            // autoincrement key assigns the next row id, which insertOrThrow returns. On failure
            // it throws, so the catch blocks below return null.
            long rowID = db.insertOrThrow (RECORDS_TABLE, null, getContentValues(record));
            record.setID((int) rowID);
            // From here on, startLocation and startParams attach their rows to this trip.
            tripID = record.getID();
            return record;
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return  null;
    }

    /**
     * Switches which trip later placeholder coordinate and parameter rows belong to, for example
     * when resuming a trip read back from the database.
     */
    public void setTripID (Integer tripID) {
        this.tripID = tripID;
    }

    /**
     * Добавление записи в таблицу основных данных записей из сервака.
     */
    public boolean insertInRecord(TripRecord recordServ)
    {
        String tag = TAG + ".insertInRecord ()";
        boolean success = false;

        try {
            // Builds a row for a trip that came from the server: server = 1, location = "server",
            // and in_motion left to its schema default of 0. Start and end positions are read from
            // maps keyed "lat" and "lon", the same keys getContentValues uses.
            ContentValues values = new ContentValues();
            values.put (RECORD_SERVER_ID, recordServ.getServerID());
            values.put (RECORD_VIN, recordServ.getVin());
            values.put (RECORD_START_DATE, recordServ.getStartDate());
            values.put (RECORD_END_DATE, recordServ.getEndDate());
            values.put (RECORD_DISTANCE, recordServ.getDistance());
            values.put (RECORD_SPEED_MAX, recordServ.getSpeedMax());
            values.put (RECORD_RPM_MAX, recordServ.getEngineRpmMax());
            values.put (RECORD_ENGINE_RUNTIME, recordServ.getEngineRuntime());
            values.put (RECORD_START_LAT, recordServ.getStartPosition().get("lat"));
            values.put (RECORD_START_LON, recordServ.getStartPosition().get("lon"));
            values.put (RECORD_END_LAT, recordServ.getEndPosition().get("lat"));
            values.put (RECORD_END_LON, recordServ.getEndPosition().get("lon"));
            values.put (RECORD_SERVER, 1);
            values.put (RECORD_LOCATION, "server");


            // insert returns the new row id, or -1 when the insert fails, so a positive value
            // means success and doubles as the local id stored back on the record.
            long count = db.insert (RECORDS_TABLE, null, values);
            if (count > 0) {
                success = true;
            } else {
                success = false;
            }
            if (success) {
                recordServ.setID((int)count);
            }
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }

        return success;
    }

    /**
     * Сохраняем серверный ID записи и выставляем server = 1.
     */
    public boolean updateServerIDInRecord (final TripRecord record, String server_ID)
    {
        String tag = TAG + ".updateServerIDInRecord()";
        // Throws rather than returning false when the record has no local id.
        ASSERT( record.getID() != null, tag, "record id cannot be null" );

        boolean success = false;

        // A null or non-numeric server id returns false before the database is touched. For
        // example, "42" parses to 42 and leads to server_id = 42, server = 1 on the row with this
        // record's local id.
        if (server_ID == null) {
            Log.e (tag, "server_ID cannot be null");
            return success;
        }
        else {
            int serv_id;
            try {
                serv_id = Integer.parseInt(server_ID);
            } catch (NumberFormatException e) {
                Log.e (tag, "server_ID: " + e.getMessage());
                return success;
            }

            try {
                ContentValues values = new ContentValues();
                values.put (RECORD_SERVER_ID, serv_id);
                values.put (RECORD_SERVER, 1);

                // The row is matched by local id, and success means at least one row changed. A
                // record whose row was already deleted therefore gives false.
                String whereClause = RECORD_ID + "=" + record.getID();
                int count = db.update (RECORDS_TABLE, values, whereClause, null);
                if (count > 0) {
                    success = true;
                }
                else {
                    success = false;
                }
            }
            catch (SQLiteConstraintException e) {
                Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
            }
            catch (SQLException e) {
                Log.e (tag, "SQLException: " + e.getMessage());
            }
        }
        return success;
    }

    /**
     *  Обновляем 1 параметр в таблице основных данных записей server.
     */
    public boolean updateStateInRecord(final TripRecord record, String server_state)
    {
        String tag = TAG + ".updateStateInRecord()";
        ASSERT( record.getID() != null, tag, "record id cannot be null" );

        boolean success = false;

        if (server_state == null) {
            Log.e (tag, "server_ID cannot be null");
            return success;
        }
        else {
            int serv_state;
            try {
                serv_state = Integer.parseInt(server_state);
            } catch (NumberFormatException e) {
                Log.e (tag, "server_ID: " + e.getMessage());
                return success;
            }

            // States 2 and 3 are written onto the row found by local id. State 4 also moves the
            // row to location "server" and finds it by server id. Any other value changes nothing
            // and returns false.
            switch (serv_state) {

                case 2:
                case 3:
                    try {
                        ContentValues values = new ContentValues();
                        values.put (RECORD_SERVER, serv_state);

                        String whereClause = RECORD_ID + "=" + record.getID();
                        int count = db.update (RECORDS_TABLE, values, whereClause, null);
                        if (count > 0) {
                            success = true;
                        }
                        else {
                            success = false;
                        }
                    }
                    catch (SQLiteConstraintException e) {
                        Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
                    }
                    catch (SQLException e) {
                        Log.e (tag, "SQLException: " + e.getMessage());
                    }
                    break;
                // Matching on server_id means every local row carrying that server id is updated.
                // For example, state "4" on a record with server id 17 updates all rows where
                // server_id = 17.
                case 4:
                    try {
                        ContentValues values = new ContentValues();
                        values.put (RECORD_SERVER, 4);
                        values.put (RECORD_LOCATION, "server");
                        // запись ищется по серверному ID
                        String whereClause = RECORD_SERVER_ID + "=" + record.getServerID();
                        int count = db.update (RECORDS_TABLE, values, whereClause, null);
                        if (count > 0) {
                            success = true;
                        }
                        else {
                            success = false;
                        }
                    }
                    catch (SQLiteConstraintException e) {
                        Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
                    }
                    catch (SQLException e) {
                        Log.e (tag, "SQLException: " + e.getMessage());
                    }
                    break;
                // Values such as 0, 1 or 5 land here, and the method returns false.
                default:
                    Log.e (tag, "\"server\" field can be set to 2 or 3");
                    break;
            }
        }
        return success;
    }

    /**
     * Обновление списка записей параметров
     *  в таблице ПАРАМЕТРОВ по ИХ ID.
     *      Обновляем server
     */
    public boolean batchUpdateStateInParams (ArrayList<ParamsRecord> listParams)
    {
        boolean success = false;
        try {
            // All updates run in one transaction. If any statement throws, endTransaction in
            // finally rolls back every change from this call, and false is returned.
            db.beginTransactionNonExclusive();

            String sql = "UPDATE " + PARAMS_TABLE +" SET "+ PARAMS_SERVER + "=? WHERE "+PARAMS_ID+"=?";
            SQLiteStatement statement = db.compileStatement(sql);
            int colID_server = 1;
            int colID_id = 2;
            for (int i =0, len = listParams.size(); i < len;i++) {
                statement.clearBindings();
                // Each listed row is marked synced (server = 1), which keeps it out of later
                // getNParamsRecords results. Only the id of each ParamsRecord is read.
                statement.bindLong(colID_server, 1);
                statement.bindLong(colID_id, listParams.get(i).getID());
                statement.executeUpdateDelete();
            }
            // Without this call, endTransaction would roll the batch back. An empty list still
            // commits and returns true.
            db.setTransactionSuccessful();

            success = true;
        } catch (Exception e) {
            Log.w("Exception:", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }


    /**
     * Вставка списка записей параметров в таблицу ПАРАМЕТРОВ.
     */
    public boolean batchInsertInParams(ArrayList<ParamsRecord> listParams)
    {
        boolean success = false;
        try {
            // Inserts the whole list in one transaction with one compiled statement, so either
            // every row is stored or, on any exception, none is.
            db.beginTransactionNonExclusive();

            String sql = "INSERT INTO " + PARAMS_TABLE +" ( "+
                    PARAMS_TRIP_ID + ", "+
                    PARAMS_DATA +", "+
                    PARAMS_SPEED +", "+
                    PARAMS_RPM +", "+
                    PARAMS_ERROR +", "+
                    PARAMS_COOLANT_TEMP +", "+
                    PARAMS_AIR_TEMP +", "+
                    PARAMS_THROTTLE_POS +", "+
                    PARAMS_ENGINE_LOAD +", "+
                    PARAMS_MAF +", "+
                    PARAMS_FUEL_PRESS +", "+
                    PARAMS_MANIFOLD_ABS_PRESS +", "+
                    PARAMS_ENGINE_RUNTIME +", "+
                    PARAMS_VOLTAGE +", "+
                    PARAMS_SERVER +") "+
                    "VALUES (?, ?, ?, ?, ?, " +
                     "?, ?, ?, ?, ?, " +
                     "?, ?,              " +
                     "?, ?, ? )";

            SQLiteStatement statement = db.compileStatement(sql);
            for (int i =0, len = listParams.size(); i < len;i++) {
                statement.clearBindings();
                statement.bindLong(1, listParams.get(i).getTripID());
                statement.bindLong(2, listParams.get(i).getDate());

                statement.bindLong(3, listParams.get(i).getSpeed());
                statement.bindLong(4, listParams.get(i).getRpm());

                // bindString does not accept null, so a missing error text is bound as SQL NULL
                // instead.
                if (listParams.get(i).getError()==null) statement.bindNull(5);
                else statement.bindString(5, listParams.get(i).getError());

                statement.bindLong(6, listParams.get(i).getCoolantTemp());
                statement.bindLong(7, listParams.get(i).getIntakeAirTemp());

                statement.bindDouble(8, listParams.get(i).getThrottlePos());
                statement.bindDouble(9, listParams.get(i).getEngineLoad());

                statement.bindDouble(10, listParams.get(i).getMaf());
                statement.bindDouble(11, listParams.get(i).getFuelPress());

                statement.bindDouble(12, listParams.get(i).getManifoldAbsPress());

                statement.bindLong(13, listParams.get(i).getEngineRuntime());

                statement.bindDouble(14, listParams.get(i).getVoltage());
                statement.bindLong(15, listParams.get(i).getServer());

                statement.executeInsert();
            }
            // Reached only when every insert succeeded. Unlike startParams, the new row ids are
            // not copied back onto the records.
            db.setTransactionSuccessful();

            success = true;
        } catch (Exception e) {
            Log.w("Exception:", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     *  Обновление 1 записи в таблице основных данных записей
     */
    public boolean updateRecord (final TripRecord record)
    {
        String tag = TAG + ".updateRecord()";
        ASSERT( record.getID() != null, tag, "record id cannot be null" );

        boolean success = false;

        try {

            // The full row is rewritten from the record, except the id used to find it. Because
            // getContentValues omits end date and engine runtime when they are null, those stored
            // values survive an update that lacks them.
            ContentValues values = getContentValues(record);
            // id не обновляем, по нему ищется запись
            values.remove(RECORD_ID);

            String whereClause = RECORD_ID + "=" + record.getID();
            int count = db.update (RECORDS_TABLE, values, whereClause, null);
            if (count > 0) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }

        return success;
    }

    /**
     * Maps a TripRecord onto Records columns. It is shared by startTrip (insert) and updateRecord
     * (update), which removes the id.
     */
    private ContentValues getContentValues(TripRecord record)
    {
        ContentValues values = new ContentValues();
        // A null id here lets SQLite assign the key on insert.
        values.put (RECORD_ID, record.getID());
        values.put (RECORD_START_DATE, record.getStartDate());
        // Once an trip has been completely built the end Date will be set
        // to be a non null value so a check should be performed it does not
        // need to be updated
        if (record.getEndDate() != null)
            values.put (RECORD_END_DATE, record.getEndDate());
        values.put (RECORD_VIN, record.getVin());
        values.put (RECORD_RPM_MAX, record.getEngineRpmMax());
        values.put (RECORD_SPEED_MAX, record.getSpeedMax());
        // Skipping null keeps an existing runtime in place during updates and leaves the column
        // NULL on insert.
        if (record.getEngineRuntime() != null)
            values.put (RECORD_ENGINE_RUNTIME, record.getEngineRuntime());

        // Position maps are read with keys "lat" and "lon". A missing key puts null, which stores
        // NULL in that column.
        HashMap<String, Double> pos = record.getStartPosition();
        values.put (RECORD_START_LAT, pos.get("lat"));
        values.put (RECORD_START_LON, pos.get("lon"));
        pos = record.getEndPosition();
        values.put (RECORD_END_LAT, pos.get("lat"));
        values.put (RECORD_END_LON, pos.get("lon"));

        values.put (RECORD_DISTANCE, record.getDistance());

        values.put (RECORD_SERVER_ID, record.getServerID());
        values.put (RECORD_LOCATION, record.getLocation());
        values.put (RECORD_SERVER, record.getServer());
        values.put (RECORD_IN_MOTION, record.getInMotion());
        return values;
    }

    /**
     * Добавляем колонку в таблицу.
     */
    private void update(String table, String colName, String type) {

        // Appends a column to an existing table, for example update("Params", "gear", "integer")
        // adds gear to every row with a NULL value. Errors are not caught here and reach the
        // caller.
        String sql = "ALTER TABLE " + table +" ADD COLUMN "+ colName + " " + type + ";";
        db.execSQL(sql);
    }


    /**
     * Получение 1 записи (маршрута) по ID из сервака.
     */
    public TripRecord getOneTrip(String serverID)
    {
        Cursor cursor = null;
        TripRecord record = null;

        try {
            // Sorting by local id makes the lowest local id win when several rows share this
            // server id. Only the first row is read.
            String order_by_clause = RECORD_ID;
            String where_clause = RECORD_SERVER_ID + "=?";
            String[] where_args = {serverID};
            cursor = db.query(RECORDS_TABLE, RECORDS_TABLE_COLUMNS,
                    where_clause, where_args, null, null,
                    order_by_clause, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    record = getTripRecordFromCursor (cursor);
                }
            }
        }
        catch (SQLException e) {
            // A database error and no matching row both produce null, so callers cannot tell them
            // apart.
            return null;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return record;
    }

    /**
     * Получаем весь список моих поездок (записей) из локальной DB.
     *   Эта функция используется для получения списка поездок из локальной БД приложения.
     */
    public List<TripRecord> readAllTripRecords()
    {
        String tag = TAG + ".readAllTripRecords()";
        List<TripRecord> list = new ArrayList<TripRecord>();
        Cursor cursor = null;

        try
        {
            // Trips come back oldest start first, including ones still in motion and ones copied
            // from the server.
            String order_by_clause = RECORD_START_DATE;
            cursor = db.query (RECORDS_TABLE, RECORDS_TABLE_COLUMNS,
                null, null, null, null,
                    order_by_clause, null);

            if (cursor != null){
                if (cursor.moveToFirst()) {
                    do {
                        TripRecord record = getTripRecordFromCursor (cursor);
                        list.add(record);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
            // Clearing on error means the caller gets an empty list rather than a partial one.
            list.clear();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    //удаление тихо из локальной базы РЕЦОРДС
    public boolean deleteTrip (long id)
    {
        String tag = TAG + ".deleteTripRecord()";
        boolean success = false;
        try {
            // Only the Records row is removed. Coordinates and parameters for the trip stay until
            // deleteAllLocation, deleteAllParams or batchClearDB removes them.
            String whereClause = RECORD_ID + "=" + id;
            String [] whereArgs = null;

            int count = db.delete (RECORDS_TABLE, whereClause, whereArgs);
            // Success requires exactly one deleted row. An id that matches nothing gives false.
            if (count == 1) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return success;
    }

    private TripRecord getTripRecordFromCursor (Cursor c)
    {
        String s = TAG + ".getTripRecordFromCursor()";
        TripRecord record = null;

        if (c != null) {

            record = new TripRecord();
            // Every column is looked up by name, so the order of the projection does not matter.
            int id = c.getInt (c.getColumnIndex (RECORD_ID));
            long startDate = c.getLong (c.getColumnIndex (RECORD_START_DATE));
            long endTime = c.getLong (c.getColumnIndex (RECORD_END_DATE));
            String vin = c.getString (c.getColumnIndex (RECORD_VIN));
            int engineRpmMax = c.getInt (c.getColumnIndex (RECORD_RPM_MAX));
            int speedMax = c.getInt (c.getColumnIndex (RECORD_SPEED_MAX));
            double startLat = c.getDouble (c.getColumnIndex (RECORD_START_LAT));
            double startLon = c.getDouble (c.getColumnIndex (RECORD_START_LON));
            double endLat = c.getDouble (c.getColumnIndex (RECORD_END_LAT));
            double endLon = c.getDouble (c.getColumnIndex (RECORD_END_LON));

            String location = c.getString (c.getColumnIndex (RECORD_LOCATION));
            int server = c.getInt (c.getColumnIndex (RECORD_SERVER));
            int inMotion = c.getInt (c.getColumnIndex (RECORD_IN_MOTION));
            double distance = c.getDouble (c.getColumnIndex (RECORD_DISTANCE));

            record.setID (id);
            record.setStartDate (startDate);
            record.setEndDate (endTime);

            record.setVin (vin);
            record.setEngineRpmMax (engineRpmMax);
            record.setSpeedMax (speedMax);
            // Engine runtime is read as a string and set only when not NULL, so the record keeps
            // its own default otherwise.
            if (! c.isNull (c.getColumnIndex (RECORD_ENGINE_RUNTIME))) {
                record.setEngineRuntime (c.getString (c.getColumnIndex (RECORD_ENGINE_RUNTIME)));
            }
            record.setStartPosition(startLat,startLon);
            record.setEndPosition(endLat,endLon);
            // A NULL server id is mapped explicitly to null, which distinguishes never-synced
            // trips from any numeric id. Start, end and position columns get no such check.
            if (! c.isNull (c.getColumnIndex (RECORD_SERVER_ID))) {
                record.setServerID(c.getInt (c.getColumnIndex (RECORD_SERVER_ID)));
            }
            else {
                record.setServerID(null);
            }
            record.setDistance(distance);
            record.setLocation(location);
            record.setServer(server);
            record.setInMotion(inMotion);
        }
        return record;
    }

    //--------------------------------------------------------------------------
    //COORDINATE TABLE
    //--------------------------------------------------------------------------

    /**
     * СТРОКА НЕЗАВЕРШЕННЫЙ КООРДИНАТЫ
     */
    public LocationRecord startLocation ()
    {
        String tag = TAG + ".createLocation()";
        try {

            // Inserts an empty coordinate row for the current trip and returns it with its new id,
            // so updateLocation can fill in the point later.
            LocationRecord record = new LocationRecord();
            // If no trip has been started or set, the trip id stays at the LocationRecord default.
            // When that is null, the not-null tripCoordId constraint makes the insert throw, and
            // null is returned.
            if (tripID != null) record.setTripId(tripID);
            long rowID = db.insertOrThrow (COORDINATS_TABLE, null,
                    getLocationContentValues(record));
            record.setID((int) rowID);

            return record;
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return  null;
    }

    private ContentValues getLocationContentValues(LocationRecord record)
    {
        ContentValues values = new ContentValues();
        values.put (COORD_ID, record.getID());
        values.put (COORD_TRIP_ID, record.getTripID());
        // Leaving a null date out leaves the column NULL instead of writing a value.
        if (record.getDate() != null)
            values.put (COORD_DATA, record.getDate());
        values.put (COORD_LAT, record.getLat());
        values.put (COORD_LON, record.getLon());
        values.put (COORD_SERVER, record.getServer());

        return values;
    }

    /**
     * Обновление записи координата в таблице координат
     */
    public boolean updateLocation (final LocationRecord locationRecord)
    {
        String tag = TAG + ".updateLocation()";
        ASSERT( locationRecord.getID() != null, tag, "record id cannot be null" );

        boolean success = false;

        try {
            ContentValues values = getLocationContentValues(locationRecord);
            // The id is only used to find the row and is not written back.
            values.remove(COORD_ID);

            String whereClause = COORD_ID + "=" + locationRecord.getID();
            int count = db.update (COORDINATS_TABLE, values, whereClause, null);
            if (count > 0) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * Таблица координат по поездке с order by date.
     *     поездка указывается по ее ID.
     */
    public List<LocationRecord> readAllLocationRecords(int id)
    {
        String tag = TAG + ".readAllLocationRecords()";
        List<LocationRecord> list = new ArrayList<LocationRecord>();
        // Points are returned oldest first by their date column. An unknown trip id gives an empty
        // list.
        String where_clause = COORD_TRIP_ID + " = " + String.valueOf(id);
        Cursor cursor = null;
        try {
            String order_by_clause = COORD_DATA;
            cursor = db.query (COORDINATS_TABLE, COORD_TABLE_COLUMNS,
                    where_clause, null, null, null,
                    order_by_clause, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do { LocationRecord record = getLocationRecordFromCursor (cursor);
                        list.add(record);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
            list.clear();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private LocationRecord getLocationRecordFromCursor (Cursor c) {

        String s = TAG + ".getLocationRecordFromCursor()";

        LocationRecord record = null;
        if (c != null) {
            record = new LocationRecord();
            int id = c.getInt (c.getColumnIndex (COORD_ID));
            int tripId = c.getInt (c.getColumnIndex (COORD_TRIP_ID));
            double lat = c.getDouble (c.getColumnIndex (COORD_LAT));
            double lon = c.getDouble (c.getColumnIndex (COORD_LON));
            long date = c.getLong (c.getColumnIndex (COORD_DATA));
            int server = c.getInt (c.getColumnIndex (COORD_SERVER));

            record.setID (id);
            record.setTripId (tripId);
            record.setLocation(lat, lon, date);
            record.setServer(server);
            // The cursor positions of id and server in the coordinate projection (0 and 5) are
            // stored on the record.
            record.setColID_id(c.getColumnIndex(COORD_ID));
            record.setColID_server(c.getColumnIndex(COORD_SERVER));
        }
        return record;
    }

    /**
     * Удаление записей координат одной поездки по tripID
     */
    public boolean deleteLocation (long tripId)
    {
        String tag = TAG + ".deleteLocationRecord()";
        boolean success = false;

        try {
            // Deletes all coordinate rows of one trip. It returns false when the trip had none,
            // which is not treated as an error.
            String whereClause = COORD_TRIP_ID + "=" + tripId;
            String [] whereArgs = null;

            int count = db.delete (COORDINATS_TABLE, whereClause, whereArgs);
            if (count > 0) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * Удаление записей координат по tripID
     * @param tripID - число
     */
    public void deleteAllLocation(int tripID){

        // The full point list is read only to check whether it is empty. The return value of the
        // delete is dropped.
        if (!readAllLocationRecords(tripID).isEmpty()) {
            deleteLocation(tripID);
        }
    }

    //--------------------------------------------------------------------------
    //PARAMS TABLE
    //--------------------------------------------------------------------------

    /**
     * СТРОКА НЕЗАВЕРШЕННЫЙ ПАРАМЕТРЫ
     */
    public ParamsRecord startParams ()
    {
        String tag = TAG + ".createParams()";
        try {

            ParamsRecord record = new ParamsRecord();
            // Same pattern as startLocation: a placeholder parameter row tied to the current trip,
            // which updateParams later completes.
            if (tripID != null) record.setTripId(tripID);
            long rowID = db.insertOrThrow (PARAMS_TABLE, null,
                    getParamsContentValues(record));
            record.setID((int) rowID);

            return record;
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return  null;
    }

    private ContentValues getParamsContentValues (ParamsRecord record) {

        ContentValues values = new ContentValues();
        values.put (PARAMS_ID, record.getID());
        values.put (PARAMS_TRIP_ID, record.getTripID());
        if (record.getDate() != null)
            values.put (PARAMS_DATA, record.getDate());
        values.put (PARAMS_SPEED, record.getSpeed());
        values.put (PARAMS_RPM, record.getRpm());
        values.put (PARAMS_ERROR, record.getError());
        values.put (PARAMS_COOLANT_TEMP, record.getCoolantTemp());
        values.put (PARAMS_AIR_TEMP, record.getIntakeAirTemp());
        values.put (PARAMS_THROTTLE_POS, record.getThrottlePos());
        values.put (PARAMS_ENGINE_LOAD, record.getEngineLoad());
        values.put (PARAMS_MAF, record.getMaf());
        values.put (PARAMS_FUEL_PRESS, record.getFuelPress());
        values.put (PARAMS_MANIFOLD_ABS_PRESS, record.getManifoldAbsPress());
        values.put (PARAMS_ENGINE_RUNTIME, record.getEngineRuntime());
        values.put (PARAMS_VOLTAGE, record.getVoltage());
        // A null server value is omitted, so on insert the schema default of 0 applies and the row
        // counts as not yet synced.
        if (record.getServer() != null)
            values.put (PARAMS_SERVER, record.getServer());

        return values;
    }

    /**
     * Обновление записи параметров в таблице параметров
     */
    public boolean updateParams (final ParamsRecord paramsRecord)
    {
        String tag = TAG + ".updateParams()";
        ASSERT( paramsRecord.getID() != null, tag, "record id cannot be null" );

        boolean success = false;
        try {

            ContentValues values = getParamsContentValues(paramsRecord);
            // The row is matched by id, and the id itself is not rewritten.
            values.remove(PARAMS_ID);

            String whereClause = PARAMS_ID + "=" + paramsRecord.getID();
            int count = db.update (PARAMS_TABLE, values, whereClause, null);
            if (count > 0) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLiteConstraintException e) {
            Log.e (tag, "SQLiteConstraintException: " + e.getMessage());
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * читаем все записи ПАРАМЕТРОВ по ИД поездки.
     */
    public List<ParamsRecord> readAllParamsRecords(int id)
    {
        String tag = TAG + ".readAllLocationRecords()";
        List<ParamsRecord> list = new ArrayList<ParamsRecord>();
        // Samples for one trip are sorted by their date column. Errors give an empty list.
        String where_clause = PARAMS_TRIP_ID + " = " + String.valueOf(id);
        Cursor cursor = null;

        try {
            String order_by_clause = PARAMS_DATA;
            cursor = db.query (PARAMS_TABLE, PARAMS_TABLE_COLUMNS,
                    where_clause, null, null, null,
                    order_by_clause, null);

            if (cursor != null){
                if (cursor.moveToFirst()) {
                    do {
                        ParamsRecord record = getParamsRecordFromCursor (cursor);
                        list.add(record);
                    }
                    while (cursor.moveToNext());
                }
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
            list.clear();
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    private ParamsRecord getParamsRecordFromCursor (Cursor c)
    {
        String s = TAG + ".getLocationRecordFromCursor()";

        ParamsRecord record = null;
        if (c != null) {
            record = new ParamsRecord();

            // All columns are read by name. The server column is not copied onto the record; only
            // its cursor position is.
            int id = c.getInt (c.getColumnIndex (PARAMS_ID));
            int tripId = c.getInt (c.getColumnIndex (PARAMS_TRIP_ID));
            long date = c.getLong (c.getColumnIndex (PARAMS_DATA));
            int Speed = c.getInt (c.getColumnIndex (PARAMS_SPEED));
            int Rpm = c.getInt (c.getColumnIndex (PARAMS_RPM));
            String Error = c.getString (c.getColumnIndex (PARAMS_ERROR));
            int CoolantTemp = c.getInt (c.getColumnIndex (PARAMS_COOLANT_TEMP));
            int IntakeAirTemp = c.getInt (c.getColumnIndex (PARAMS_AIR_TEMP));
            float ThrottlePos = c.getFloat (c.getColumnIndex (PARAMS_THROTTLE_POS));
            float EngineLoad = c.getFloat (c.getColumnIndex (PARAMS_ENGINE_LOAD));
            float Maf = c.getFloat (c.getColumnIndex (PARAMS_MAF));
            float FuelPress = c.getFloat (c.getColumnIndex (PARAMS_FUEL_PRESS));
            float ManifoldAbsPress = c.getFloat (c.getColumnIndex (PARAMS_MANIFOLD_ABS_PRESS));
            int EngineRuntime = c.getInt (c.getColumnIndex (PARAMS_ENGINE_RUNTIME));
            float Voltage = c.getFloat (c.getColumnIndex (PARAMS_VOLTAGE));

            record.setID (id);
            record.setTripId (tripId);
            record.setDate (date);
            record.setSpeed(Speed);
            record.setRpm(Rpm);
            record.setError(Error);
            record.setCoolantTemp(CoolantTemp);
            record.setIntakeAirTemp(IntakeAirTemp);
            record.setThrottlePos(ThrottlePos);
            record.setEngineLoad(EngineLoad);
            record.setMaf(Maf);
            record.setFuelPress(FuelPress);
            record.setManifoldAbsPress(ManifoldAbsPress);
            record.setEngineRuntime(EngineRuntime);
            record.setVoltage(Voltage);

            // The positions 0 and 15 come from PARAMS_TABLE_COLUMNS.
            record.setColID_id(c.getColumnIndex(PARAMS_ID));
            record.setColID_server(c.getColumnIndex(PARAMS_SERVER));
        }
        return record;
    }

    /**
     * Удаление записей параметров ОДНОЙ поездки по tripID
     */
    public boolean deleteParams (long tripId)
    {
        String tag = TAG + ".deleteParamsRecord()";
        boolean success = false;

        try {
            // Removes every parameter sample of the trip. It returns false when none existed.
            String whereClause = PARAMS_TRIP_ID + "=" + tripId;
            String [] whereArgs = null;

            int count = db.delete (PARAMS_TABLE, whereClause, whereArgs);
            if (count > 0) {
                success = true;
            }
            else {
                success = false;
            }
        }
        catch (SQLException e) {
            Log.e (tag, "SQLException: " + e.getMessage());
        }
        return success;
    }

    /**
     * Удаление записей параметров по tripID
     * @param tripID - число
     */
    public void deleteAllParams(int tripID){

        // Checks for rows by reading them all, then deletes them. The delete result is not
        // returned.
        if (!readAllParamsRecords(tripID).isEmpty()) {
            deleteParams(tripID);
        }
    }

    //--------------------------------------------------------------------------
    // BYCICLE METHODS ---------------------------------------------------------
    //--------------------------------------------------------------------------

    /**
     * Получение N самых старых локальных завершенных поездок
     *    (location = local, in_motion = 0).
     */
    public ArrayList<TripRecord> getNOldTrip(int N_limit) throws Exception {

        ArrayList<TripRecord> list = null;

        // Limits outside 1 to 256 skip the query and return null. For example, N_limit = 5 asks
        // for the five earliest-started trips that are finished and still local.
        if (N_limit >= 1 && N_limit <= 256) {

            list = new ArrayList<TripRecord>();
            Cursor cursor = null;

            try {
                String order_by_clause = RECORD_START_DATE;
                // Only local, finished trips qualify: rows from the server (location "server") and
                // trips in motion are skipped.
                String where_clause = RECORD_LOCATION + "=? and "+RECORD_IN_MOTION +"=0";
                String[] where_args = {"local"};

                String limit = Integer.toString(N_limit);
                cursor = db.query(RECORDS_TABLE, RECORDS_TABLE_COLUMNS,
                        where_clause, where_args, null, null,
                        order_by_clause, limit);

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do { TripRecord record = getTripRecordFromCursor(cursor);
                            list.add(record);
                        } while (cursor.moveToNext());
                    }
                }
            }
            catch (SQLException e) {
                throw new Exception(e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // An empty result is turned into null, so callers see null both for a bad limit and
            // for no qualifying trips.
            if (list.isEmpty()) list = null;
        }
        return list;
    }

    /**
     * Выбираем N параметров
     *     Для определенной поездки n-количество записей параметров
     */
    public ArrayList<ParamsRecord> getNParamsRecords(int id,int N_limit) throws Exception {

        String tag = TAG + ".getNParamsRecords(int id, int N_limit)";

        ArrayList<ParamsRecord> list;

        // Accepts 1 to 8192 rows per call; any other limit returns null without querying.
        if (N_limit >= 1 && N_limit <= 8192) {
            list = new ArrayList<ParamsRecord>();
            // Only unsynced samples (server = 0) of the trip are chosen, oldest first. After
            // batchUpdateStateInParams marks them, the next call returns the following batch.
            String where_clause =
                    PARAMS_TRIP_ID + " = " + String.valueOf(id) + " and " + PARAMS_SERVER + "=0";

            Cursor cursor = null;
            try {
                String order_by_clause = PARAMS_DATA;
                String limit = Integer.toString(N_limit);
                cursor = db.query(PARAMS_TABLE, PARAMS_TABLE_COLUMNS,
                        where_clause, null, null, null,
                        order_by_clause, limit);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            ParamsRecord record = getParamsRecordFromCursor(cursor);
                            list.add(record);
                        } while (cursor.moveToNext());
                    }
                }
            }
            catch (SQLException e) {
                throw new Exception(e.getMessage());
            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // null means there is nothing left to send for this trip, or the limit was out of
            // range.
            if (list.isEmpty()) list = null;
        }
        else list = null;
        return list;
    }

    /**
     * Выбираем N координат
     *     для одной поездки -  выбираем N количество записей
     */
    public ArrayList<LocationRecord> getNLocationRecords(int id,int N_limit) throws Exception {

        String tag = TAG + ".getNLocationRecords(int id, int N_limit)";
        ArrayList<LocationRecord> list;

        if (N_limit >= 1 && N_limit <= 8192) {

            list = new ArrayList<LocationRecord>();
            // Same paging as parameters: coordinates with server = 0, oldest first, up to N_limit
            // rows. Once batchUpdateStateInLocation sets them to 1, the next call moves on.
            String where_clause = COORD_TRIP_ID + " = " + String.valueOf(id) +" and "+ COORD_SERVER+"=0";
            Cursor cursor = null;
            try {
                String order_by_clause = COORD_DATA;
                String limit = Integer.toString(N_limit);
                cursor = db.query(COORDINATS_TABLE, COORD_TABLE_COLUMNS,
                        where_clause, null, null, null,
                        order_by_clause, limit);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        do {
                            LocationRecord record = getLocationRecordFromCursor(cursor);
                            list.add(record);
                        } while (cursor.moveToNext());
                    }
                }
            }
            catch (SQLException e) {
                throw new Exception (e.getMessage());

            }
            finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            if (list.isEmpty()) list = null;
        }
        else list = null;
        return list;
    }

    /**
     * Обновление списка записей координат
     *   изменяем поле SERVER=1
     */
    public boolean batchUpdateStateInLocation (ArrayList<LocationRecord> listParams)
    {
        boolean success = false;
        try {
            db.beginTransactionNonExclusive();

            // Marks each listed coordinate row as synced in one transaction. Any exception rolls
            // them all back and returns false.
            String sql = "UPDATE " + COORDINATS_TABLE +" SET "+ COORD_SERVER + "=? WHERE "+COORD_ID+"=?";
            SQLiteStatement statement = db.compileStatement(sql);

            int colID_server = 1;
            int colID_id = 2;
            for (int i =0, len = listParams.size(); i < len;i++) {
                statement.clearBindings();
                statement.bindLong(colID_server, 1);
                statement.bindLong(colID_id, listParams.get(i).getID());
                statement.executeUpdateDelete();
            }
            db.setTransactionSuccessful();

            success = true;
        } catch (Exception e) {
            Log.w("Exception:", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Вставка записей в таблицу КООРДИНАТЫ
     */
    public boolean batchInsertInCoords(ArrayList<LocationRecord> listCoords)
    {
        boolean success = false;
        try {
            db.beginTransactionNonExclusive();

            // The five placeholders follow the column list, so the binds below must keep that
            // order. The id column is left for SQLite to assign.
            String sql = "INSERT INTO " + COORDINATS_TABLE +" ( "+
                    COORD_TRIP_ID + ", "+
                    COORD_DATA +", "+
                    COORD_LAT +", "+
                    COORD_LON +", "+
                    COORD_SERVER +") "+
                    "VALUES ( ?, ?, ?, ?, ? )";

            SQLiteStatement statement = db.compileStatement(sql);
            for (int i =0, len = listCoords.size(); i < len;i++) {
                statement.clearBindings();
                // Trip id, date and server are bound with bindLong. The whole batch commits only
                // if every insert succeeds.
                statement.bindLong(1, listCoords.get(i).getTripID());
                statement.bindLong(2, listCoords.get(i).getDate());
                statement.bindDouble(3, listCoords.get(i).getLat());
                statement.bindDouble(4, listCoords.get(i).getLon());
                statement.bindLong(5, listCoords.get(i).getServer());
                statement.executeInsert();
            }
            db.setTransactionSuccessful();

            success = true;
        } catch (Exception e) {
            Log.w("Exception:", e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

    /**
     * Функция выбора старых поездок.
     */
    public ArrayList<TripRecord> getOldTrip(int N_limit, int offset) throws Exception {

        ArrayList<TripRecord> list = null;

        // Out-of-range arguments throw instead of returning null, unlike getNOldTrip.
        if (N_limit < 1 || N_limit > 5001) {
            throw new Exception("Value of the variable \"N_limit\" came out of the acceptable range!");
        }
        if (offset < 0 || offset > 5000) {
            throw new Exception("Value of the variable \"offset\" came out of the acceptable range!");
        }

        list = new ArrayList<TripRecord>();
        Cursor cursor = null;

        try {
            String order_by_clause = RECORD_START_DATE+" desc";
            // SQLite reads "LIMIT a,b" as skip a rows, then take b. For example, offset 20 and
            // N_limit 10 give "20,10": the 21st to 30th trips counted from the newest start date.
            // All trips qualify, whatever their location or motion state.
            String limit = Integer.toString(offset) + "," + Integer.toString(N_limit);
            cursor = db.query(RECORDS_TABLE, RECORDS_TABLE_COLUMNS,
                    null, null, null, null,
                    order_by_clause, limit);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do { TripRecord record = getTripRecordFromCursor(cursor);
                        list.add(record);
                    } while (cursor.moveToNext());
                }
            }
        }
        catch (SQLException e) {
            throw new Exception(e.getMessage());
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (list.isEmpty()) list = null;

        return list;
    }

    /**
     * Удаляем поездку по ID.
     *     Для локального варианта
     */
    public boolean batchClearDB(int tripID){

        boolean success = false;
        try {
            db.beginTransactionNonExclusive();

            // The trip row, its parameters and its coordinates are deleted in one transaction, so
            // an error in any step rolls back all three deletes.
            String sqlRecordsTbl = "DELETE FROM "+RECORDS_TABLE+" WHERE "+RECORD_ID+"=?";
            SQLiteStatement statement_1 = db.compileStatement(sqlRecordsTbl);
            statement_1.clearBindings();
            statement_1.bindLong(1, tripID);
            statement_1.executeUpdateDelete();

            String sqlParamsTbl = "DELETE FROM " + PARAMS_TABLE +" WHERE "+PARAMS_TRIP_ID+"=?";
            SQLiteStatement statement_2 = db.compileStatement(sqlParamsTbl);
            statement_2.clearBindings();
            statement_2.bindLong(1, tripID);
            statement_2.executeUpdateDelete();

            String sqlCoordinatesTbl = "DELETE FROM " + COORDINATS_TABLE + " WHERE " + COORD_TRIP_ID + "=?";
            SQLiteStatement statement_3 = db.compileStatement(sqlCoordinatesTbl);
            statement_3.clearBindings();
            statement_3.bindLong(1, tripID);
            statement_3.executeUpdateDelete();

            // Commit happens even when no rows matched, so true means no error occurred, not that
            // the trip existed.
            db.setTransactionSuccessful();

            success = true;
        } catch (Exception e) {
            Log.e("Exception:", Integer.toString(tripID) + e);
        } finally {
            db.endTransaction();
        }
        return success;
    }

}
