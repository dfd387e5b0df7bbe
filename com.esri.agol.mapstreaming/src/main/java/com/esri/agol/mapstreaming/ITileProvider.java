package com.esri.agol.mapstreaming;

import org.corebounce.video.Frame;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * x counts columns from the left and y counts rows from the top. LRUTileCache can wrap any
 * provider. It caches only getTile and passes getTileInfo and tilesAvailable through unchanged.
 */
public interface ITileProvider<FrameType extends Frame> {

    /**
     * Get the TileInfo describing the underlying data for the tile provider
     * 
     * @return the TileInfo of the tile provider
     */
    TileInfo getTileInfo();

    /**
     * Get the tile at the given position and level of detail.
     * 
     * @param x
     *            Column index starting from left
     * @param y
     *            Row index starting from top
     * @param level
     *            the level of detail
     * @return the tile
     * @throws MapStreamingException 
     */
    FrameType getTile(int x, int y, int level, IProgressMonitor monitor) throws MapStreamingException;

	/**
	 * Returns if a range of tiles is available
	 * @param startColumn The first tile to check
	 * @param startRow The top-most row to check
	 * @param level The level to check for
	 * @param width The number of columns to check
	 * @param height The number of rows to check
	 * @return An array of booleans where each boolean represents a tile
	 * @throws MapStreamingException An exception thrown if something goes really wrong 
	 */
    boolean[] tilesAvailable(int startColumn, int startRow, int level, int width, int height)
            throws MapStreamingException;
}
