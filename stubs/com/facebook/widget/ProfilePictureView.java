/*
 * Stand-in for the Facebook SDK 3 profile picture view: it shows a plain placeholder while a
 * profile id is set.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		// Any non-null id shows one fixed colour, not the user's picture.
		setBackgroundColor(profileId == null ? Color.TRANSPARENT : Color.rgb(59, 89, 152));
	}
}
