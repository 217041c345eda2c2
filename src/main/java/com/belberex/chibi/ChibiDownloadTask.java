/*
 * Takes the group's characters one after another, unzipping and then encrypting each, while the
 * store's maps keyed by group name carry the percentage to the tile. The first failed pack stops
 * the run, and the later ones are not fetched. onPostExecute clears those maps and the
 * isDownloading marks whether the run succeeded or not.
 */
package com.belberex.chibi;

import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.util.PackUtilsListener;
import com.belberex.chibi.util.PacksUtils;

/**
 * Downloads the full packs of a purchased group, encrypts their pictures and shows the progress
 * on the group's tile.
 */
public class ChibiDownloadTask extends AsyncTask<ChibiCharacter, Integer, Boolean> implements PackUtilsListener {

	final Store store;
	private String group;
	private int current;
	private int count;

	public ChibiDownloadTask(Store store) {
		this.store = store;
	}

	@Override
	protected Boolean doInBackground(ChibiCharacter... chibis) {
		group = chibis[0].groupName;
		count = chibis.length;
		for (current = 0; current < count; current++) {
			ChibiCharacter ch = chibis[current];
			if (!ManifestFetchTask.fetchPack(ch, ch.zip) || !PacksUtils.checkFileExists(ch.version, ch.name, "en.xml")) {
				// A pack only partly unzipped does not count as downloaded
				PacksUtils.resetChibi(ch.version, ch.name);
				return false;
			}
			// After unzipping, a pack counts as half done: with count 2 and current 1 this gives
			// 100 / 2 + 50 / 2 = 75 percent, and integer division drops any fraction.
			publishProgress(current * 100 / count + 50 / count);
			PacksUtils.encryptPack("v" + ch.version + "_" + ch.name, this);
			// The store's tiles read the plain preview.png and inapp.png that encryption replaced
			ManifestFetchTask.fetchPack(ch, ch.preview);
		}
		return true;
	}

	/**
	 * With count 2, current 0 and p 20, the tile shows (0 + 50 + 20) / 2 = 35 percent.
	 */
	@Override
	public void encryptPackProgress(int p) {
		// Unzipping is the first half of a pack, encrypting the second
		publishProgress((current * 100 + 50 + p) / count);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// The TextView is looked up on every update because StoreAdapter registers a new one
		// whenever it binds a row of this group, and there may be none.
		store.downloadProgress.put(group, values[0] + "%");
		TextView text = store.progressTexts.get(group);
		if (text != null)
			text.setText(values[0] + "%");
	}

	@Override
	protected void onPostExecute(Boolean done) {
		store.downloading.remove(group);
		store.downloadProgress.remove(group);
		store.progressTexts.remove(group);
		for (ChibiCharacter ch : AppSettings.charsOrded) {
			if (ch.groupName.equals(group))
				ch.isDownloading = false;
		}
		store.loadPositions();
		((BaseAdapter) store.gridView.getAdapter()).notifyDataSetChanged();
	}
}
