// Stand-in for CityEngine's CEFunctionAttributeLayer: a map/terrain layer holding one image attribute over a world extent.
package com.procedural.ceattribute;

import com.procedural.cemodel.CELayer;

import org.corebounce.ui.WidgetFactory.Location;

public class CEFunctionAttributeLayer extends CELayer {
	PixmapAttribute attribute;

	public CEFunctionAttributeLayer() {
		super(null);
	}

	public PixmapAttribute getFunctionAttribute() {
		return attribute;
	}

	/** @param bounds x, z of the anchor corner, width, depth, Location ordinal of the anchor; @return west x, north z, width, depth */
	public static double[] bounds2trans(double[] bounds) {
		Location anchor = Location.values()[(int) bounds[4]];
		boolean east = anchor == Location.NORTH_EAST || anchor == Location.SOUTH_EAST;
		boolean south = anchor == Location.SOUTH_WEST || anchor == Location.SOUTH_EAST;
		return new double[] { east ? bounds[0] - bounds[2] : bounds[0], south ? bounds[1] - bounds[3] : bounds[1], bounds[2],
				bounds[3] };
	}
}
