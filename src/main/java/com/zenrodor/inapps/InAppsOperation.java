/*
 * Serializable request-and-result record carried in the "inappobj" intent extra. The caller sets
 * operation and skus; the billing activity fills isOk, errMsg, alreadyOwn, skusPrice or skus.
 */
package com.zenrodor.inapps;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class InAppsOperation implements Serializable {
	/**
	 * Operation codes compared against operation to choose the flow.
	 */
	public static final int INAPP_RESTORE         = 0x02290;
	public static final int INAPP_INFO            = 0x03390;
	public static final int INAPP_PURCHASE        = 0x01190;
	public boolean isOk;
	public boolean alreadyOwn = false;
	public String errMsg;
	public int operation;
	/**
	 * Static, so it is not serialized with the object and is shared process-wide.
	 */
	public static String      bky; 
	public ArrayList<String>  skus = new ArrayList<String>();
	/**
	 * Maps a SKU to the price text returned by the store.
	 */
	public HashMap<String, String> skusPrice = new HashMap<String, String>();
}
