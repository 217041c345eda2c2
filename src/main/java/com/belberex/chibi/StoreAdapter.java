/*
 * Lays the store out as rows of four tiles over one flat index: purchased characters first, then
 * those for sale, then two "more" tiles. Each row reuses a RowHolder, hides everything, then fills
 * its slots. A tile's tag holds its flat index, which TileClickListener maps back to the two
 * lists. While binding, a row also registers its progress TextView in store.progressTexts for each
 * group that is downloading, and ChibiDownloadTask writes percentages into it.
 */
package com.belberex.chibi;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belberex.chibi.model.ChibiCharacter;
import com.belberex.chibi.util.PacksUtils;

public class StoreAdapter extends BaseAdapter
{
  private FrameLayout.LayoutParams itemParams;
  private FrameLayout.LayoutParams loadingParams;
  private View.OnClickListener clickListener;
  /**
   * Width of the row wrapper taken from the last full row; it stays 0 until such a row has a
   * width.
   */
  private int measuredWidth;
 final Store store;

  public StoreAdapter(Store store)
  {
	  super();
	  this.store = store;
    // Tiles and their marks all take the store's item size, and the loading frame is 40 by 40
    // units times store.scale.
    this.itemParams = new FrameLayout.LayoutParams(this.store.itemWidth, this.store.itemHeight);
    this.loadingParams = new FrameLayout.LayoutParams((int)(40.0F * this.store.scale), (int)(40.0F * this.store.scale));

    // One listener serves every tile and tells the tiles apart by their tag.
    this.clickListener = new TileClickListener(this);

    this.loadingParams.gravity = Gravity.CENTER_HORIZONTAL;

    // The spinner frame is centred horizontally, 114 scaled units below the top.
    this.loadingParams.topMargin = ((int)(114.0F * this.store.scale));
  }

  @Override
  public final int getCount()
  {
	  // Two extra "more" slots follow the characters, four slots per row
	  int aux = (AppSettings.charsOrded.size() + AppSettings.charsBuy.size() + 2) / 4;
	  // The row count rounds up: 5 purchased and 6 for sale give 5 + 6 + 2 = 13 slots, and 13 / 4
	  // = 3 with remainder 1, so there are 4 rows.
	  if ((AppSettings.charsOrded.size() + AppSettings.charsBuy.size() + 2) % 4 != 0)
		  aux += 1;
	  return aux;
	}

  @Override
  public Object getItem(int pos)
  {
    // Items are only row numbers; getView reads the character lists directly.
    return Integer.valueOf(pos);
  }

  @Override
  public long getItemId(int pos)
  {
    return pos;
  }

