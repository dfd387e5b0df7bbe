// Stand-in for CityEngine's CEImportParams: import parameters by name plus the data's extent.
package com.procedural.ceui.wizards;

import com.procedural.cemodel.IImportParams;
import com.procedural.coords.CoordSys;

import java.util.HashMap;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

public abstract class CEImportParams extends HashMap<String, Object> implements IImportParams {
	/** @param flag and @param types describe the import wizard's source field (no wizard in the stand-in) */
	protected CEImportParams(Flags.Flag flag, Class<?>[] types) {
	}

	protected abstract Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws Exception;

	@Override
	public Tuple2<C3DBoundingBox, CoordSys> getBoundingBoxAndCoordSys() throws Exception {
		return compBoundingBoxAndCoordSys();
	}
}
