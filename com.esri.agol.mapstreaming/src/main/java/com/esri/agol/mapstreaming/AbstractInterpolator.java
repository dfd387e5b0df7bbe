package com.esri.agol.mapstreaming;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.stream.IntStream;

import com.esri.agol.mapstreaming.TileInfo.LoD;

import org.corebounce.math.MathUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.threads.ThreadUtilities;
import org.corebounce.util.ArrayUtilities;
import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Builds a frame by sampling tiles at each given position. Steps: pick one level of detail,
 * pre-load every tile covering the positions' bounding box at that level, then let the subclass
 * assemble the pixels.
 */
public abstract class AbstractInterpolator<FrameType extends Frame> implements IPixelInterpolator<FrameType> {

    private ITileProvider<FrameType> tileProvider;

    public AbstractInterpolator(ITileProvider<FrameType> tileProvider) {
        this.tileProvider = tileProvider;
    }

    protected ITileProvider<FrameType> getTileProvider() {
        return this.tileProvider;
    }

    @Override
    public FrameType interpolateAtPositions(Positions2D positions, int width, int height, IProgressMonitor monitor)
            throws MapStreamingException {
        // Layout is minX, maxX, minY, maxY. All helpers below index this array in that order.
        double[] minMax = ArrayUtilities.cat(MathUtilities.minMax(Arrays.stream(positions.x)),
                MathUtilities.minMax(Arrays.stream(positions.y)));

        double targetResolution = getTargetResolution(positions);
        LoD targetLevel = findBestLevel(targetResolution, minMax);

        // Of 5 ticks, 3 go to tile pre-loading and 2 to pixel assembly.
        SubMonitor m = SubMonitor.convert(monitor, 5);
        preLoadTiles(minMax, targetLevel, m.newChild(3));
        ByteBuffer elevationBuffer = assembleByteBuffer(positions, targetLevel, m.newChild(2));
        Frame elevationMapFrame = createFrame(width, height);
        elevationMapFrame.setPixels(elevationBuffer);

        monitor.done();
        // The cast is sound because the frame came from createFrame, which returns FrameType.
        return (FrameType) elevationMapFrame;
    }

    /**
     * Given the Pixel Position, in the target coordinate system, what is the
     * best resolution to use for projecting it?
     *
     * @param positions2D
     * @return The best resolution to use
     */
    private double getTargetResolution(Positions2D positions2D) {
        // Needs at least two positions. Only the first two are read, so they must be neighbouring
        // pixels. Steps of 3 in x and 4 in y give a resolution of 5.
        assert positions2D.x.length > 1 && positions2D.y.length > 1;
        double widthOfPixel = Math.abs(positions2D.x[0] - positions2D.x[1]);
        double heightOfPixel = Math.abs(positions2D.y[0] - positions2D.y[1]);
        return Math.sqrt(widthOfPixel * widthOfPixel + heightOfPixel * heightOfPixel);
    }

    /**
     * Given a target resolution and the extents we'd like to project from in
     * the TileProvider's CS, find the level that will work best
     *
     * @param targetResolution
     *            in the target CS
     * @param minMax
     *            the minX, maxX, minY, and maxY of the area of interest in the
     *            TileProvider's coordinate system
     * @return the best level
     * @throws MapStreamingException
     */
    private LoD findBestLevel(double targetResolution, double[] minMax) throws MapStreamingException {
        // Fails on an empty level list. Levels are also looked up by their level number as a list
        // index, so lods.get(i).level must equal i.
        List<LoD> levelsOfDetail = tileProvider.getTileInfo().lods;

        LoD bestLevel = levelsOfDetail.get(0);
        for (LoD candidate : levelsOfDetail) {
            if (isBetterLevel(targetResolution, bestLevel, candidate)) {
                bestLevel = candidate;
            }
        }

        // Ideal level first, then lower levels, then higher levels.
        for (int index = bestLevel.level; index >= 0; index--) {
            LoD candidate = levelsOfDetail.get(index);
            if (allTilesAvailable(minMax, index, candidate)) {
                return candidate;
            }
        }
        // Reached only when no level from the chosen one down to index 0 has full coverage.
        for (int index = bestLevel.level + 1; index < levelsOfDetail.size(); index++) {
            LoD candidate = levelsOfDetail.get(index);
            if (allTilesAvailable(minMax, index, candidate)) {
                return candidate;
            }
        }
        // Thrown when no level has every tile of the area available.
        throw new MapStreamingException("Cannot find any valid data in the given area.");
    }

    /**
     * Prefers the coarsest level still finer than the target. Failing that, it prefers the finest
     * level coarser than the target. With target 5 and resolutions 20, 10, 4.8, 2.4, the result is
     * 4.8. A level exactly equal to the target never replaces the current best.
     */
    private boolean isBetterLevel(double targetResolution, LoD bestLevel, LoD candidate) {
        boolean betterPixelQuality = targetResolution < candidate.resolution && candidate.resolution < bestLevel.resolution;
        boolean closerToIdealSize = targetResolution > candidate.resolution;
        boolean doesntHaveThat = closerToIdealSize && bestLevel.resolution > targetResolution;
        boolean getRidOfBeingLowerRes = closerToIdealSize && bestLevel.resolution < candidate.resolution;

        // Whether the new candidate is actually better than the current top
        // candidate.
        return betterPixelQuality || doesntHaveThat || getRidOfBeingLowerRes;
    }

