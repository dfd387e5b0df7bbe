// Stand-in for CityEngine's CEGeometry: a layer object that is a polygon mesh in render coordinates with materials.
package com.procedural.cemodel;

import org.corebounce.lib3d2.buffers.C3DGeometryData;

public abstract class CEGeometry implements ICELayerObject {
	public static class Material {
		/** The stand-in does not render: a material carries no texture or colour. */
		public Material(String name) {
		}
	}

	private C3DGeometryData<Material> data;

	protected CEGeometry(C3DGeometryData<Material> data) {
		this.data = data;
	}

	public float[][] getVertexAttr() {
		return data.getVertexAttr();
	}

	public int[][] getIndices() {
		return data.getIndices();
	}

	public int[][] getFaces() {
		return data.getFaces();
	}

	public Material[] getMaterials() {
		return data.getMaterials();
	}

	public boolean hasHoles() {
		int[] holes = data.getFaces()[2];
		return holes != null && holes.length > 0;
	}

	public void set(C3DGeometryData<Material> geometry, Material[] materials) {
		data = new C3DGeometryData<>(geometry.getVertexAttr()[0], geometry.getIndices()[0], geometry.getFaces()[0],
				geometry.getFaces()[2], materials);
	}
}
