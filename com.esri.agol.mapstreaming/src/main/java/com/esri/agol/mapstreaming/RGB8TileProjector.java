/*
 * Computes the map-space center of every pixel of the target tile at column pxX, row pxY and the
 * chosen level of detail.
 */
package com.esri.agol.mapstreaming;

import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.SubMonitor;

public class RGB8TileProjector extends TileProjector<RGB8Frame> {

    public RGB8TileProjector(ITileProvider<RGB8Frame> tileProvider, TileInfo tileInfo, IPixelInterpolator<RGB8Frame> interpolator) {
        super(tileProvider, tileInfo, interpolator);
    }

    @Override
    protected IPixelInterpolator.Positions2D createTargetCsPositions(TileInfo ti, int pxX, int pxY, int targetLodIndex, SubMonitor monitor) {
        IPixelInterpolator.Positions2D positions = new IPixelInterpolator.Positions2D(ti.cols*ti.rows);

        double res = ti.lods.get(targetLodIndex).resolution;
        double x = ti.origin.x + res*ti.cols*pxX+(res/2);
        // Starts at the tile's lower edge, pxY+1 tiles below the origin, plus half a pixel, so row
        // 0 is the bottom row and y grows upward. For example, res 2, 256 columns and pxX 1 give a
        // first x of origin.x + 513.
        double y = ti.origin.y - res*ti.rows*(pxY+1)+(res/2);
        int p = 0;
        SubMonitor subMonitor = SubMonitor.convert(monitor, ti.rows);
        for(int r=0; r<ti.rows; ++r) {
            for(int c=0; c<ti.cols; ++c) {
                positions.x[p] = x+c*res;
                positions.y[p] = y+r*res;
                p += 1;
            }
            subMonitor.worked(1);
        }
        monitor.done();
        return positions;
    }
}
