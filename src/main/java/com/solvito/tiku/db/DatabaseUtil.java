package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.solvito.tiku.json.LiveVod;

public class DatabaseUtil
{
    private static final String TABLE = "live_vod";
    private final SQLiteDatabase db;

    public DatabaseUtil(Context context)
    {
        db = context.openOrCreateDatabase("tiku.db", Context.MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (vodid TEXT PRIMARY KEY, status TEXT NOT NULL, localpath TEXT NOT NULL)");
    }

    /** The row of vodId, or a LiveVod with empty fields when there is none. */
    public LiveVod queryByVodId(String vodId)
    {
        LiveVod vod = new LiveVod();
        Cursor cursor = db.query(TABLE, new String[] { "status", "localpath" }, "vodid = ?",
                new String[] { vodId }, null, null, null);
        if (cursor.moveToFirst())
        {
            vod.status = cursor.getString(0);
            vod.localPath = cursor.getString(1);
        }
        cursor.close();
        return vod;
    }

    /** Writes status and localPath to the row of vodId, making the row when there is none. */
    public void UpdateVodId(LiveVod vod, String vodId)
    {
        ContentValues values = new ContentValues();
        values.put("vodid", vodId);
        values.put("status", vod.status);
        values.put("localpath", vod.localPath);
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
}
