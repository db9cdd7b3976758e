package ru.pelraro.lanrabex.storage.eventsdb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.NonNull;

/**
 * Opens the events database collected_events.db with its tables tmp_events and perm_events.
 */
public final class EventsDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "collected_events.db";
    public static final int DATABASE_VERSION = 1;

    public EventsDbHelper(@NonNull Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(EventQueries.CREATE_TEMP_TABLE);
        db.execSQL(EventQueries.CREATE_PERM_TABLE);
    }

    /**
     * Collected events are not worth migrating: the tables are made anew.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + EventQueries.TABLE_TEMP);
        db.execSQL("DROP TABLE IF EXISTS " + EventQueries.TABLE_PERM);
        onCreate(db);
    }
}
