package com.drarator.smartdrivingapp.trips;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * Opens the trips database at TripLog.DATABASE_NAME (a full path on external storage), making its
 * folder first when it is missing.
 */
public class TripLogOpenHelper extends SQLiteOpenHelper {

    public TripLogOpenHelper(Context context) {
        super(context, TripLog.DATABASE_NAME, null, TripLog.DATABASE_VERSION);
        new File(TripLog.DATABASE_NAME).getParentFile().mkdirs();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String sql : TripLog.DATABASE_CREATE) {
            db.execSQL(sql);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        for (String sql : TripLog.DATABASE_DELETE) {
            db.execSQL(sql);
        }
        onCreate(db);
    }
}
