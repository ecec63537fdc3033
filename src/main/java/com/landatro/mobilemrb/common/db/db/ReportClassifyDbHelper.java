/*
 * Keeps one classification row per photo path in a local SQLite table. insert writes the row for a
 * path or overwrites it, selectByPath reads it back as a Cursor, and deleteByPath removes it. Each
 * call opens the database through SQLiteOpenHelper, which creates the table on first use.
 */
package com.landatro.mobilemrb.common.db.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The report class chosen for each photo of a new medical record, kept by the photo's file path
 * until the photo is uploaded.
 */
public class ReportClassifyDbHelper extends SQLiteOpenHelper {

    private static final String TABLE = "report_classify";

    public ReportClassifyDbHelper(Context context) {
        super(context, "report_classify.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (path TEXT PRIMARY KEY, reportType TEXT, reportTypeName TEXT,"
                + " reportClass TEXT, reportClassName TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String path, String reportType, String reportTypeName, String reportClass, String reportClassName) {
        ContentValues values = new ContentValues();
        values.put("path", path);
        values.put("reportType", reportType);
        values.put("reportTypeName", reportTypeName);
        values.put("reportClass", reportClass);
        values.put("reportClassName", reportClassName);
        // Path is the primary key, so a second insert for the same path replaces the earlier row
        // instead of failing; choosing another report class for a photo overwrites the old choice.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public Cursor selectByPath(String path) {
        // Null columns return every column. Because path is unique, the cursor holds at most one
        // row, and the caller must close it.
        return getReadableDatabase().query(TABLE, null, "path = ?", new String[]{path}, null, null, null);
    }

    public void deleteByPath(String path) {
        getWritableDatabase().delete(TABLE, "path = ?", new String[]{path});
    }
}
