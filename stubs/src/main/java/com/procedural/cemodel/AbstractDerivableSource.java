// Stand-in for CityEngine's AbstractDerivableSource: a shape of a layer (geometry, label, UUID).
package com.procedural.cemodel;

import java.util.UUID;

import org.corebounce.lib3d2.buffers.C3DGeometryData;

public abstract class AbstractDerivableSource extends CEGeometry {
	private final CEModel model;
	private final UUID uuid;
	private String label;
	CELayer layer;

	protected AbstractDerivableSource(CEModel model, String label, C3DGeometryData<Material> data, UUID uuid) {
		super(data);
		this.model = model;
		this.label = label;
		this.uuid = uuid;
	}

	public CEModel getModel() {
		return model;
	}

	@Override
	public CELayer getLayer() {
		return layer;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	@Override
	public UUID getUUID() {
		return uuid;
	}

	public String getUUIDString() {
		return uuid.toString();
	}

	@Override
	public String toString() {
		return label;
	}
}
