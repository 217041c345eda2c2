/*
 * Parses one product's JSON description into plain string fields and keeps the raw text for
 * toString. Fields are read once at construction; the getters only return them.
 */
package com.zenrodor.inapps;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Defaults the item type to "inapp".
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		json = jsonSkuDetails;
		// Throws JSONException if the text is not a JSON object.
		JSONObject o = new JSONObject(json);
		// optString yields an empty string for a missing key, so absent fields never become null.
		sku = o. optString("productId");
		type = o. optString("type"); 
		price = o. optString("price"); 
		title = o. optString("title"); 
		description = o. optString("description"); 
	}

	public String getSku(){
		return sku;
	}
	/**
	 * Returns the JSON "type" value, not the itemType given to the constructor.
	 */
	public String getType(){
		return type;
	}
	public String getPrice(){
		return price;
	}
	public String getTitle(){
		return title;
	}
	public String getDescription(){
		return description;
	}
	public String toString() {
		return "SkuDetails:" + json;
	}
}
