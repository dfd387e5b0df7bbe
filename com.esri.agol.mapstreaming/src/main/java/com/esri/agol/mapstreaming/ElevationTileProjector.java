/*
 * Builds the map-space sample positions for one target tile as a grid of (cols + 1) by (rows + 1)
 * points, spaced by the resolution of the chosen level. This matches the width + 1 by height + 1
 * frames created by the elevation interpolators.
 */
package com.esri.agol.mapstreaming;

import org.corebounce.video.FloatFrame;
import org.eclipse.core.runtime.SubMonitor;

public class ElevationTileProjector extends TileProjector<FloatFrame> {
    public ElevationTileProjector(ITileProvider<FloatFrame> tileProvider, TileInfo mapInfo,
            IPixelInterpolator<FloatFrame> interpolator) {
        super(tileProvider, mapInfo, interpolator);
    }

    @Override
    protected IPixelInterpolator.Positions2D createTargetCsPositions(TileInfo mapInfo, int targetTileX, int targetTileY, int lodNumber,
            SubMonitor monitor) {
        // Calculate the resolution of the tile in real-world space

        IPixelInterpolator.Positions2D positions2D = new IPixelInterpolator.Positions2D((mapInfo.cols + 1) * (mapInfo.rows + 1));

        TileInfo.LoD lod = mapInfo.lods.get(lodNumber);

        double resolution = lod.resolution;
        // Left edge of the tile in map units; for example, resolution 10, 256 cols and tile x 2
        // give minX = origin.x + 5120.
        double minX = mapInfo.origin.x + resolution * mapInfo.cols * targetTileX;
        // Y runs downward from origin.y, so this is the bottom edge of tile row targetTileY; grid
        // row 0 sits here and later rows step upward toward the top edge.
        double maxY = mapInfo.origin.y - resolution * mapInfo.rows * (targetTileY + 1);

        int lookupTableIdx = 0;
        SubMonitor m = SubMonitor.convert(monitor, mapInfo.rows + 1);
        for (int row = 0; row <= mapInfo.rows; row++) {
            for (int column = 0; column <= mapInfo.cols; column++) {
                positions2D.x[lookupTableIdx] = (minX + column * resolution);
                positions2D.y[lookupTableIdx] = (maxY + row * resolution);
                lookupTableIdx++;
            }
            m.worked(1);
        }
        monitor.done();

        return positions2D;
    }
}
