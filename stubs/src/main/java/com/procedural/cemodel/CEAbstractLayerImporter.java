// Stand-in for CityEngine's CEAbstractLayerImporter: base of layer importers, scene CS/origin checks before an import.
package com.procedural.cemodel;

import com.procedural.coords.CoordSys;

import java.util.Collections;
import java.util.List;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class CEAbstractLayerImporter {
	public static final String WOBBLE_MSG_SCENE_TOO_LARGE = "The data extent is too large. Reduce the extent of the data.";
	public static final String WOBBLE_MSG_GEOREF = "The data is located too far from the current scene's contents.";

	protected CEAbstractLayerImporter(String name) {
	}

	public abstract List<? extends CELayer> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor)
			throws Exception;

	/** @return true if the data (world bounding box t.left) is too large for float render coordinates */
	public static boolean adjustOriginSceneTooLarge(CEModel model, Tuple2<C3DBoundingBox, CoordSys> t) {
		return C3DOrigin.adjustOriginTooLarge(t.left);
	}

	/**
	 * Sets the scene CS to t.right if the scene has none; an empty scene (if relocation is allowed) gets its origin in
	 * the center of the data's world bounding box t.left.
	 * @return false if the data is too far from the scene's contents
	 */
	public static boolean adjustOriginAndSetCS(CEModel model, Tuple2<C3DBoundingBox, CoordSys> t) {
		if (model.sceneCS == null) model.sceneCS = t.right;
		double[] o = model.origin, e = t.left.ext;
		C3DBoundingBox scene = getSceneBoundingBox(model);
		if (!scene.isValid()) {
			if (model.relocatable && t.left.isValid()) {
				o[0] = (e[0] + e[3]) / 2;
				o[2] = (e[2] + e[5]) / 2;
			}
			return true;
		}
		scene.add(new double[] { e[0] - o[0], e[1] - o[1], e[2] - o[2], e[3] - o[0], e[4] - o[1], e[5] - o[2] });
		return !C3DOrigin.adjustOriginTooLarge(scene);
	}

	/** Shows why an import is cancelled; @return no layers */
	public static List<? extends CELayer> cancelWobble(String message) {
		System.err.println("Import cancelled: " + message);
		return Collections.emptyList();
	}

	/** Render bounding box of the scene's contents. */
	public static C3DBoundingBox getSceneBoundingBox(CEModel model) {
		return CEModelUtilities.compModelBoundingBox(model);
	}
}
