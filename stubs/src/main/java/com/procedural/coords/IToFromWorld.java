// Stand-in for CityEngine's IToFromWorld: converts coordinates of type T to and from world coordinates (xyz triples).
package com.procedural.coords;

public interface IToFromWorld<T> {
	double[] toWC(T coords) throws ProjectionException;

	T fromWC(double[] wc) throws ProjectionException;
}
