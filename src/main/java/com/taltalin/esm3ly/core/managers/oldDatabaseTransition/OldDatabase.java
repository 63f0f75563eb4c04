/*
 * Reads what the previous app version stored locally, so a signed-in user can move it to the
 * server. That version's schema is not known; this class assumes a plain one:
 *   database file  "esm3ly_old.db"
 *   table          "subscriptions", column "podcast_id"  (one row per subscribed podcast id)
 *   table          "favorites",     column "episode_id"  (one row per favorite episode id)
 * The file is only opened read-only when it already exists, so it is never created here. A
 * missing file, table or column gives an empty list.
 */
package com.taltalin.esm3ly.core.managers.oldDatabaseTransition;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OldDatabase {

    private static final String TAG = OldDatabase.class.getName();

    public static final String DATABASE_NAME = "esm3ly_old.db";

    public static final String SUBSCRIPTIONS_TABLE_NAME = "subscriptions";

    public static final String SUBSCRIPTIONS_COLUMN_PODCAST_ID = "podcast_id";

    public static final String FAVORITES_TABLE_NAME = "favorites";

    public static final String FAVORITES_COLUMN_EPISODE_ID = "episode_id";

    private Context mContext;

    private OldDatabase(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Holds no open database between calls, so a new instance for the given context is enough.
     */
    public static OldDatabase getInstance(Context context) {
        return new OldDatabase(context);
    }

    /**
     * @return the podcast ids the old version had subscribed to, or an empty list.
     */
    public List<String> readSubscriptions() {
        return readColumn(SUBSCRIPTIONS_TABLE_NAME, SUBSCRIPTIONS_COLUMN_PODCAST_ID);
    }

    /**
     * @return the episode ids the old version had as favorites, or an empty list.
     */
    public List<String> readFavorites() {
        return readColumn(FAVORITES_TABLE_NAME, FAVORITES_COLUMN_EPISODE_ID);
    }

    /**
     * Removes the old database file, so the offer is not made again.
     */
    public void deleteDatabase() {
        mContext.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Reads the non-empty values of one column; any failure gives an empty list.
     */
    private List<String> readColumn(String table, String column) {
        List<String> values = new ArrayList<>();
        File file = mContext.getDatabasePath(DATABASE_NAME);
        if (file == null || !file.exists()) {
            return values;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.query(table, new String[]{column}, null, null, null, null, null);
            while (cursor.moveToNext()) {
                String value = cursor.getString(0);
                if (value != null && value.length() > 0) {
                    values.add(value);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "readColumn() Error = " + e.getMessage());
            values = new ArrayList<>();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return values;
    }
}
