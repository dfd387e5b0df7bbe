/*
 * Lists the basemaps offered for download. Each carries a label, a map service path, a JavaScript
 * basemap identifier and an image file format. toString returns the label, so combo boxes show it.
 */
package com.esri.agol.mapimport;

public enum MapType {
	STREETS		("Streets",		"World_Street_Map",		"streets",	"png"),
	SATELLITE	("Satellite",	"World_Imagery",		"satellite","jpg"),
	TOPO		("Topo",		"World_Topo_Map",		"topo",		"png"),
	DARK_GRAY	("Dark Gray",	"Canvas/World_Dark_Gray_Base",	"dark-gray","png"),
	LIGHT_GRAY	("Light Gray",	"Canvas/World_Light_Gray_Base",	"gray",		"png");
	
	public final String displayName;
	public final String mapServiceType;
	/**
	 * GetMapTextureDialog sends this to the map page, for example "dark-gray" for DARK_GRAY.
	 */
	public final String jsApiType;
	public final String imageFormat;


	MapType(String displayName, String mapServiceType, String jsApiType, String imageFormat) {
		this.displayName = displayName;
		this.mapServiceType = mapServiceType;
		this.jsApiType = jsApiType;
		this.imageFormat = imageFormat;
	}
	
	

	@Override
	public String toString() {
		return displayName;
	}
}
