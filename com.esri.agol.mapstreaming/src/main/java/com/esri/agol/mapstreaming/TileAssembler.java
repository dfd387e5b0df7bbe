/*
 * The factories serve a target scheme of exactly one tile, addressed as (0, 0, 0). Each picks the
 * map or elevation projector and, when the target exceeds 1024 pixels in either direction, wraps
 * it in an assembler whose delegate works on 1024-square tiles with the target's origin and
 * levels. getTile allocates the full frame, runs one task per delegate tile on a fresh pool,
 * waits, and rethrows a task failure. Each task trims edge tiles and pastes them into the shared
 * frame under a lock on it.
 */
package com.esri.agol.mapstreaming;

import java.util.ArrayList;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.corebounce.video.FloatFrame;
import org.corebounce.video.Frame;
import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * TileAssembler makes it possible to get tiles of any size. It adds a
 * projection step in front of the underlying ITileProvider and, for targets
 * larger than MAX_DELEGATE_DIM, assembles the result from several projected
 * tiles. The sub tiles are fetched in parallel, so the underlying provider
 * has to be safe for concurrent use.
 */
public abstract class TileAssembler<FrameType extends Frame>
        implements ITileProvider<FrameType> {

    /**
     * Edge length of the delegate's tiles, and the size up to which the projector is returned
     * without an assembler.
     */
    private static final int MAX_DELEGATE_DIM = 1024;
    // 384 MB
    private static final int MAX_MEMORY_USAGE = 1024 * 1024 * 384;
    private static final int MEMORY_USAGE_PER_PIXEL = 48;
    /**
     * Thread count of the pool created for each getTile call.
     */
    private static final int MAX_SUB_THREADS = 8;
    /**
     * Minutes getTile waits for all sub tiles before it gives up.
     */
    private static final int MAX_TOTAL_TIMEOUT = 5;

    private static <FrameType extends Frame> ITileProvider<FrameType>
            create(ITileProvider<FrameType> tileProvider, TileInfo targetTileInfo,
                    IProviderFactory<FrameType> projectorFactory,
                    IProviderFactory<FrameType> assemblerFactory) {
        // Both dimensions must fit: 1024x1024 gets a bare projector, while 1025x1024 gets an
        // assembler.
        if (targetTileInfo.cols <= MAX_DELEGATE_DIM &&
                targetTileInfo.rows <= MAX_DELEGATE_DIM) {
            return projectorFactory.create(tileProvider, targetTileInfo);
        } else {
            // larger targets are assembled from projected tiles of
            // MAX_DELEGATE_DIM x MAX_DELEGATE_DIM
            TileInfo projectorTileInfo = createProjectorTileInfo(targetTileInfo);
            ITileProvider<FrameType> projector = projectorFactory
                    .create(tileProvider, projectorTileInfo);
            return assemblerFactory.create(projector, targetTileInfo);
        }
    }

    public static ITileProvider<RGB8Frame> createForMap(
            ITileProvider<RGB8Frame> tileProvider, TileInfo targetTileInfo) {
        return create(tileProvider, targetTileInfo,
                TileAssembler::createMapProjector,
                TileAssembler::createMapAssembler);
    }

    public static ITileProvider<FloatFrame>
            createForElevation(ITileProvider<FloatFrame> tileProvider,
                    TileInfo targetTileInfo) {
        return create(tileProvider, targetTileInfo,
                TileAssembler::createElevationProjector,
                TileAssembler::createElevationAssembler);
    }

    private static ITileProvider<RGB8Frame> createMapProjector(
            ITileProvider<RGB8Frame> tileProvider, TileInfo targetTileInfo) {
        return new RGB8TileProjector(tileProvider, targetTileInfo,
                new RGB8BilinearInterpolator(tileProvider));
    }

    private static ITileProvider<FloatFrame> createElevationProjector(
            ITileProvider<FloatFrame> tileProvider, TileInfo targetTileInfo) {
        return new ElevationTileProjector(tileProvider, targetTileInfo,
                new ElevationBilinearInterpolator(tileProvider, targetTileInfo));
    }

    private static ITileProvider<RGB8Frame> createMapAssembler(
            ITileProvider<RGB8Frame> tileProvider, TileInfo targetTileInfo) {
        return new RGB8TileAssembler(tileProvider, targetTileInfo);
    }

    private static ITileProvider<FloatFrame> createElevationAssembler(
            ITileProvider<FloatFrame> tileProvider, TileInfo targetTileInfo) {
        return new ElevationTileAssembler(tileProvider, targetTileInfo);
    }

    private static TileInfo createProjectorTileInfo(TileInfo tileInfo) {
        // Copies the scheme with the tile size forced to 1024. The level list is copied into a new
        // list, while the origin, coordSys and dpi values are assigned as is.
        TileInfo result = new TileInfo();
        result.cols = MAX_DELEGATE_DIM;
        result.coordSys = tileInfo.coordSys;
        result.dpi = tileInfo.dpi;
        result.lods = new ArrayList<>(tileInfo.lods);
        result.origin = tileInfo.origin;
        result.rows = MAX_DELEGATE_DIM;
        return result;
    }

    @FunctionalInterface
    private static interface IProviderFactory<FrameType extends Frame> {
        ITileProvider<FrameType> create(ITileProvider<FrameType> tileProvider,
                TileInfo targetTileInfo);
    }

    /**
     * Full-size scheme reported to callers; its cols and rows set the size of the single assembled
     * tile.
     */
    protected final TileInfo targetTileInfo;

    /**
     * Provider of 1024-square tiles that the assembled tile is cut from.
     */
    private final ITileProvider<FrameType> delegate;

    /**
     * Private, so only the nested assemblers can extend this class.
     */
    private TileAssembler(ITileProvider<FrameType> delegate,
            TileInfo targetTileInfo) {
        this.delegate = delegate;
        this.targetTileInfo = targetTileInfo;
    }

    @Override
    public TileInfo getTileInfo() {
        return targetTileInfo;
    }

    @Override
    public FrameType getTile(int x, int y, int level, IProgressMonitor monitor)
            throws MapStreamingException {
        // The whole target is one tile, so any other address is rejected.
        if (x != 0 || y != 0 || level != 0) {
            throw new IllegalArgumentException(
                    "TileAssembler only supports top left tile.");
        }
        FrameType result = createTile();
        executeRunnablesAndRethrow(createSubtileRunnables(monitor, result));
        return result;
    }

    private void executeRunnablesAndRethrow(
            ArrayList<SubtileRunnable> parallelTasks)
            throws MapStreamingException {
        // A new pool for each call; it is shut down right after submission so awaitTermination
        // returns as soon as every task ends.
        ForkJoinPool pool = new ForkJoinPool(MAX_SUB_THREADS);
        parallelTasks.forEach(t -> pool.execute(t));
        pool.shutdown();
        try {
            // On timeout, running tasks are interrupted and the call fails even if some sub tiles
            // were already placed.
            if (!pool.awaitTermination(MAX_TOTAL_TIMEOUT, TimeUnit.MINUTES)) {
                Activator.getDefault().log
                        .warning(I18N.NOT_ALL_MAP_PARTS_WERE_DOWNLOADED.value());
                pool.shutdownNow();
                throw new MapStreamingException(I18N.NOT_ALL_MAP_PARTS_WERE_DOWNLOADED.value());
            }
        } catch (InterruptedException e) {
            assert false : e;
            throw new MapStreamingException("Download was interrupted.", e);
        }
        // Tasks store failures in their ex field instead of throwing; when several failed,
        // whichever one findAny returns is rethrown.
        Optional<MapStreamingException> anyException = parallelTasks.stream()
                .map(t -> t.ex).filter(Objects::nonNull).findAny();
        if (anyException.isPresent()) {
            throw anyException.get();
        }
    }

    private ArrayList<SubtileRunnable>
            createSubtileRunnables(IProgressMonitor monitor, FrameType result) {
        // Rounded up so partial tiles at the right and bottom edges also get a task: a 2500x1500
        // target gives 3 columns and 2 rows, six tasks, each with one unit of the split monitor.
        int cols = (int)Math.ceil(((double)targetTileInfo.cols) / MAX_DELEGATE_DIM);
        int rows = (int)Math.ceil(((double)targetTileInfo.rows) / MAX_DELEGATE_DIM);
        ParallelSubMonitor subMonitors = ParallelSubMonitor.convert(monitor, cols * rows);
        ArrayList<SubtileRunnable> parallelTasks = new ArrayList<>(cols * rows);
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                parallelTasks.add(new SubtileRunnable(result, x, y, subMonitors.newChild(1)));
            }
        }
        return parallelTasks;
    }

    /**
     * Allocates the empty full-size frame the tasks paste into.
     */
    protected abstract FrameType createTile();

    /**
     * Places delegate tile (x, y) into result, first cutting edge tiles to the remaining size: for
     * a 2500x1500 RGB result, tile x=2 keeps 2500-2048=452 columns and tile y=1 keeps 476 rows.
     */
    private void putTile(FrameType result, int x, int y, FrameType tile) {
        tile = getSubTexture(result.dimI - x * MAX_DELEGATE_DIM,
                result.dimJ - y * MAX_DELEGATE_DIM, tile);
        // tile rows count from the top, frame rows from the bottom
        int resTileY = result.dimJ - y * MAX_DELEGATE_DIM - tile.dimJ;
        // Tasks write into the same frame concurrently, so the writes are serialised on it.
        synchronized (result) {
            result.setSubframe(x * MAX_DELEGATE_DIM, resTileY, 0, tile);
        }
    }

    /**
     * Returns tile itself when it fits, otherwise its top-left width by height part.
     */
    protected abstract FrameType getSubTexture(int width, int height,
            FrameType tile);

    @Override
    public boolean[] tilesAvailable(int x, int y, int level, int cols,
            int rows) throws MapStreamingException {
        // Only the single tile may be queried; cols or rows of 0 yield an empty array without
        // contacting the delegate.
        if (x != 0 || y != 0 || level != 0 || cols > 1 || rows > 1) {
            throw new IllegalArgumentException(
                    "TileAssembler only supports top left tile.");
        }
        boolean[] result = new boolean[cols * rows];
        if (result.length == 1) {
            // we have to get the availability of the underlying tiles
            int outerCols = (int)Math.ceil(((double)targetTileInfo.cols) / MAX_DELEGATE_DIM);
            int outerRows = (int)Math.ceil(((double)targetTileInfo.rows) / MAX_DELEGATE_DIM);
            // For example, a 2500x1500 target asks the delegate for a 3x2 grid at level 0 and
            // reports available only if all six tiles are.
            boolean[] delegateResult = delegate.tilesAvailable(0, 0, 0, outerCols,
                    outerRows);
            result[0] = IntStream.range(0, delegateResult.length)
                    .allMatch(i -> delegateResult[i]);
        }
        return result;
    }

    private static final class ElevationTileAssembler
            extends TileAssembler<FloatFrame> {

        /**
         * Delegate elevation tiles carry 1024 cells plus one extra post in each direction.
         */
        private final static int DELEGATE_ELEVATION_DIM = 1025;

        public ElevationTileAssembler(ITileProvider<FloatFrame> tileProvider,
                TileInfo targetTileInfo) {
            super(tileProvider, targetTileInfo);
        }

        @Override
        protected FloatFrame createTile() {
            // One more post than cells in each direction: a 2048x2048 target gives 2049x2049, and
            // delegate tile x=1 keeps all 1025 columns starting at column 1024. That column is
            // therefore written by both x=0 and x=1.
            return new FloatFrame(targetTileInfo.cols + 1, targetTileInfo.rows + 1);
        }

        @Override
        protected FloatFrame getSubTexture(int width, int height, FloatFrame tile) {
            assert tile.dimI == DELEGATE_ELEVATION_DIM;
            assert tile.dimJ == DELEGATE_ELEVATION_DIM;
            if (width < DELEGATE_ELEVATION_DIM || height < DELEGATE_ELEVATION_DIM) {
                width = Math.min(width, tile.dimI);
                height = Math.min(height, tile.dimJ);
                // Frame rows count from the bottom, so starting at dimJ - height keeps the top
                // height rows.
                return tile.getSubframe(0, tile.dimJ - height, 0, width, height, 1);
            }
            return tile;
        }

    }

    private static final class RGB8TileAssembler
            extends TileAssembler<RGB8Frame> {

        public RGB8TileAssembler(ITileProvider<RGB8Frame> tileProvider,
                TileInfo targetTileInfo) {
            super(tileProvider, targetTileInfo);
        }

        @Override
        protected RGB8Frame createTile() {
            // RGB tiles have no extra post, so the frame is exactly cols by rows.
            return new RGB8Frame(targetTileInfo.cols, targetTileInfo.rows);
        }

        @Override
        protected RGB8Frame getSubTexture(int width, int height, RGB8Frame tile) {
            assert tile.dimI == MAX_DELEGATE_DIM;
            assert tile.dimJ == MAX_DELEGATE_DIM;
            if (width < MAX_DELEGATE_DIM || height < MAX_DELEGATE_DIM) {
                width = Math.min(width, tile.dimI);
                height = Math.min(height, tile.dimJ);
                return tile.getSubframe(0, tile.dimJ - height, 0, width, height, 1);
            }
            return tile;
        }

    }

    /**
     * One task per delegate tile; resX and resY are its column and row in 1024-tile units and
     * double as the delegate's tile address at level 0.
     */
    private class SubtileRunnable implements Runnable {

        private final FrameType result;
        private final int resX;
        private final int resY;

        private IProgressMonitor monitor;
        /**
         * Written by the worker thread on failure and read by executeRunnablesAndRethrow after the
         * pool has terminated.
         */
        public MapStreamingException ex = null;

        public SubtileRunnable(FrameType result, int resX, int resY, IProgressMonitor monitor) {
            this.result = result;
            this.resX = resX;
            this.resY = resY;
            this.monitor = monitor;
        }

        @Override
        public void run() {
            try {
                // Only MapStreamingException is captured; putTile is then skipped, so this tile's
                // region of result stays as createTile left it.
                FrameType tile = delegate.getTile(resX, resY, 0, monitor);
                putTile(result, resX, resY, tile);
            } catch (MapStreamingException e) {
                this.ex = e;
            }
        }
    }

}
