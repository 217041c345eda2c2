/*
 * One option group of a layer. optionType tells which lists getCharacterLayers fills: tnsrc for
 * frames, tnsrc and src for patterns, or color for colours.
 */
package com.belberex.chibi.model;

import java.util.ArrayList;

public class ChibiLayerOption {

	public static final int kOptionTypeFrame    = 1;
	public static final int kOptionTypeColor    = 2;
	public static final int kOptionTypePattern  = 3;
	
	public int optionType;
	
	
	public int defaultOption;
	
	public String defaultOptionStr;

	public String label;
	
	public ArrayList<String> tnsrc;
	public ArrayList<String> src;
	public ArrayList<String> color;
	
	public int currentSelected;
	
}
