/*
 * Keeps the character catalogue in one SQLite table, chibis, and reads it back as lists of
 * ChibiCharacter. Every read goes through the private query helper, which selects COLUMNS in a
 * fixed order and maps them by position, so the column list and the cursor getters must change
 * together. Purchase state lives in the purchase and dateBuy columns: setChibiIsBuy sets both, and
 * the two ordered reads split the rows on purchase.
 */
package com.belberex.chibi.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belberex.chibi.model.ChibiCharacter;

import java.util.ArrayList;

/**
 * The characters known to the store, purchased or not.
 */
public class DbManager extends SQLiteOpenHelper {

	/**
	 * Positions here are the indexes query reads with, 0 for id through 9 for dateBuy. group and
	 * order are quoted because both are SQL keywords.
	 */
	private static final String COLUMNS = "id, \"group\", name, zip, preview, version, \"order\", storeOrder, purchase, dateBuy";

	public DbManager(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is UNIQUE, so a second insert of a stored name fails inside insert instead of
		// adding a row, and setChibiIsBuy can find a character by name alone.
		db.execSQL("CREATE TABLE chibis (id INTEGER PRIMARY KEY AUTOINCREMENT, \"group\" TEXT, name TEXT UNIQUE, zip TEXT, preview TEXT, "
				+ "version INTEGER, \"order\" INTEGER, storeOrder INTEGER, purchase INTEGER DEFAULT 0, dateBuy INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops every row, purchases included, and recreates an empty table.
		db.execSQL("DROP TABLE IF EXISTS chibis");
		onCreate(db);
	}

	/** Purchased characters, newest purchased group first, each group's characters together. */
	public ArrayList<ChibiCharacter> getOrdedBuyChibis() {
		// The correlated subquery gives every row its group's latest dateBuy, so a group's rows
		// share one sort key; group then separates equal keys and order sorts within a group.
		// Example: ava 1, ben 4, cal 2, dee 3 give friends 4 and school 3, so ava, ben, cal, dee.
		return query("purchase = ?", new String[] { "1" },
				"(SELECT MAX(dateBuy) FROM chibis bought WHERE bought.\"group\" = chibis.\"group\") DESC, \"group\", \"order\"");
	}

	/** Characters still to buy, in store order. */
	public ArrayList<ChibiCharacter> getOrdedChibis() {
		return query("purchase = ?", new String[] { "0" }, "storeOrder, \"order\"");
	}

	public ArrayList<ChibiCharacter> getChibisByGroup(String group) {
		return query("\"group\" = ?", new String[] { group }, "\"order\"");
	}

	public boolean existsChibiGroup(String group) {
		// Runs the full group query and keeps only whether any row came back.
		return !getChibisByGroup(group).isEmpty();
	}

	public void setChibiIsBuy(String name) {
		ContentValues values = new ContentValues();
		values.put("purchase", 1);
		// dateBuy holds milliseconds, the key getOrdedBuyChibis sorts groups by. A name with no
		// row updates nothing.
		values.put("dateBuy", System.currentTimeMillis());
		getWritableDatabase().update("chibis", values, "name = ?", new String[] { name });
	}

	public void addChibi(ChibiCharacter ch) {
		ContentValues values = new ContentValues();
		values.put("\"group\"", ch.groupName);
		values.put("name", ch.name);
		values.put("zip", ch.zip);
		values.put("preview", ch.preview);
		values.put("version", ch.version);
		values.put("\"order\"", ch.order);
		values.put("storeOrder", ch.storeOrder);
		values.put("purchase", ch.purchase);
		values.put("dateBuy", ch.dateBuy);
		getWritableDatabase().insert("chibis", null, values);
	}

	private ArrayList<ChibiCharacter> query(String where, String[] args, String orderBy) {
		ArrayList<ChibiCharacter> list = new ArrayList<ChibiCharacter>();
		// where and orderBy are joined into the SQL text, and the callers pass only fixed strings
		// for them; values travel in args as ? bindings.
		Cursor c = getReadableDatabase().rawQuery("SELECT " + COLUMNS + " FROM chibis WHERE " + where + " ORDER BY " + orderBy, args);
		while (c.moveToNext()) {
			ChibiCharacter ch = new ChibiCharacter();
			ch.id = c.getInt(0);
			ch.groupName = c.getString(1);
			ch.name = c.getString(2);
			ch.zip = c.getString(3);
			ch.preview = c.getString(4);
			ch.version = c.getInt(5);
			ch.order = c.getInt(6);
			ch.storeOrder = c.getInt(7);
			ch.purchase = c.getInt(8);
			ch.dateBuy = c.getLong(9);
			list.add(ch);
		}
		c.close();
		return list;
	}
}
