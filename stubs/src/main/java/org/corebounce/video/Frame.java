// Stand-in for corebounce's Frame (the host is not rebuilt): a 2D pixel buffer, pixel (i, j) with j = 0 the bottom row.
package org.corebounce.video;

import java.nio.ByteBuffer;

public abstract class Frame {
	public final int dimI, dimJ;
	final int chans;
	final Object data;

	Frame(int dimI, int dimJ, int chans, Object data) {
		this.dimI = dimI;
		this.dimJ = dimJ;
		this.chans = chans;
		this.data = data;
	}

	public abstract void setPixels(ByteBuffer pixels);

	public void setSubframe(int i, int j, int k, Frame frame) {
		for (int y = 0; y < frame.dimJ; y++)
			System.arraycopy(frame.data, y * frame.dimI * chans, data, ((j + y) * dimI + i) * chans, frame.dimI * chans);
		changed();
	}

	<F extends Frame> F copyTo(F frame, int i, int j) {
		for (int y = 0; y < frame.dimJ; y++)
			System.arraycopy(data, ((j + y) * dimI + i) * chans, frame.data, y * frame.dimI * chans, frame.dimI * chans);
		frame.changed();
		return frame;
	}

	void changed() {}
}
