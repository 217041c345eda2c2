/*
 * Callback that receives encryptPack progress values from 0 to 50.
 */
package com.belberex.chibi.util;

public interface PackUtilsListener {

	void encryptPackProgress(int p);
	
}
