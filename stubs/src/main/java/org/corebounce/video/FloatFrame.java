// Stand-in for corebounce's FloatFrame: one float per pixel, read as brightness normalised to originalMinMax.
package org.corebounce.video;

import java.nio.ByteBuffer;

public class FloatFrame extends Frame {
	public final double[] originalMinMax = new double[2];

	public FloatFrame(int dimI, int dimJ) {
		super(dimI, dimJ, 1, new float[dimI * dimJ]);
	}

	@Override
	public void setPixels(ByteBuffer pixels) {
		pixels.duplicate().order(pixels.order()).asFloatBuffer().get((float[]) data);
		changed();
	}

	public float getBrightness(int i, int j, int k) {
		double range = originalMinMax[1] > originalMinMax[0] ? originalMinMax[1] - originalMinMax[0] : 1;
		return (float) ((((float[]) data)[j * dimI + i] - originalMinMax[0]) / range);
	}

	public float getBrightnessBilinear(double u, double v, int k) {
		double x = u * (dimI - 1), y = v * (dimJ - 1);
		int i = Math.max(0, Math.min(dimI - 1, (int) Math.floor(x))), j = Math.max(0, Math.min(dimJ - 1, (int) Math.floor(y)));
		int i1 = Math.min(i + 1, dimI - 1), j1 = Math.min(j + 1, dimJ - 1);
		double fx = x - i, fy = y - j;
		double b = (getBrightness(i, j, k) * (1 - fx) + getBrightness(i1, j, k) * fx) * (1 - fy);
		return (float) (b + (getBrightness(i, j1, k) * (1 - fx) + getBrightness(i1, j1, k) * fx) * fy);
	}

	public FloatFrame getSubframe(int i, int j, int k, int w, int h, int d) {
		return copyTo(new FloatFrame(w, h), i, j);
	}

	@Override
	void changed() {
		double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
		for (float f : (float[]) data) {
			min = Math.min(min, f);
			max = Math.max(max, f);
		}
		originalMinMax[0] = min;
		originalMinMax[1] = max;
	}
}
