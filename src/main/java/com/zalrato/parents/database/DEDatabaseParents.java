/*
 * SQLite helper for a table holding one row: onCreate creates it and inserts the row with id 1,
 * and every read and write targets that id, so updates never add rows. The database is at version
 * 1 and onUpgrade does nothing.
 */
package com.zalrato.parents.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The app's own data: the school chosen and the number of its stored image. */
public class DEDatabaseParents extends SQLiteOpenHelper {

    public DEDatabaseParents(Context context) {
        super(context, "parents.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE school (id INTEGER PRIMARY KEY, name TEXT NOT NULL DEFAULT '', imageNo INTEGER NOT NULL DEFAULT 0)");
        // The single row exists from creation on, with the column defaults '' and 0.
        db.execSQL("INSERT INTO school (id) VALUES (1)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** 0 when no image is stored. */
    public Long getImageNo() {
        try (Cursor cursor = getReadableDatabase().rawQuery("SELECT imageNo FROM school WHERE id = ?", new String[]{"1"})) {
            // The 0 fallback also covers a missing row.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    public void setImageNo(Long imageNo) {
        update("imageNo", imageNo);
    }

    public void setSchoolName(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // The affected-row count is ignored; without row 1 nothing would be written.
        getWritableDatabase().update("school", values, "id = ?", new String[]{"1"});
    }

    public void doResetImage() {
        update("imageNo", 0L);
    }

    public void doResetSchool() {
        // "" matches the column's default, so a reset school looks like a new one.
        setSchoolName("");
    }

    /**
     * Shared by setImageNo and doResetImage; the column name is put into ContentValues as a key,
     * not into SQL text.
     */
    private void update(String column, Long value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        getWritableDatabase().update("school", values, "id = ?", new String[]{"1"});
    }
}
