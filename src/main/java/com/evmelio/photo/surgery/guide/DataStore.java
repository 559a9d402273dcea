package com.evmelio.photo.surgery.guide;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The user's saved warp templates. A row holds, in this column order: id, name (the path of its
 * thumbnail), creation time in ms, the guide strokes, the applied strokes, and the frame width
 * and height the strokes are given in.
 */
public class DataStore {
    static final String DB_NAME = "templates.db";
    static final String TABLE = "template";
    static final String[] COLUMNS = {"_id", "name", "created", "data", "data_apply", "width", "height"};

    private final OpenHelper helper;
    private SQLiteDatabase db;

    public DataStore(Context context) {
        helper = new OpenHelper(context);
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** Adds a template and returns its row id, or -1. */
    public long save(String name, String data, String dataApply, int width, int height) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("created", System.currentTimeMillis());
        values.put("data", data);
        values.put("data_apply", dataApply);
        values.put("width", width);
        values.put("height", height);
        return db.insert(TABLE, null, values);
    }

    public boolean remove(long id) {
        return db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /** The row with this id (empty when there is none). */
    public Cursor query(long id) {
        return db.query(TABLE, COLUMNS, "_id = ?", new String[]{String.valueOf(id)}, null, null, null);
    }

    /** Every template, newest first. */
    public Cursor queryAll() {
        return db.query(TABLE, COLUMNS, null, null, null, null, "created DESC, _id DESC");
    }

    static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            super(context, DB_NAME, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, created INTEGER,"
                    + " data TEXT, data_apply TEXT, width INTEGER, height INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
