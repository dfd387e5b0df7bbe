/*
 * Samples each requested map position from the one tile that contains it. Positions are shifted to
 * the tiling origin with y flipped, scaled by the level's resolution into pixels, and split into a
 * tile column and row. The remainder inside the tile goes to the subclass, with y measured from
 * the tile's bottom.
 */
package com.esri.agol.mapstreaming;

import java.nio.ByteBuffer;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public abstract class SingleTileInterpolator<FrameType extends Frame> extends AbstractInterpolator<FrameType> {
    
    public SingleTileInterpolator(ITileProvider<FrameType> tileProvider) {
        super(tileProvider);
    }

    protected abstract ByteBuffer allocateBuffer(int pointsLength);

    protected abstract void sampleToBuffer(FrameType tile, double sampleX, double sampleY, ByteBuffer resultBuffer);

    @Override
    protected ByteBuffer assembleByteBuffer(IPixelInterpolator.Positions2D positions, TileInfo.LoD lod, IProgressMonitor monitor) throws MapStreamingException {
        ByteBuffer buffer = allocateBuffer(positions.x.length);
        TileInfo tileInfo = getTileProvider().getTileInfo();
        // Two units per point: one for the tile fetch and one after sampling.
        SubMonitor subMonitor = SubMonitor.convert(monitor, 2 * positions.x.length);
        for (int i = 0; i < positions.x.length; i++) {
            double screenX = positions.x[i] - tileInfo.origin.x;
            double screenY = tileInfo.origin.y - positions.y[i];
            double rasterX = screenX / lod.resolution;
            double rasterY = screenY / lod.resolution;
            // For example, origin (-100, 100), resolution 2, 256-pixel tiles and point (12, -12)
            // give raster (56, 56), tile column 0 and row 0, and sampleToBuffer receives (56,
            // 200).
            int col = (int)Math.floor(rasterX / tileInfo.cols);
            int row = (int)Math.floor(rasterY / tileInfo.rows);
            FrameType tile = getTileProvider().getTile(col, row, lod.level, subMonitor.newChild(1));
            double sampleX = rasterX - col * tileInfo.cols;
            double sampleY = rasterY - row * tileInfo.rows;
            sampleToBuffer(tile, sampleX, tileInfo.rows - sampleY, buffer);
            subMonitor.worked(1);
        }
        // Rewound so the caller reads the buffer from its start.
        buffer.rewind();
        monitor.done();
        return buffer;
    }

}
