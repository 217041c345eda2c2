/*
 * Resolves a content Uri to a file path by reading its MediaStore DATA column through a
 * CursorLoader, whose loadInBackground runs the query on the calling thread.
 */
package com.belberex.chibi.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

public class RealPathNew implements RealPath {
	@TargetApi(11)
	@Override
    public String getRealPathFromURI(Uri contentUri, Activity activity) {
		String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = new CursorLoader(activity, contentUri, proj, null, null, null).loadInBackground();
        if(cursor!=null) {
        	int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // Null when the column is missing or there are no rows. The cursor is closed here
            // because no loader manages it.
            if(column_index >= 0 && cursor.moveToFirst())
            	res= cursor.getString(column_index);
            cursor.close();
        }
        return res;
    }
}
