// Stand-in for CityEngine's IImportParams: named import parameters and the data's extent.
package com.procedural.cemodel;

import com.procedural.coords.CoordSys;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

public interface IImportParams {
	Object get(Object name);

	/** World bounding box of the data and the scene CS it is in. */
	Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception;
}
