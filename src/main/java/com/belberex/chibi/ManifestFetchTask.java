/*
 * Downloads and parses manifest.json, records each new character in the database and unzips its
 * preview pack. The store reloads its characters and positions and redraws only when at least one
 * group was added.
 */
package com.belberex.chibi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.util.PacksUtils;
import com.zenrodor.MyLog;
import com.zenrodor.util.Decompress;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.commons.io.IOUtils;

/**
 * Reads the packs server's manifest and adds the groups the store does not know yet, with their
 * preview packs. With the server unreachable the store keeps what it has.
 */
public class ManifestFetchTask extends AsyncTask<Boolean, Void, Boolean> {

	final Store store;

	public ManifestFetchTask(Store store) {
		this.store = store;
	}

	@Override
	protected Boolean doInBackground(Boolean... params) {
		HashMap<String, ArrayList<ChibiCharacter>> groups;
		try {
			// The manifest and the packs are both resolved relative to packsUrl, and an
			// IOException here ends the task with nothing added.
			groups = PacksUtils.parseNewCharacters(IOUtils.toString(new URL(new URL(AppSettings.packsUrl), "manifest.json"), "UTF-8"));
		} catch (IOException e) {
			MyLog.d("CHIBIMACHINE", "Manifest not fetched");
			return false;
		}
		for (ArrayList<ChibiCharacter> chibis : groups.values()) {
			for (ChibiCharacter ch : chibis) {
				// The character is recorded before its preview is fetched, and the result of that
				// fetch is not used here.
				AppSettings.db.addChibi(ch);
				fetchPack(ch, ch.preview);
			}
		}
		return !groups.isEmpty();
	}

	/** Unzips the pack at url, relative to the packs server, into the character's folder. */
	static boolean fetchPack(ChibiCharacter ch, String url) {
		try {
			InputStream in = new URL(new URL(AppSettings.packsUrl), url).openStream();
			// Extracts into dataRoot/v<version>_<name>/ and returns the result of unzip, or false
			// on a network or file error.
			return new Decompress(in, new File(AppSettings.dataRoot, "v" + ch.version + "_" + ch.name).getAbsolutePath() + "/", null).unzip();
		} catch (IOException e) {
			MyLog.d("CHIBIMACHINE", "Pack not fetched: " + url);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean added) {
		if (added) {
			store.loadCharacters();
			store.loadPositions();
			((BaseAdapter) store.gridView.getAdapter()).notifyDataSetChanged();
		}
	}
}
