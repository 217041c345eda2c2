/*
 * Finds the file path for a content Uri by reading the MediaStore DATA column through a
 * CursorLoader.
 */
package com.zenrodor.util;

import android.app.Activity;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.belberex.chibi.util.RealPath;

public class RealPathNew implements  RealPath {
	@Override
	public String getRealPathFromURI(Uri contentUri, Activity activity) {
		String result = null;
		String[] proj = { 
				MediaStore.Images.Media.DATA
				};
	    CursorLoader cursorLoader = new CursorLoader(
	            activity,
	            contentUri, proj, null, null, null);        
	    // loadInBackground runs the query at once on the calling thread and returns the cursor
	    // directly.
	    Cursor cursor = cursorLoader.loadInBackground();
	    if(cursor != null) {
		    int column_index = 
		            cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		    // Only the first row is read. Without a DATA column or without rows, the result stays
		    // null.
		    if(column_index >= 0 && cursor.moveToFirst())
		    	result = cursor.getString(column_index);
		    cursor.close();
	    }
	    return result;
	}
}
