// Stand-in for CityEngine's CESingleDerivableSource: a shape (polygon mesh in render coordinates) with label and UUID.
package com.procedural.cga;

import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CEModel;

import java.util.UUID;

import org.corebounce.lib3d2.buffers.C3DGeometryData;

public class CESingleDerivableSource extends AbstractDerivableSource {
	/** @param uuid null: a new one */
	public CESingleDerivableSource(CEModel model, String label, C3DGeometryData<CEGeometry.Material> geometry, UUID uuid) {
		super(model, label, geometry, uuid == null ? UUID.randomUUID() : uuid);
	}

	/** @param holes groups "outer face, hole face..., -1" or null */
	public CESingleDerivableSource(CEModel model, String label, float[] vertices, int[] indices, int[] faceSizes, int[] holes) {
		this(model, label, new C3DGeometryData<>(vertices, indices, faceSizes, holes,
				new CEGeometry.Material[] { new CEGeometry.Material(null) }), null);
	}
}
