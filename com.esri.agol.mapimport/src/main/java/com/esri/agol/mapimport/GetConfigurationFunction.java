/*
 * Exposes a function named getConfiguration to the embedded browser's scripts, which returns a
 * JSON text built on the Java side. The text holds the basemap type, optionally the scene's extent
 * in the map coordinate system, and optionally the current selection bounds. Projection failures
 * for the extent or the selection are logged and that part is left out.
 */
package com.esri.agol.mapimport;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelUtilities;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysUtilities;
import com.procedural.coords.ProjectionException;
import com.procedural.coords.ToFromWorldPCSDouble2D;

import java.io.IOException;
import java.io.StringWriter;

import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.rcp.Log;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.BrowserFunction;

public class GetConfigurationFunction extends BrowserFunction {

	private static final Log log = Activator.getDefault().log;
	
	/**
	 * Smallest width and height of the reported extent, in map coordinate units.
	 */
	private static final double MIN_MAP_EXTENT = 500;
	
	private DownloadParameters parameters;
	private CEModel model;
	private CoordSys mapCoordSys;

	public GetConfigurationFunction(Browser browser, DownloadParameters parameters, CEModel model, CoordSys mapCoordSys) {
		super(browser, "getConfiguration");
		this.parameters = parameters;
		this.model = model;
		this.mapCoordSys = mapCoordSys;
	}
	
	/**
	 * The arguments are ignored; returns null when writing the JSON fails.
	 */
	@Override
	public Object function(Object[] arguments) {
		try {
			return createConfig();
		} catch (IOException e) {
			log.severe("Failed to create map configuration", e);
		}
		
		return null;
	}
	
	private String createConfig() throws IOException {
		StringWriter writer = new StringWriter();
		JsonFactory jsonFactory = new JsonFactory();
		JsonGenerator jsonGenerator = jsonFactory.createGenerator(writer);
		jsonGenerator.writeStartObject();
		{
			jsonGenerator.writeStringField("basemap", parameters.getMapType().jsApiType);
			addExtent(jsonGenerator);
			addSelection(jsonGenerator);
		}
		jsonGenerator.writeEndObject();
		jsonGenerator.close();
			
		return writer.toString();
	}
	
	/**
	 * Writes nothing unless the model has a scene coordinate system and a valid bounding box. The
	 * box is converted from render to map coordinates as xmin, ymin, xmax, ymax.
	 */
	private void addExtent(JsonGenerator jsonGenerator) throws IOException {
		
		if (model.hasSceneCS()) {
			final C3DBoundingBox modelBB = CEModelUtilities.compModelBoundingBox(model);
			if (modelBB.isValid()) {

				try {
					ToFromWorldPCSDouble2D worldTransfo = new ToFromWorldPCSDouble2D(mapCoordSys, model.getSceneCS());
					// All projection calls come before the first write, so a ProjectionException
					// leaves the JSON without an extent field.
					double[] extent = CoordSysUtilities.fromRender(worldTransfo, model.getOrigin(), modelBB.ext);
					
					DownloadParameters.validateBounds(extent);
					
					// make sure xs and ys are sorted
					sortCoords(extent, 0);
					sortCoords(extent, 1);
					
					// enforce a minimum map extent
					checkMinExtent(extent, 0);
					checkMinExtent(extent, 1);
					
					jsonGenerator.writeObjectFieldStart("extent");
					{
						jsonGenerator.writeNumberField("xmin", extent[0]);
						jsonGenerator.writeNumberField("ymin", extent[1]);
						jsonGenerator.writeNumberField("xmax", extent[2]);
						jsonGenerator.writeNumberField("ymax", extent[3]);
						jsonGenerator.writeObjectFieldStart("spatialReference");
						{
							// The map coordinate system's code is written as an integer wkid.
							int wkid = Integer.parseInt(mapCoordSys.getCode());
							jsonGenerator.writeNumberField("wkid", wkid);
						}
						jsonGenerator.writeEndObject();
					}
					jsonGenerator.writeEndObject();
				} catch (ProjectionException e) {
					log.warning(e);
				}
				
			}
		}
	}
	
	/**
	 * Swaps the pair at i and i+2 so the minimum comes first; i is 0 for x and 1 for y.
	 */
	private void sortCoords(double[] extent, int i) {
		if (extent[i] > extent[i+2]) {
			// swap
			double tmp = extent[i];
			extent[i] = extent[i+2];
			extent[i+2] = tmp;
		}
	}
	
	/**
	 * Widens a too small span evenly on both sides: 100 to 300 spans 200, so delta is 150 and the
	 * result is -50 to 450.
	 */
	private void checkMinExtent(double[] extent, int i) {
		if (extent[i+2] - extent[i] < MIN_MAP_EXTENT) {
			double delta = (MIN_MAP_EXTENT - (extent[i+2] - extent[i])) / 2.0;
			extent[i] -= delta;
			extent[i+2] += delta;
		}
	}
	
	/**
	 * Writes the first four selection bounds values as an array, or no field when projecting them
	 * fails.
	 */
	private void addSelection(JsonGenerator jsonGenerator) throws IOException {
		try {
			double[] selection = parameters.getSelectionBounds(mapCoordSys);
			jsonGenerator.writeArrayFieldStart("selection");
			for (int i = 0; i < 4; i++) {
				jsonGenerator.writeNumber(selection[i]);
			}
			jsonGenerator.writeEndArray();
		} catch (ProjectionException e) {
			log.warning(e);
		}

	}
}
