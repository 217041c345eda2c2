/*
 * Stand-in for the Facebook SDK 3 default audiences of a post.
 */
package com.facebook;

public enum SessionDefaultAudience {
	ONLY_ME, FRIENDS, EVERYONE
}
