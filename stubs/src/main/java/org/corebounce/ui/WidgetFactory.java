// Stand-in for corebounce's WidgetFactory: the anchor locations of bounds (ordinal = row * 3 + column, row 0 north, column 0 west).
package org.corebounce.ui;

public class WidgetFactory {
	public enum Location {
		NORTH_WEST, NORTH, NORTH_EAST, WEST, CENTER, EAST, SOUTH_WEST, SOUTH, SOUTH_EAST;

		public static Location getLocation(double ordinal) {
			return values()[(int) ordinal];
		}
	}
}
