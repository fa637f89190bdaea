/*
 * Stores the video list in one SQLite table and maps its rows to VideoDB objects. Inserts and flag
 * updates share the flags helper, which writes the six booleans. All reads go through query, which
 * sorts by _id so results follow insertion order. getData, getAllVideos and searchData are
 * selections on the name column, and the last two can also filter on the download flag. Rows are
 * addressed by name, not by id.
 */
package com.torvatro.bg.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The video table: one row a video of the list, in list order, with VideoDB's fields. */
public class DBHelperFraction extends SQLiteOpenHelper {
    private static final String TABLE = "videos";

    public DBHelperFraction(Context context) {
        // Version 1. Raising it runs onUpgrade, which drops the table and every row before
        // recreating it.
        super(context, "videos.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, caption TEXT,"
                + " image TEXT, video TEXT, paid INTEGER, download INTEGER, thumb INTEGER, fail INTEGER,"
                + " iap INTEGER, etc INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    /**
     * Names are not checked for uniqueness, so inserting the same name twice gives two rows.
     */
    public void insertData(VideoDB video) {
        ContentValues values = flags(video.paid, video.download, video.thumb, video.fail, video.iap, video.etc);
        values.put("name", video.name);
        values.put("caption", video.caption);
        values.put("image", video.image);
        values.put("video", video.video);
        getWritableDatabase().insert(TABLE, null, values);
    }

    /**
     * Only the six flags change; text columns stay. Every row with that name is updated.
     */
    public void updateData(String name, boolean paid, boolean download, boolean thumb, boolean fail, boolean iap, boolean etc) {
        getWritableDatabase().update(TABLE, flags(paid, download, thumb, fail, iap, etc), "name = ?", new String[]{name});
    }

    public void emptyTable() {
        getWritableDatabase().delete(TABLE, null, null);
    }

    /** The row of that name, or null. */
    public VideoDB getData(String name) {
        ArrayList<VideoDB> rows = query("name = ?", name);
        // With duplicate names, the row with the lowest _id is returned.
        return rows.isEmpty() ? null : rows.get(0);
    }

    public ArrayList<VideoDB> getAllVideos(boolean downloadedOnly) {
        // Empty text gives the pattern "%%", which matches every non-null name.
        return searchData("", downloadedOnly);
    }

    /** The rows whose name contains the text, only the downloaded ones when asked. */
    public ArrayList<VideoDB> searchData(String text, boolean downloadedOnly) {
        // The text is bound as an argument, not pasted into the SQL. A % or _ inside it still acts
        // as a LIKE wildcard, and SQLite's LIKE ignores ASCII case, so "tw" matches "Twinkle
        // Twinkle".
        return query("name LIKE ?" + (downloadedOnly ? " AND download = 1" : ""), "%" + text + "%");
    }

    private static ContentValues flags(boolean paid, boolean download, boolean thumb, boolean fail, boolean iap, boolean etc) {
        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0, which query turns back into booleans with == 1.
        values.put("paid", paid);
        values.put("download", download);
        values.put("thumb", thumb);
        values.put("fail", fail);
        values.put("iap", iap);
        values.put("etc", etc);
        return values;
    }

    private ArrayList<VideoDB> query(String selection, String... args) {
        ArrayList<VideoDB> rows = new ArrayList<>();
        // Null columns select every column; "_id" sorts ascending.
        Cursor cursor = getWritableDatabase().query(TABLE, null, selection, args, null, null, "_id");
        while (cursor.moveToNext()) {
            VideoDB video = new VideoDB();
            video.name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
            video.caption = cursor.getString(cursor.getColumnIndexOrThrow("caption"));
            video.image = cursor.getString(cursor.getColumnIndexOrThrow("image"));
            video.video = cursor.getString(cursor.getColumnIndexOrThrow("video"));
            video.paid = cursor.getInt(cursor.getColumnIndexOrThrow("paid")) == 1;
            video.download = cursor.getInt(cursor.getColumnIndexOrThrow("download")) == 1;
            video.thumb = cursor.getInt(cursor.getColumnIndexOrThrow("thumb")) == 1;
            video.fail = cursor.getInt(cursor.getColumnIndexOrThrow("fail")) == 1;
            video.iap = cursor.getInt(cursor.getColumnIndexOrThrow("iap")) == 1;
            video.etc = cursor.getInt(cursor.getColumnIndexOrThrow("etc")) == 1;
            rows.add(video);
        }
        cursor.close();
        return rows;
    }
}
