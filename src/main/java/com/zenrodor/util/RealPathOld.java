/*
 * Finds the MediaStore DATA path for a content Uri through the activity's managed query, the route
 * used before CursorLoader exists.
 */
package com.zenrodor.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.belberex.chibi.util.RealPath;

public class RealPathOld implements RealPath {
	@Override
	public String getRealPathFromURI(Uri contentUri, Activity activity) {
	    String result = null;
		String[] proj = {MediaStore.Images.Media.DATA};
	    Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
	    if(cursor != null) {
	        // Unlike the -1 check in RealPathNew, this throws IllegalArgumentException when the
	        // column is missing; with no rows the result stays null.
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        if(cursor.moveToFirst())
	        	result = cursor.getString(column_index);
	        // The activity gives up the cursor it manages before it is closed here.
	        activity.stopManagingCursor(cursor);
	        cursor.close();
	    }
	    return result;
	}
}