    /**
     * Determine in all of some region is available at the given level
     *
     * @param minMax
     *            the minX, maxX, minY, and maxY of the area of interest in the
     *            TileProvider's coordinate system
     * @param index
     *            the index of the level to test
     * @param candidate
     *            the object representing that level
     * @return true if all of the requested region at that level is available
     * @throws MapStreamingException
     */
    private boolean allTilesAvailable(double[] minMax, int index, LoD candidate) throws MapStreamingException {
        // Tile counts are inclusive: tiles 2 to 4 give a width of 3.
        int[] tilesOnInterest = getTileLimits(minMax, candidate);
        // Argument order is left, top, level, width, height.
        boolean[] available = tileProvider.tilesAvailable( tilesOnInterest[0], tilesOnInterest[2], index, tilesOnInterest[1] - tilesOnInterest[0] + 1, tilesOnInterest[3] - tilesOnInterest[2] + 1);

        // Check that all tiles are available
        return IntStream.range(0, available.length).allMatch(i -> available[i]);
    }

    /**
     * Determine the tile limits that encompass the given minimum and maximum
     * values
     *
     * @param minMax
     *            the minX, maxX, minY, and maxY of the area of interest in the
     *            TileProvider's coordinate system
     * @param level
     *            the level one is querying
     * @return the minX, maxX, minY, and maxY of the tiles that enclose the
     *         area-of-interest at the given level
     */
    private int[] getTileLimits(double[] minMax, LoD level) {
        // Row indices grow downward from the origin, so map minY gives the largest row. cols and
        // rows are the tile size in pixels. With origin x 0, resolution 10 and 256-pixel tiles, x
        // from 1000 to 6000 spans tiles 0 to 2. Floor makes positions left of or above the origin
        // give negative indices.
        TileInfo tileInfo = tileProvider.getTileInfo();
        double minX = minMax[0] - tileInfo.origin.x;
        double maxX = minMax[1] - tileInfo.origin.x;
        double minY = tileInfo.origin.y - minMax[2];
        double maxY = tileInfo.origin.y - minMax[3];

        double minXPixels = minX / level.resolution;
        double maxXPixels = maxX / level.resolution;
        double minYPixels = maxY / level.resolution;
        double maxYPixels = minY / level.resolution;

        int minXIndex = (int) Math.floor(minXPixels / tileInfo.cols);
        int maxXIndex = (int) Math.floor(maxXPixels / tileInfo.cols);
        int minYIndex = (int) Math.floor(minYPixels / tileInfo.rows);
        int maxYIndex = (int) Math.floor(maxYPixels / tileInfo.rows);

        return new int[] { minXIndex, maxXIndex, minYIndex, maxYIndex };
    }

    /**
     * Request all tiles covering the given area in parallel so that they are
     * loaded before the buffer is assembled
     */
    private void preLoadTiles(double[] minMaxInTileProviderCs, LoD level, IProgressMonitor monitor) {
        // Downloads run in parallel on the shared executor. A failing tile does not abort the
        // pre-load, because its exception stays in a Future that is never queried.
        int[] tilesOnInterest = getTileLimits(minMaxInTileProviderCs, level);
        int startX = tilesOnInterest[0];
        int endX = tilesOnInterest[1];
        int startY = tilesOnInterest[2];
        int endY = tilesOnInterest[3];

        ExecutorService executorService = ThreadUtilities.getDefaultExecutorService();
        CompletionService<Boolean> completionService = new ExecutorCompletionService<Boolean>(executorService);
        // Children are created and ticked from worker threads, so the monitor must be thread-safe.
        ParallelSubMonitor m = ParallelSubMonitor.convert(monitor, (endY - startY + 1) * (endX - startX + 1));
        IntStream.range(startY, endY + 1).forEach(y ->
        {
            IntStream.range(startX, endX + 1).forEach(x ->
            {
                completionService.submit(() ->
                {
                    tileProvider.getTile(x, y, level.level, m.newChild(1));
                    return true;
                });
            });
        });

        try {
            // Waits for exactly as many results as tasks were submitted. An interrupt stops the
            // wait, but tasks already submitted keep running.
            for (int step = 0; step < (endX - startX + 1) * (endY - startY + 1); step++) {
                completionService.take();
            }
        } catch (InterruptedException e) {
            // Bail, that's fine; we're just trying to do a pre-load.
            Log.get(Activator.getDefault()).info("Couldn't pre-download tiles for map projection.", e);
        }
        monitor.done();
    }

    protected abstract FrameType createFrame(int width, int height);

    /**
     * The buffer goes straight into setPixels of the frame from createFrame. Its byte layout must
     * therefore match that frame type, one entry per position in order.
     */
    protected abstract ByteBuffer assembleByteBuffer(Positions2D positions, LoD level, IProgressMonitor monitor)
            throws MapStreamingException;
}
