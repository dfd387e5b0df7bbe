// Stand-in for CityEngine's AttrLayerUtilities: finds terrain layers.
package com.procedural.ceattribute;

import com.procedural.cemodel.CELayer;

import java.util.ArrayList;
import java.util.List;

public class AttrLayerUtilities {
	/** Attribute layers whose function attribute is a heightmap. */
	public static List<CEFunctionAttributeLayer> filterTerrainLayers(List<CELayer> layers) {
		List<CEFunctionAttributeLayer> result = new ArrayList<>();
		for (CELayer l : layers)
			if (l instanceof CEFunctionAttributeLayer && ((CEFunctionAttributeLayer) l).getFunctionAttribute() instanceof HeightmapAttribute)
				result.add((CEFunctionAttributeLayer) l);
		return result;
	}
}
