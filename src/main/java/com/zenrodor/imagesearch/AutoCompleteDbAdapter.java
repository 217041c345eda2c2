/*
 * Stores typed search phrases in the SQLite terms table and returns cursors over them for the
 * suggestion list. The constructor opens the database through DatabaseHelper, which creates the
 * table on first use, and close releases it. getMatchingPhrases feeds PhraseCursorAdapter, and
 * insertNewPhrase is called each time a search starts.
 */
package com.zenrodor.imagesearch;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class AutoCompleteDbAdapter {
 
    private DatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private final Activity activity;
 
 
    public AutoCompleteDbAdapter(Activity activity) {
        this.activity = activity;
        dbHelper = new DatabaseHelper(this, activity);
        // Opened once here and kept open until close is called.
        database = dbHelper.getWritableDatabase();
    }
 
    public void close() {
        dbHelper.close();
    }

    public Cursor getMatchingPhrases(String term) {
        Cursor cursor = null;
        String sql = "SELECT _id, phrase FROM terms";
        if (term != null) {
            // The trailing wildcard turns this into a prefix match, and the ? binds it as a
            // parameter; e.g. " cat " becomes "cat%", which matches "cats".
            term = term.trim() + "%";
            sql += " WHERE phrase LIKE ?";
        }
        // A null term leaves out the WHERE clause, so every stored phrase is listed.
        String[] sqlArguments = (term == null) ? null : new String[] { term };
        try {
            cursor = database.rawQuery(sql, sqlArguments);
            if (cursor != null) {
                // The activity ties the cursor's lifecycle to its own, and moveToFirst puts it on
                // the first row.
                activity.startManagingCursor(cursor);
                cursor.moveToFirst();
            }
        } catch (SQLException ex) {
            // On a query error the failure is logged and null is returned.
            Log.e("AutoCompleteDbAdapter", ex.toString());
        }
        return cursor;
    }
 
    private boolean phraseExists(String phrase) {
        String[] args = { phrase };
        // Matches with LIKE rather than =, so any wildcard characters in the phrase act as
        // patterns.
        Cursor cursor = database.rawQuery("SELECT _id from terms WHERE phrase LIKE ?", args);
        int count = cursor.getCount();
        cursor.close();
        return count != 0;
    }
 
    public void insertNewPhrase(String phrase) {
        // A phrase that already matches a row is not inserted again.
        if (!phraseExists(phrase)) {
            try {
                database.beginTransaction();
                ContentValues values = new ContentValues();
                values.put("phrase", phrase);
                database.insert("terms", "phrase", values);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }
}
