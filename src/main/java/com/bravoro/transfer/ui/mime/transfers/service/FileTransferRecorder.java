/*
 * Keeps a SQLite log of received files in transfers.db, version 1: the table is created on first
 * open, and record() inserts one row per transfer with its name, path, size, expected MD5 and the
 * current time in milliseconds.
 */
package com.bravoro.transfer.ui.mime.transfers.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FileTransferRecorder extends SQLiteOpenHelper {
    public FileTransferRecorder(Context context) {
        super(context, "transfers.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE received (_id INTEGER PRIMARY KEY, name TEXT, path TEXT, size INTEGER, md5 TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    void record(FileTransfer transfer) {
        ContentValues values = new ContentValues();
        values.put("name", transfer.fileName);
        values.put("path", transfer.getFilePath());
        values.put("size", transfer.fileSize);
        values.put("md5", transfer.md5);
        values.put("time", System.currentTimeMillis());
        // insert reports a database error by returning -1 rather than throwing; _id is filled by
        // SQLite as the row id.
        getWritableDatabase().insert("received", null, values);
    }
}
