package com.belberex.chibi.util;

import android.app.Activity;
import android.net.Uri;

public interface RealPath {
	/**
	 * Implementations return null when the query yields no cursor or no row.
	 */
	public String getRealPathFromURI(Uri contentUri, Activity activity);
}
