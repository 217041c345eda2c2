package com.belberex.chibi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.belberex.chibi.core.DbManager;
import com.belberex.chibi.model.ChibiCharacter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

	@Before
	public void reset() {
		AppSettings.db = null;
		AppSettings.packsUrl = "http://127.0.0.1:1/";
	}

	static ChibiCharacter chibi(String group, String name, int order, int storeOrder) {
		ChibiCharacter ch = new ChibiCharacter();
		ch.groupName = group;
		ch.name = name;
		ch.version = 1;
		ch.order = order;
		ch.storeOrder = storeOrder;
		ch.zip = name + ".zip";
		ch.preview = name + "_preview.zip";
		return ch;
	}

	static View row(Store store, int row) {
		ListView grid = (ListView) store.findViewById(AppSettings.getID("gridview"));
		return grid.getAdapter().getView(row, null, grid);
	}

	static ImageView view(View row, String id) {
		return (ImageView) row.findViewById(AppSettings.getID(id));
	}

	@Test
	public void emptyCatalogueShowsOnlyTheTwoMoreTiles() {
		Store store = Robolectric.buildActivity(Store.class).setup().get();

		assertEquals(1, store.gridView.getAdapter().getCount());
		View row = row(store, 0);
		assertEquals(R.drawable.select_more_a, shadowOf(view(row, "bt1").getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.select_more_b, shadowOf(view(row, "bt2").getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, view(row, "bt3").getVisibility());
		assertEquals(View.GONE, view(row, "bt4").getVisibility());
	}

	@Test
	public void purchasedCharactersComeFirstThenLockedOnesThenMore() {
		DbManager db = new DbManager(RuntimeEnvironment.getApplication(), "chibisV1.db", null, 2);
		db.addChibi(chibi("school", "cal", 1, 2));
		db.addChibi(chibi("school", "dee", 2, 2));
		db.addChibi(chibi("friends", "ava", 1, 1));
		db.addChibi(chibi("friends", "ben", 2, 1));
		db.setChibiIsBuy("cal");
		db.setChibiIsBuy("dee");
		AppSettings.db = db;

		Store store = Robolectric.buildActivity(Store.class).setup().get();

		assertEquals(2, store.gridView.getAdapter().getCount());
		View row = row(store, 0);
		assertEquals(View.GONE, view(row, "unlocka1").getVisibility());
		assertEquals(View.GONE, view(row, "unlockb1").getVisibility());
		assertEquals(View.VISIBLE, view(row, "unlocka2").getVisibility());
		assertEquals(View.VISIBLE, view(row, "unlockb2").getVisibility());
		assertEquals("ava", AppSettings.charsBuy.get(0).name);
		assertEquals(2, AppSettings.charsOrded.size());
		assertEquals(R.drawable.select_more_a, shadowOf(view(row(store, 1), "bt1").getDrawable()).getCreatedFromResId());
	}
}
