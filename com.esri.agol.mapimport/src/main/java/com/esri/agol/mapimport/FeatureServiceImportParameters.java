/*
 * Import parameters for bringing a feature service or portal item into the current scene.
 * compBoundingBoxAndCoordSys reads the feature service stored under the "Feature service" key,
 * takes its full extent and resolves that extent's spatial reference through getCoordSys. It then
 * converts the extent into the scene's coordinate system and returns it as a bounding box paired
 * with that system.
 */
package com.esri.agol.mapimport;

import com.esri.core.extensions.FeatureService;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.MapGeometry;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEModelProvider;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.ceui.wizards.CEImportParams;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import org.corebounce.caf.Flags;
import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;

public class FeatureServiceImportParameters extends CEImportParams
{
	private static final long	serialVersionUID				= 1142060543605969824L;

	public static final String  IMPORT_PARAM_PORTAL_ITEM		= "Portal item";
	public static final String 	IMPORT_PARAM_FEATURE_SERVICE	= "Feature service";
	
	public FeatureServiceImportParameters()
	{
		// Passes the FS_DIRECTORY flag and the FeatureService and PortalItem types to the base
		// class.
		super( Flags.Flag.FS_DIRECTORY, new Class[]{ FeatureService.class, PortalItem.class } );
	}

	@Override
	protected Tuple2<C3DBoundingBox, CoordSys> compBoundingBoxAndCoordSys() throws Exception 
	{
		CEModel model	  			= CEModelProvider.getDefault().getCurrentModel();
		
		// Throws ClassCastException if the value stored under this key is not a FeatureService.
		FeatureService featureService = (FeatureService) get( IMPORT_PARAM_FEATURE_SERVICE );
		
		MapGeometry extent			= featureService.getFullExtent();
		CoordSys	importCoordSys	= getCoordSys( extent.getSpatialReference() );
		CoordSys	sceneCoordSys   = model.getSceneCS( importCoordSys );
		
		Envelope envelope = new Envelope();
		// The extent's envelope supplies the min and max corners, packed as {xmin, ymin, xmax,
		// ymax} and converted from the import system into the scene system.
		extent.getGeometry().queryEnvelope( envelope );
		
		double bounds[]	  = new double[]{ envelope.getXMin(), envelope.getYMin(), envelope.getXMax(), envelope.getYMax() };
		double worldBounds[] = CEAbstractLayerImporterWithCleanup.toWorld( bounds, null, importCoordSys, sceneCoordSys );
		
		C3DBoundingBox boundingBox = new C3DBoundingBox();
		boundingBox.add( worldBounds );
		
		return new Tuple2<C3DBoundingBox, CoordSys>( boundingBox, sceneCoordSys );
	}
	
	
	/**
	 * Looks the spatial reference up by its ID as an authority code and, when that yields null,
	 * retries with getLatestID; the result can still be null.
	 */
	public static CoordSys getCoordSys( SpatialReference spatialReference ) throws ProjectionException {
		String srID = Integer.toString( spatialReference.getID() );
		CoordSys coordSys = CoordSysFactory.getCoordinateSystem( CoordSysFactory.Format.AUTH_CODE, srID );
		
		if( coordSys == null ) {
			srID	= Integer.toString( spatialReference.getLatestID() );
			coordSys = CoordSysFactory.getCoordinateSystem( CoordSysFactory.Format.AUTH_CODE, srID );
		}
		
		return coordSys;
	}
}
