/*
 * Samples float elevation tiles bilinearly, writing one 4-byte float per position after restoring
 * the original value range and converting units.
 */
package com.esri.agol.mapstreaming;

import java.nio.ByteBuffer;

import org.corebounce.util.BufferUtilities;
import org.corebounce.video.FloatFrame;

public class ElevationBilinearInterpolator extends SingleTileInterpolator<FloatFrame> {
    private final double conversionFactor;

    public ElevationBilinearInterpolator(ITileProvider<FloatFrame> tileProvider, TileInfo mapInfo) {
        super(tileProvider);
        conversionFactor = tileProvider.getTileInfo().coordSys.getToMeter() / mapInfo.coordSys.getToMeter();
    }

    @Override
    protected ByteBuffer allocateBuffer(int size) {
        return BufferUtilities.allocateDirect(4 * size);
    }

    @Override
    protected void sampleToBuffer(FloatFrame tile, double i, double j, ByteBuffer bb) {
        // Pixel coordinates become fractions by dividing by dim - 1, so i = dimI - 1 maps to 1.0;
        // for example, f = 0.5 with originalMinMax 100..300 yields 200 before conversion.
        float f = tile.getBrightnessBilinear(i / (tile.dimI - 1), j / (tile.dimJ - 1), 0);
        bb.putFloat((float) ((f * (tile.originalMinMax[1] - tile.originalMinMax[0]) + tile.originalMinMax[0])
                * conversionFactor));
    }

    @Override
    public FloatFrame createFrame(int width, int height) {
        return new FloatFrame(width + 1, height + 1);
    }
}
