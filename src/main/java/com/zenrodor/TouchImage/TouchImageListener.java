/*
 * Declares one no-argument callback, didStopTouching, for listeners to implement.
 */
package com.zenrodor.TouchImage;

public interface TouchImageListener {
	void didStopTouching();
}
