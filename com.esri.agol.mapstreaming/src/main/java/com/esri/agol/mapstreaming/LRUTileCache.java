/*
 * Tile provider wrapper that keeps fetched tiles in an LRU map of capacity 1089, keyed by column,
 * row and level. getTile returns the cached tile, or fetches it from the delegate and stores it.
 * Tile info and availability queries pass straight through to the delegate.
 */
package com.esri.agol.mapstreaming;

import java.util.Objects;

import org.corebounce.collections.LRUMap;
import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

public class LRUTileCache<FrameType extends Frame> implements ITileProvider<FrameType> {
    private static final int LRU_CACHE_LIMIT = 1089;

    private final ITileProvider<FrameType> delegate;
    private final LRUCache<TileCoordinate, FrameType> tileCache = new LRUCache<>(LRU_CACHE_LIMIT);

    public LRUTileCache(final ITileProvider<FrameType> tileProvider) {
        this.delegate = tileProvider;
    }

    @Override
    public TileInfo getTileInfo() {
        return delegate.getTileInfo();
    }

    @Override
    public FrameType getTile(int x, int y, int level, IProgressMonitor monitor) throws MapStreamingException {
        // A new key object is made on every call, so lookups rely on value equality, not identity.
        TileCoordinate coord = new TileCoordinate(x, y, level);
        FrameType result = tileCache.get(coord);
        if (result == null) {
            result = delegate.getTile(x, y, level, monitor);
            tileCache.put(coord, result);
        } else {
            // On a hit the monitor is finished here, because no download reports progress to it.
            monitor.done();
        }
        return result;
    }

    @Override
    public boolean[] tilesAvailable(int startColumn, int startRow, int level, int width, int height)
            throws MapStreamingException {
        return delegate.tilesAvailable(startColumn, startRow, level, width, height);
    }

    /**
     * Synchronizes every access to the LRUMap, since preloading requests tiles from several
     * executor threads at once.
     */
    private static final class LRUCache<K, V> {
        private final LRUMap<K, V> delegate;

        public LRUCache(int capacity) {
            this.delegate = new LRUMap<>(capacity);
        }

        public synchronized V get(Object key) {
            return delegate.get(key);
        }

        public synchronized V put(K key, V value) {
            return delegate.put(key, value);
        }
    }

    /**
     * Cache key: equals and hashCode both use x, y and level, so the same tile at another level is
     * a separate entry.
     */
    private static class TileCoordinate {
        private int x;
        private int y;
        private int level;

        public TileCoordinate(int x, int y, int level) {
            this.x = x;
            this.y = y;
            this.level = level;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (!(obj instanceof TileCoordinate))
                return false;
            TileCoordinate other = (TileCoordinate) obj;

            if (x == other.x && y == other.y && level == other.level) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(x, y, level);
        }
    }
}
