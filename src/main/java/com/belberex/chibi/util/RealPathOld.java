/*
 * Same lookup as RealPathNew but through Activity.managedQuery, which ties the cursor to the
 * activity, so it is not closed here.
 */
package com.belberex.chibi.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathOld implements RealPath {

	@Override
    public String getRealPathFromURI(Uri contentUri, Activity activity) {
    	String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = activity.managedQuery(contentUri, proj, null, null, null);
        if(cursor!=null) {
        	// getColumnIndexOrThrow throws IllegalArgumentException when DATA is absent rather
        	// than returning null.
        	int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            if(cursor.moveToFirst())
            	res= cursor.getString(column_index);
        }
        return res;
    }

}
