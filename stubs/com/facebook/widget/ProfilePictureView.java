/*
 * Stand-in for the Facebook SDK 3 profile picture view: it keeps the profile id and shows a plain
 * placeholder while one is set.
 */
package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ProfilePictureView extends FrameLayout {

	String profileId;

	public ProfilePictureView(Context context) {
		super(context);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setBackgroundColor(profileId == null ? Color.TRANSPARENT : Color.rgb(59, 89, 152));
	}
}
