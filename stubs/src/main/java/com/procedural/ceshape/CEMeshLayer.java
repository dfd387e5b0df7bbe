// Stand-in for CityEngine's CEMeshLayer (shape layer) with the scene edits that undoable operations invoke.
package com.procedural.ceshape;

import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cga.CESingleDerivableSource;

import java.util.List;
import java.util.Map;

import org.corebounce.adapters.ChangeCore.Change;
import org.corebounce.lib3d2.buffers.C3DGeometryData;
import org.corebounce.math.GeometryUtilities;

public class CEMeshLayer extends CELayer {
	public CEMeshLayer(String label) {
		super(label);
	}

	// Scene edits for OperationManager operations: each fires the model's ChangeCore and returns its undo.

	/** @param value Double, Boolean or String; null removes the attribute */
	public static Runnable setAttribute(AbstractDerivableSource shape, String name, Object value) {
		Map<String, Object> attrs = shape.getModel().getAttributeMap().get(shape);
		Object old = value == null ? attrs.remove(name) : attrs.put(name, value);
		shape.getModel().getAttributeMap().update(shape);
		return () -> setAttribute(shape, name, old);
	}

	/** Moves by dx (east) and dz (south) meters. */
	public static Runnable move(AbstractDerivableSource shape, double dx, double dz) {
		float[] v = shape.getVertexAttr()[0].clone();
		for (int i = 0; i < v.length; i += 3) {
			v[i] = (float) (v[i] + dx);
			v[i + 2] = (float) (v[i + 2] + dz);
		}
		return setVertices(shape, v);
	}

	private static Runnable setVertices(AbstractDerivableSource shape, float[] v) {
		float[] old = shape.getVertexAttr()[0];
		shape.set(new C3DGeometryData<>(v, shape.getIndices()[0], shape.getFaces()[0], shape.getFaces()[2], shape.getMaterials()),
				shape.getMaterials());
		shape.getModel().getChangeCore().changeOutsideCommit(Change.GEOMETRY_CHANGED, shape.getLayer(), shape);
		return () -> setVertices(shape, old);
	}

	public static Runnable delete(AbstractDerivableSource shape) {
		CELayer layer = shape.getLayer();
		layer.modify(null, List.of(shape), true);
		return () -> layer.modify(List.of(shape), null, true);
	}

	/** Adds a flat shape with the default label; @param xz world x, z of its vertices */
	public static Runnable add(CELayer layer, double[] xz) {
		CEModel model = layer.getModel();
		double[] o = model.getOrigin();
		int n = xz.length / 2;
		float[] v = new float[3 * n];
		int[] indices = new int[n];
		for (int i = 0; i < n; i++) {
			v[3 * i] = (float) (xz[2 * i] - o[0]);
			v[3 * i + 1] = (float) -o[1];
			v[3 * i + 2] = (float) (xz[2 * i + 1] - o[2]);
			indices[i] = i;
		}
		if (GeometryUtilities.area3D(v) < 0) // face up
			for (int i = 0; i < n; i++) indices[i] = n - 1 - i;
		CESingleDerivableSource shape = new CESingleDerivableSource(model, I18N.SHAPE.value(), v, indices, new int[] { n }, null);
		layer.modify(List.of(shape), null, true);
		return () -> layer.modify(null, List.of(shape), true);
	}
}
