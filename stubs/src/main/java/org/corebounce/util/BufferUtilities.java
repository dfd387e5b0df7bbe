// Stand-in for corebounce's BufferUtilities: direct buffers in native byte order.
package org.corebounce.util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class BufferUtilities {
	public static ByteBuffer allocateDirect(int size) {
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}
}
