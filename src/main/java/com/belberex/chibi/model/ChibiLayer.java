/*
 * One layer parsed from a pack's XML by PacksUtils.getCharacterLayers, with its frames, patterns
 * and colour options in document order.
 */
package com.belberex.chibi.model;

import java.util.ArrayList;

public class ChibiLayer {

	public String name;
	public String label;
	
	public ArrayList<ChibiLayerOption> options;
	
	public String type;
	public int defaultValue;
	
	//Options do layer
	public String instance;
	public String extra;
	
	//Controlo internamente
	public boolean isHead;
	
	public int currentOption;
	public int currentViewOption;
	

}
