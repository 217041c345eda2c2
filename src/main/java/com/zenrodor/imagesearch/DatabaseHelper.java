/*
 * Creates and versions the SQLite file named search, which holds the terms table of saved phrases.
 */
package com.zenrodor.imagesearch;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {

    final AutoCompleteDbAdapter adapter;

    DatabaseHelper(AutoCompleteDbAdapter adapter, Context context) {
        // Version 1; raising the version runs onUpgrade, which drops the table and every saved
        // phrase, then recreates it empty.
        super(context, "search", null, 1);
        this.adapter = adapter;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table terms(_id integer primary key autoincrement, phrase text not null)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS terms");
        onCreate(db);
    }

}
