// Stand-in for corebounce's RGB8Frame: 3 bytes per pixel, pixel (i, j) with j = 0 the bottom row.
package org.corebounce.video;

import java.nio.ByteBuffer;

public class RGB8Frame extends Frame {
	public RGB8Frame(int dimI, int dimJ) {
		super(dimI, dimJ, 3, new byte[dimI * dimJ * 3]);
	}

	public void getRGB(int i, int j, int k, byte[] rgb) {
		System.arraycopy(data, (j * dimI + i) * 3, rgb, 0, 3);
	}

	@Override
	public void setPixels(ByteBuffer pixels) {
		pixels.duplicate().get((byte[]) data);
	}

	public RGB8Frame getSubframe(int i, int j, int k, int w, int h, int d) {
		return copyTo(new RGB8Frame(w, h), i, j);
	}
}
