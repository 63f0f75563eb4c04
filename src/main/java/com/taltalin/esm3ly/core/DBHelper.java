/*
 * SQLite helper for a single table that stores an integer current position per podcast id. It can
 * insert a row, update rows by podcast id, delete rows for an episode's podcast id, and count
 * rows. On a schema version change the table is dropped and recreated, so any stored positions are
 * lost.
 */
package com.taltalin.esm3ly.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.taltalin.esm3ly.app.episodesScreen.Episode;

public class DBHelper extends SQLiteOpenHelper {


    /**
     * Raising this number triggers onUpgrade, which drops every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String DATABASE_NAME = "MyDBName.db";


    public static final String DURATION_TABLE_NAME = "DurationTable";

    public static final String DURATION_COLUMN_ID = "id";

    public static final String DURATION_COLUMN_PODCAST_ID = "podcast_id";

    public static final String DURATION_COLUMN_CURRENT = "current_duration";

    public DBHelper(Context ctx) {
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION);

    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {

        // An INTEGER PRIMARY KEY column aliases the rowid, so ids are assigned automatically;
        // podcast_id has no unique constraint, so repeated inserts create duplicates.
        String CREATE_DURATION_TABLE = "CREATE TABLE " + DURATION_TABLE_NAME + "("
                + DURATION_COLUMN_ID + " INTEGER PRIMARY KEY," + DURATION_COLUMN_PODCAST_ID + " TEXT," +
                DURATION_COLUMN_CURRENT + " INTEGER" + ");";

        sqLiteDatabase.execSQL(CREATE_DURATION_TABLE);

    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + DURATION_TABLE_NAME);

        // Create tables again
        onCreate(sqLiteDatabase);

    }

    /**
     * This method is to create duration record
     */
    public void insertDuration(String podcasId, int current
    ) {

        // Always adds a new row, even when one already exists for the podcast; use update to
        // change an existing one.
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(DURATION_COLUMN_PODCAST_ID, podcasId);
        contentValues.put(DURATION_COLUMN_CURRENT, current);

        db.insert(DURATION_TABLE_NAME, null, contentValues);
        Log.e("contentValues", contentValues + "");
        db.close();


    }

    public int getCount() {
        // Counts by loading every row into a cursor and reading its size.
        String countQuery = "SELECT * FROM " + DURATION_TABLE_NAME;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int count = cursor.getCount();
        cursor.close();
        return count;
    }


    /**
     * Returns the number of rows matched; 0 means no row exists for this podcast id yet. If two
     * rows share the id, both are updated and 2 is returned.
     */
    public int update(String podcastId, int current) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DURATION_COLUMN_PODCAST_ID, podcastId);
        values.put(DURATION_COLUMN_CURRENT, current);


        // updating row
        return db.update(DURATION_TABLE_NAME, values, DURATION_COLUMN_PODCAST_ID + "=?",
                new String[]{podcastId});
    }

    public void delete(Episode episode) {

        SQLiteDatabase db = this.getWritableDatabase();
        // Removes every row whose podcast_id equals the episode's.
        db.delete(DURATION_TABLE_NAME, DURATION_COLUMN_PODCAST_ID + "=?",
                new String[]{episode.getPodcastId()});

        db.close();


    }
}
