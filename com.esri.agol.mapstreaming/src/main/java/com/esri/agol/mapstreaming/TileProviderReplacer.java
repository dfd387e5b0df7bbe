/*
 * Replaces a model's basemap pixmaps by rendering each heightmap attribute's extent from a tile
 * provider. The constructor wraps the provider in an LRU cache and builds the interpolator over
 * that cached provider, so successive pixmaps share fetched tiles.
 */
package com.esri.agol.mapstreaming;

import com.procedural.ceattribute.CEFunctionAttributeLayer;
import com.procedural.ceattribute.HeightmapAttribute;
import com.procedural.cemodel.CEModel;

import org.corebounce.video.RGB8Frame;
import org.eclipse.core.runtime.NullProgressMonitor;

public class TileProviderReplacer extends BasemapReplacer {
	private ITileProvider<RGB8Frame> tileProvider;
	private IPixelInterpolator<RGB8Frame> interpolator;

	public TileProviderReplacer(CEModel model, ITileProvider<RGB8Frame> tileProvider) throws MapStreamingException {
		super(model);
		this.tileProvider = new LRUTileCache<>(tileProvider);
		this.interpolator = new RGB8BilinearInterpolator(this.tileProvider);
	}
	
	@Override
	protected RGB8Frame createPixmapForAttribute(HeightmapAttribute attrib, int heightmapSize)
			throws MapStreamingException {
		
		double[] bounds = CEFunctionAttributeLayer.bounds2trans(attrib.getBoundsWC());
		//world units per pixel, keeping the aspect ratio of bounds:
		double ratio = Math.max(bounds[2] / heightmapSize, bounds[3] / heightmapSize);
		int width = (int) Math.round(bounds[2] / ratio);
		int height = (int) Math.round(bounds[3] / ratio);
		
		// The reciprocal of the scene system's getToMeter, applied to every bound below.
		double toMeter = 1 / model.getSceneCS().getToMeter();
		
		TileInfo info = TileInfo.fromData(model.getSceneCS(), 
				bounds[0] * toMeter, -bounds[1] * toMeter, bounds[2] * toMeter, width, height);
		
		RGB8TileProjector projector = new RGB8TileProjector(tileProvider, info, interpolator);
		
		// The whole pixmap is the single tile 0, 0, 0 of the one-tile scheme built above, rendered
		// without progress reporting.
		return projector.getTile(0, 0, 0, new NullProgressMonitor());
	}
}
