/*
 * Stores Twitter message records in an SQLite file apart from the main database. Each insert
 * serializes a ClassTwitterInfo with the Gson instance shared from ClassDatabase, and reads pass
 * the table to ClassDatabase.readAll, which turns the rows back into objects.
 */
package com.lorvovik.virtuino_hmi;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/** The log of sent Twitter messages, a database file of its own: one JSON row per message. */
public class ClassDatabaseTwitter extends SQLiteOpenHelper {

    public ClassDatabaseTwitter(Context context) {
        super(context, "twitter_messages.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite assigns ID, and it is the key deleteTwitterMessage matches; every field of a
        // message lives in the single data column.
        db.execSQL("CREATE TABLE messages (ID INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    long insertTwitterMessage(ClassTwitterInfo info) {
        ContentValues values = new ContentValues();
        values.put("data", ClassDatabase.gson.toJson(info));
        // Returns the new row's ID, or -1 when SQLite's insert fails.
        return getWritableDatabase().insert("messages", null, values);
    }

    /** All messages; the callers pass -1. */
    ArrayList<ClassTwitterInfo> getAllTwitterMessages(int filter) {
        return ClassDatabase.readAll(getReadableDatabase(), "messages", ClassTwitterInfo.class);
    }

    void deleteTwitterMessage(int id) {
        getWritableDatabase().delete("messages", "ID=?", new String[]{String.valueOf(id)});
    }

    void deleteAllTwitterMessages() {
        getWritableDatabase().delete("messages", null, null);
    }
}
