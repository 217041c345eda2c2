/*
 * Static state read by the store, studio, download tasks and grid adapter, so it must be set
 * before any of them runs. Every getID helper needs context, which ChibiApplication.onCreate sets.
 * The order of charsOrded and then charsBuy is the order of the store grid, and an index into that
 * combined order is what each tile carries as its tag.
 */
package com.belberex.chibi;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.FrameLayout;

import com.belberex.chibi.core.DbManager;
import com.belberex.chibi.model.ChibiCharacter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * State shared by the store and the studio. ChibiApplication fills the device values at start.
 */
public class AppSettings {

	public static Context context;
	/**
	 * Root folder under which each pack unzips into its own v<version>_<name> folder.
	 */
	public static File dataRoot;
	public static DbManager db;
	public static Store store;
	public static Studio studio;

	// Every known character by name; purchased ones in charsOrded, the others in charsBuy
	public static HashMap<String, ChibiCharacter> characters = new HashMap<String, ChibiCharacter>();
	public static ArrayList<ChibiCharacter> charsOrded = new ArrayList<ChibiCharacter>();
	public static ArrayList<ChibiCharacter> charsBuy = new ArrayList<ChibiCharacter>();

	public static boolean isKindle;
	public static boolean isTab;
	public static int screenWidth;
	public static int screenHeight;
	public static Typeface fontVolk;
	public static FrameLayout.LayoutParams backLayout;
	public static String GCMSenderID = "YOUR_GCM_SENDER_ID";

	// Packs server: manifest.json and the pack zips it names are read from here
	public static String packsUrl = System.getProperty("chibi.packsUrl", "http://127.0.0.1:8080/");

	/**
	 * Each lookup returns 0 when no resource of that name and type exists.
	 */
	public static int getID(String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	public static int getIDLayout(String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	public static int getIDString(String name) {
		return context.getResources().getIdentifier(name, "string", context.getPackageName());
	}

	public static int getIDAnim(String name) {
		return context.getResources().getIdentifier(name, "anim", context.getPackageName());
	}

	public static int getIDDrawable(String name) {
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}
}
