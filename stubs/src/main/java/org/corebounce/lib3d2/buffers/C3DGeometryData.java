// Stand-in for CityEngine's polygon mesh data: vertex xyz floats, vertex indices, face sizes, per-face material, hole groups.
package org.corebounce.lib3d2.buffers;

public class C3DGeometryData<M> {
	private final float[][] vertexAttr;
	private final int[][] indices, faces;
	private final M[] materials;

	/** @param holes groups "outer face, hole face..., -1" or null */
	public C3DGeometryData(float[] vertices, int[] indices, int[] faceSizes, int[] holes, M[] materials) {
		vertexAttr = new float[][] { vertices };
		this.indices = new int[][] { indices };
		faces = new int[][] { faceSizes, new int[faceSizes.length], holes };
		this.materials = materials;
	}

	/** [0] = xyz floats */
	public float[][] getVertexAttr() {
		return vertexAttr;
	}

	/** [0] = vertex indices of all faces */
	public int[][] getIndices() {
		return indices;
	}

	/** [0] = face sizes, [1] = material index per face, [2] = hole groups (or null) */
	public int[][] getFaces() {
		return faces;
	}

	public M[] getMaterials() {
		return materials;
	}
}
