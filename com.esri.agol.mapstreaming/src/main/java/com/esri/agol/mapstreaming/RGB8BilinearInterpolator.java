/*
 * Fills a buffer with one RGB color per requested map position. Each position becomes a pixel
 * coordinate at the level of detail, the four surrounding pixels are fetched from their tiles, and
 * the colors are blended by the fractional offsets.
 */
package com.esri.agol.mapstreaming;

import java.nio.ByteBuffer;

import org.corebounce.util.BufferUtilities;
import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class RGB8BilinearInterpolator extends AbstractInterpolator<RGB8Frame> {

    public RGB8BilinearInterpolator(ITileProvider<RGB8Frame> provider) {
        super(provider);
    }

    @Override
    protected ByteBuffer assembleByteBuffer(Positions2D pixelCsPositions, TileInfo.LoD lod, IProgressMonitor monitor) throws MapStreamingException {
        int pixelCount = pixelCsPositions.x.length;
        ByteBuffer bb = BufferUtilities.allocateDirect(pixelCount * 3);

        final TileInfo ti = getTileProvider().getTileInfo();

        // Five ticks per pixel: four for the corner tile fetches, each taking newChild(1), and one
        // for the worked(1) after the pixel is written.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 5 * pixelCount);
        for(int i=0; i<pixelCount; ++i) {
            // center-of-pixel, Left Handed and (0,0) at upper left
            double pixelCenterX = pixelCsPositions.x[i] - ti.origin.x;
            // Y is subtracted because pixel rows run downward from the origin. For example, origin
            // (-100, 50), position (-99, 49) and resolution 0.5 give center (2, 2) and corner
            // (1.5, 1.5).
            double pixelCenterY = ti.origin.y - pixelCsPositions.y[i];

            // map units to pixels
            pixelCenterX /= lod.resolution;
            pixelCenterY /= lod.resolution;

            // shift from pixel center to pixel corner, clamped at zero
            double pcx = Math.max(0.0, (pixelCenterX - .5));
            double pcy = Math.max(0.0, (pixelCenterY - .5));

            byte[][] values = sampleCornerValues(pcx, pcy, lod, subMonitor);
            byte[] rgb = interpolateValues(values, pcx, pcy);

            bb.put(rgb);
            subMonitor.worked(1);
        }
        bb.rewind();

        monitor.done();
        return bb;
    }

    private byte[][] sampleCornerValues(double x, double y, TileInfo.LoD lod, SubMonitor monitor) throws MapStreamingException {
        TileInfo ti = getTileProvider().getTileInfo();

        byte[][] values = new byte[4][];
        int valueIdx = -1;
        // Corners are stored as (floor x, floor y), (ceil x, floor y), (floor x, ceil y), (ceil x,
        // ceil y). On a whole-number coordinate, floor equals ceil and the same pixel is read
        // twice.
        for (int py : new int[]{(int) Math.floor(y), (int) Math.ceil(y)}) {
            for (int px : new int[]{(int) Math.floor(x), (int) Math.ceil(x)}) {
                // tile containing the pixel
                int tileColIdx = px / ti.cols;
                int tileRowIdx = py / ti.rows;

                RGB8Frame tex = getTileProvider().getTile(tileColIdx, tileRowIdx, lod.level, monitor.newChild(1));

                // Position inside the tile: with 256 columns, px 300 lies in tile column 1 at x
                // 44.
                int tileX = px - tileColIdx * ti.cols;
                int tileY = py - tileRowIdx * ti.rows;

                // flip y from upper left coordinate to lower left coordinate
                int flippedY = ti.rows - tileY - 1;

                byte[] value = new byte[3];
                tex.getRGB(tileX, flippedY, 0, value);

                ++valueIdx;
                values[valueIdx] = value;
            }
        }

        return values;
    }

    private byte[] interpolateValues(byte[][] values, double x, double y) {
        final double sx = x - Math.floor(x); // value [0.0, 1.0]
        final double sy = y - Math.floor(y); // value [0.0, 1.0]

        // Blends along y for the left corners (0 and 2) and the right corners (1 and 3), then
        // blends those two results along x.
        values[0] = lerpByte3(sy, values[0], values[2]);
        values[1] = lerpByte3(sy, values[1], values[3]);

        values[0] = lerpByte3(sx, values[0], values[1]);

        return values[0];
    }

    private byte[] lerpByte3(double t, byte[] lhs, byte[] rhs) {
        byte[] value = new byte[3];
        for (int i = 0; i < 3; ++i) {
            // read the bytes as unsigned values
            int l = (lhs[i] & 0xff);
            int r = (rhs[i] & 0xff);
            // With l 0, r 255 and t 0.5, the value 127.5 rounds to 128; it is stored as a signed
            // byte and read back as 128 by the mask.
            value[i] = (byte) (Math.round((r * t) + (l * (1.0 - t))));
        }
        return value;
    }

    @Override
    protected RGB8Frame createFrame(int width, int height) {
        return new RGB8Frame(width, height);
    }
}
