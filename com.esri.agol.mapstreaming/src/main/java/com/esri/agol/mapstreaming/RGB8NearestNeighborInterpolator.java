/*
 * Nearest-neighbor RGB sampling writes the three bytes of the texture pixel at the floored
 * coordinate into a buffer sized at three bytes per pixel; for example, (3.9, 0.2) reads pixel (3,
 * 0).
 */
package com.esri.agol.mapstreaming;

import java.nio.ByteBuffer;

import org.corebounce.util.BufferUtilities;
import org.corebounce.video.RGB8Frame;

public class RGB8NearestNeighborInterpolator extends SingleTileInterpolator<RGB8Frame> {

    public RGB8NearestNeighborInterpolator(ITileProvider<RGB8Frame> provider) {
        super(provider);
    }

    @Override
    protected ByteBuffer allocateBuffer(int pixelCount) {
        return BufferUtilities.allocateDirect(pixelCount * 3);
    }

    @Override
    protected void sampleToBuffer(RGB8Frame tex, double px, double py, ByteBuffer bb) {
        int x = (int) Math.floor(px);
        int y = (int) Math.floor(py);
        byte[] rgb = new byte[3];
        tex.getRGB(x, y, 0, rgb);
        bb.put(rgb);
    }

    @Override
    public RGB8Frame createFrame(int width, int height) {
        return new RGB8Frame(width, height);
    }
}
