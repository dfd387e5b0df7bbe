// Stand-in for CityEngine's ProjectionException: a coordinate transformation failed.
package com.procedural.coords;

public class ProjectionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ProjectionException(String message) {
		super(message);
	}
}