  @Override
  public View getView(int supPos, View convertView, ViewGroup container)
  {
	  RowHolder holder;
	  // A recycled row brings its RowHolder in its tag, while a new row is inflated and has its
	  // views looked up once.
	  if (convertView != null) {
		  holder = (RowHolder)convertView.getTag();
	  }
	  else {
		  convertView = this.store.layoutInflater.inflate(AppSettings.getIDLayout("store_row"), null);

	      holder = new RowHolder();
	      holder.button1 = ((ImageView)convertView.findViewById(AppSettings.getID("bt1")));
	      holder.button1.setLayoutParams(this.itemParams);
	      holder.downloadA1 = ((ImageView)convertView.findViewById(AppSettings.getID("downa1")));
	      holder.downloadA1.setLayoutParams(this.itemParams);
	      holder.unlockA1 = ((ImageView)convertView.findViewById(AppSettings.getID("unlocka1")));
	      holder.unlockA1.setLayoutParams(this.itemParams);

	      holder.button2 = ((ImageView)convertView.findViewById(AppSettings.getID("bt2")));
	      holder.button2.setLayoutParams(this.itemParams);
	      holder.downloadB1 = ((ImageView)convertView.findViewById(AppSettings.getID("downb1")));
	      holder.downloadB1.setLayoutParams(this.itemParams);
	      holder.unlockB1 = ((ImageView)convertView.findViewById(AppSettings.getID("unlockb1")));
	      holder.unlockB1.setLayoutParams(this.itemParams);

	      holder.button3 = ((ImageView)convertView.findViewById(AppSettings.getID("bt3")));
	      holder.button3.setLayoutParams(this.itemParams);
	      holder.downloadA2 = ((ImageView)convertView.findViewById(AppSettings.getID("downa2")));
	      holder.downloadA2.setLayoutParams(this.itemParams);
	      holder.unlockA2 = ((ImageView)convertView.findViewById(AppSettings.getID("unlocka2")));
	      holder.unlockA2.setLayoutParams(this.itemParams);

	      holder.button4 = ((ImageView)convertView.findViewById(AppSettings.getID("bt4")));
	      holder.button4.setLayoutParams(this.itemParams);
	      holder.downloadB2 = ((ImageView)convertView.findViewById(AppSettings.getID("downb2")));
	      holder.downloadB2.setLayoutParams(this.itemParams);
	      holder.unlockB2 = ((ImageView)convertView.findViewById(AppSettings.getID("unlockb2")));
	      holder.unlockB2.setLayoutParams(this.itemParams);

	      holder.loading1 = ((ProgressBar)convertView.findViewById(AppSettings.getID("loading1")));
	      holder.loading2 = ((ProgressBar)convertView.findViewById(AppSettings.getID("loading2")));

	      holder.loading1Text = ((TextView)convertView.findViewById(AppSettings.getID("loading1txt")));
	      holder.loading2Text = ((TextView)convertView.findViewById(AppSettings.getID("loading2txt")));

	      holder.load1 = ((FrameLayout)convertView.findViewById(AppSettings.getID("load1")));
	      holder.load1.setLayoutParams(this.loadingParams);

	      holder.load2 = ((FrameLayout)convertView.findViewById(AppSettings.getID("load2")));
	      holder.load2.setLayoutParams(this.loadingParams);

	      convertView.setTag(holder);
	    }

	    // First flat index of this row: row 2 starts at 8.
	    int pos = supPos * 4;

	    // Everything starts hidden and without listeners, so nothing from the row's previous
	    // binding remains visible or clickable.
	    holder.button1.setVisibility(View.GONE);
	    holder.button1.setOnClickListener(null);

	    holder.downloadA1.setVisibility(View.GONE);
	    holder.unlockA1.setVisibility(View.GONE);
	    holder.button2.setVisibility(View.GONE);
	    holder.button2.setOnClickListener(null);

	    holder.downloadB1.setVisibility(View.GONE);
	    holder.unlockB1.setVisibility(View.GONE);
	    holder.button3.setVisibility(View.GONE);
	    holder.button3.setOnClickListener(null);

	    holder.downloadA2.setVisibility(View.GONE);
	    holder.unlockA2.setVisibility(View.GONE);
	    holder.button4.setVisibility(View.GONE);
	    holder.button4.setOnClickListener(null);

	    holder.downloadB2.setVisibility(View.GONE);
	    holder.unlockB2.setVisibility(View.GONE);

	    holder.loading1.setVisibility(View.GONE);
	    holder.loading2.setVisibility(View.GONE);

	    holder.loading1Text.setVisibility(View.GONE);
	    holder.loading2Text.setVisibility(View.GONE);

	    // Purchased characters come first, then the ones to buy, then two "more" slots
	    int c = 1;
	    // c counts the slot in the row from 1 to 4 while i walks the flat index. With 5 purchased
	    // and 6 for sale, row 2 maps i 8, 9 and 10 to charsBuy 3, 4 and 5, and i 11 to the first
	    // "more" tile in button4.
	    for (int i = pos; i < pos + 4; i++) {
	      ChibiCharacter st1 = null;
	      if (i < AppSettings.charsOrded.size()) {
	        if (i > AppSettings.charsOrded.size())
	          break;

	        st1 = AppSettings.charsOrded.get(i);
	      }
	      else
	      {
	        // Past both lists, the next two indexes stay null and become "more" tiles, and any
	        // later index ends the row, so row 3 in the example shows a single tile.
	        if (i >= AppSettings.charsOrded.size() + AppSettings.charsBuy.size())
	        {
	          if (i >= AppSettings.charsOrded.size() + AppSettings.charsBuy.size() + 2)
	            break;
	        }
	        else if (i - AppSettings.charsOrded.size() < AppSettings.charsBuy.size())
	          st1 = AppSettings.charsBuy.get(i - AppSettings.charsOrded.size());
	        else {
	          break;
	        }
	      }
	      // A "more" tile gets no click listener; slots one and three use the _a picture, and
	      // slots two and four the _b picture.
	      if (st1 == null)
	      {
	        if (c == 1)
	        {
	          holder.button1.setImageDrawable(this.store.getResources().getDrawable(AppSettings.getIDDrawable("select_more_a")));
	          holder.button1.setVisibility(View.VISIBLE);
	        } else if (c == 2)
	        {
	          holder.button2.setImageDrawable(this.store.getResources().getDrawable(AppSettings.getIDDrawable("select_more_b")));
	          holder.button2.setVisibility(View.VISIBLE);
	        } else if (c == 3)
	        {
	          holder.button3.setImageDrawable(this.store.getResources().getDrawable(AppSettings.getIDDrawable("select_more_a")));
	          holder.button3.setVisibility(View.VISIBLE);
	        }
	        else
	        {
	          holder.button4.setImageDrawable(this.store.getResources().getDrawable(AppSettings.getIDDrawable("select_more_b")));
	          holder.button4.setVisibility(View.VISIBLE);
	        }
	      }
	      else
	      {
	        if (c == 1)
	        {
	          // The tile picture comes from PacksUtils by version, name and purchase state.
	          holder.button1.setImageBitmap(PacksUtils.getStoreListPic(st1.version, st1.name, st1.purchase));
	          holder.button1.setVisibility(View.VISIBLE);
	          // The tag is the flat index, and TileClickListener compares it with
	          // charsOrded.size() to choose the list.
	          holder.button1.setTag(Integer.valueOf(i));

	          holder.button1.setOnClickListener(this.clickListener);

	          // The first tile of a pair decides the pair's spinner, which shows while it is
	          // buying or downloading; tiles two and four never touch loading1 or loading2.
	          if ((!st1.isBuying) && (!st1.isDownloading))
	            holder.loading1.setVisibility(View.GONE);
	          else {
	            holder.loading1.setVisibility(View.VISIBLE);
	          }

	          // Registering this TextView lets ChibiDownloadTask write the group's percentage into
	          // the row that now shows it.
	          if (this.store.downloading.containsKey(st1.groupName))
	          {
	            this.store.progressTexts.put(st1.groupName, holder.loading1Text);
	            holder.loading1Text.setVisibility(View.VISIBLE);
	          }

	          // A downloading tile shows the download mark; otherwise a purchase of 0 shows the
	          // lock mark, and any other purchase value shows neither.
	          if (st1.isDownloading)
	            holder.downloadA1.setVisibility(View.VISIBLE);
	          else if (st1.purchase == 0)
	            holder.unlockA1.setVisibility(View.VISIBLE);
	        }
	        else if (c == 2)
	        {
	          holder.button2.setImageBitmap(PacksUtils.getStoreListPic(st1.version, st1.name, st1.purchase));
	          holder.button2.setVisibility(View.VISIBLE);
	          holder.button2.setTag(Integer.valueOf(i));

	          holder.button2.setOnClickListener(this.clickListener);

	          // Tiles two and four get only their marks, with no spinner or progress text.
	          if (st1.isDownloading)
	            holder.downloadB1.setVisibility(View.VISIBLE);
	          else if (st1.purchase == 0)
	            holder.unlockB1.setVisibility(View.VISIBLE);
	        }
	        else if (c == 3)
	        {
	          holder.button3.setImageBitmap(PacksUtils.getStoreListPic(st1.version, st1.name, st1.purchase));
	          holder.button3.setVisibility(View.VISIBLE);
	          holder.button3.setTag(Integer.valueOf(i));

	          holder.button3.setOnClickListener(this.clickListener);

	          if ((!st1.isBuying) && (!st1.isDownloading))
	            holder.loading2.setVisibility(View.GONE);
	          else {
	            holder.loading2.setVisibility(View.VISIBLE);
	          }

	          if (this.store.downloading.containsKey(st1.groupName))
	          {
	            this.store.progressTexts.put(st1.groupName, holder.loading2Text);
	            holder.loading2Text.setVisibility(View.VISIBLE);
	          }

	          if (st1.isDownloading)
	            holder.downloadA2.setVisibility(View.VISIBLE);
	          else if (st1.purchase == 0)
	            holder.unlockA2.setVisibility(View.VISIBLE);
	        }
	        else {
	          holder.button4.setImageBitmap(PacksUtils.getStoreListPic(st1.version, st1.name, st1.purchase));
	          holder.button4.setVisibility(View.VISIBLE);
	          holder.button4.setTag(Integer.valueOf(i));

	          holder.button4.setOnClickListener(this.clickListener);

	          if (st1.isDownloading)
	            holder.downloadB2.setVisibility(View.VISIBLE);
	          else if (st1.purchase == 0)
	            holder.unlockB2.setVisibility(View.VISIBLE);
	        }
	      }
	      // c reaches 5 only when all four slots were filled.
	      c++;
	    }

	    // Short rows keep the width measured on a full row
	    if ((this.measuredWidth > 0) && (c < 5)) {
	      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)convertView.findViewById(AppSettings.getID("row_wraper")).getLayoutParams();
	      params.width = this.measuredWidth;

	      convertView.findViewById(AppSettings.getID("row_wraper")).setLayoutParams(params);
	    } else {
	      this.measuredWidth = convertView.findViewById(AppSettings.getID("row_wraper")).getWidth();
	    }

	    return convertView;
  }
}
