// Stand-in for CityEngine's geometry container helpers: which faces are holes.
package org.corebounce.lib3d2.buffers;

import java.util.BitSet;

public interface IC3DGeometryContainerUtils {
	class HoleHelper {
		private final BitSet inner = new BitSet();

		/** @param holes groups "outer face, hole face..., -1" */
		public HoleHelper(int[] holes) {
			boolean outer = true;
			for (int f : holes) {
				if (f < 0) outer = true;
				else if (outer) outer = false;
				else inner.set(f);
			}
		}

		public boolean isInner(int face) {
			return inner.get(face);
		}
	}
}
