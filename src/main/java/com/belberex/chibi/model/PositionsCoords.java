/*
 * Plain holder for one x, y position and a float angle.
 */
package com.belberex.chibi.model;

public class PositionsCoords {

	public int posX;
	public int posY;
	
	public float angle;
	
}
