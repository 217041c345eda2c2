/*
 * Caches a row's views so that a recycled row skips the findViewById lookups.
 */
package com.belberex.chibi;

import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of one store row: four tiles with their download and lock marks, two loading spinners.
 */
class RowHolder {
	ImageView button1;
	ImageView button2;
	ImageView button3;
	ImageView button4;
	/**
	 * Marks pair with tiles as follows: A1 with button1, B1 with button2, A2 with button3 and B2
	 * with button4.
	 */
	ImageView downloadA1;
	ImageView downloadB1;
	ImageView downloadA2;
	ImageView downloadB2;
	ImageView unlockA1;
	ImageView unlockB1;
	ImageView unlockA2;
	ImageView unlockB2;
	/**
	 * loading1 serves tiles one and two, and loading2 serves tiles three and four.
	 */
	ProgressBar loading1;
	ProgressBar loading2;
	TextView loading1Text;
	TextView loading2Text;
	FrameLayout load1;
	FrameLayout load2;
}
