// Stand-in for CityEngine's CELayerFactory: creates an empty layer of a given type.
package com.procedural.cemodel;

public class CELayerFactory {
	public static <T extends CELayer> T createLayer(Class<T> type) {
		try {
			return type.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("Cannot create layer " + type.getName(), e);
		}
	}
}
