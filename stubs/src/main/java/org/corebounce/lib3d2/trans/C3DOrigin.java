// Stand-in for CityEngine's scene origin logic: render coordinates are floats relative to the origin.
package org.corebounce.lib3d2.trans;

import org.corebounce.lib3d2.C3DBoundingBox;

public class C3DOrigin {
	/** Largest extent (m) that float render coordinates around an origin still resolve to a few centimeters. */
	private static final double MAX_EXTENT = 1e6;

	/** @return true if no origin can bring the box into render range */
	public static boolean adjustOriginTooLarge(C3DBoundingBox bb) {
		for (int i = 0; i < 3; i++)
			if (bb.ext[i + 3] - bb.ext[i] > MAX_EXTENT) return true;
		return false;
	}
}
