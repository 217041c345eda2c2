/*
 * Public data holder for one store character. PacksUtils.parseNewCharacters fills the group,
 * version, orders, name, zip and preview, and leaves the other fields at their defaults.
 */
package com.belberex.chibi.model;

import java.util.ArrayList;

public class ChibiCharacter {

	public int id;
	public String groupName;
	public String name;
	public String zip;
	public String preview;
	public int	version;
	public int	order;
	
	public int	storeOrder;
	
	public ArrayList<ChibiLayer> layers;
	public ArrayList<PositionsCoords> positions;
	// Where the face goes in the face-edit image (positions.json)
	public int boxX;
	public int boxY;
	
	public boolean isDownloading;
	public boolean isBuying;
	
	public int purchase;
	public long dateBuy;
	
	
}
