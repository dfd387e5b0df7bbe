// Stand-in for CityEngine's CEModelUtilities: the scene's bounding box.
package com.procedural.cemodel;

import com.procedural.ceattribute.CEFunctionAttributeLayer;

import org.corebounce.lib3d2.C3DBoundingBox;

public class CEModelUtilities {
	/** Render bounding box of all shapes and attribute-layer extents (invalid if the scene is empty). */
	public static C3DBoundingBox compModelBoundingBox(CEModel model) {
		C3DBoundingBox bb = new C3DBoundingBox();
		double[] o = model.getOrigin();
		for (CELayer l : model.getLayers()) {
			for (ICELayerObject obj : l.getObjects())
				if (obj instanceof CEGeometry) bb.add(((CEGeometry) obj).getVertexAttr()[0]);
			if (l instanceof CEFunctionAttributeLayer && ((CEFunctionAttributeLayer) l).getFunctionAttribute() != null) {
				double[] b = CEFunctionAttributeLayer.bounds2trans(((CEFunctionAttributeLayer) l).getFunctionAttribute().getBoundsWC());
				bb.add(new double[] { b[0] - o[0], -o[1], b[1] - o[2], b[0] + b[2] - o[0], -o[1], b[1] + b[3] - o[2] });
			}
		}
		return bb;
	}
}
