/*
 * Imports the polygon layers of a feature service into the scene as mesh layers, one layer per
 * polygon service layer. importLayers checks the data extent, then for each layer fetches its
 * details and data. importLayer turns every graphic into a shape through importShape and copies
 * its attributes through importAttributes. importShape projects each ring into scene coordinates
 * with getVertices, splits rings into outer rings and holes by their signed area, and assigns
 * holes to outer rings with one of the two calculateHoles methods.
 */
package com.esri.agol.mapimport;

import com.esri.core.extensions.FeatureService;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polygon;
import com.esri.core.internal.value.Layer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.portal.PortalItem;
import com.esri.prt.clients.ce.IAttributeObject;
import com.procedural.cemodel.CEAbstractLayerImporter;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.IImportParams;
import com.procedural.cemodel.attributes.AttributeStore2;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.corebounce.math.BasisUtilities;
import org.corebounce.math.GeometryUtilities;
import org.corebounce.math.Matrix4x4;
import org.corebounce.math.OverlapUtilities;
import org.corebounce.math.Vector3D;
import org.corebounce.math.Vector3Df;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Importer for ESRI REST feature services.
 */
public class FeatureServiceImporter extends CEAbstractLayerImporter {

	private static final Log LOG = Activator.getDefault().log;
	
	/**
	 * Reused point buffer that getVertices fills through polygon.getPoint for every vertex read,
	 * so all calls share this one instance.
	 */
	private Point tempPoint = new Point();
	
	public FeatureServiceImporter() {
		super("Feature Service Import");
	}
	
	/**
	 * Returns only the mesh layers created, which may be an empty list; both origin checks run
	 * before any service data is fetched.
	 */
	@Override
	public List<? extends CELayer> importLayers(CEModel model, IImportParams params, IProgressMonitor monitor) throws Exception {
		// A too large extent, or an extent too far from the current scene, cancels the import with
		// a message instead of importing.
		if (adjustOriginSceneTooLarge(model, params.getBoundingBoxAndCoordSys())) {
			return cancelWobble("The data extent is too large. Reduce the extent of the data.");
		}
		if (!adjustOriginAndSetCS(model, params.getBoundingBoxAndCoordSys())) {
			return cancelWobble("The data is located too far from the current scene's contents. Either edit the (geo-)location of the data, choose an adequate projection, or import it into a new empty CityEngine scene.");
		}

		List<CELayer> newLayers = new ArrayList<>();
		
		FeatureService featureService = (FeatureService) params.get(FeatureServiceImportParameters.IMPORT_PARAM_FEATURE_SERVICE);
		// Each layer gets two work units, one after its details are fetched and one after its
		// optional import.
		SubMonitor subMonitor = SubMonitor.convert(monitor, featureService.getLayers().size() * 2);
		
		for (Layer fsLayer : featureService.getLayers()) {
		    Layer serviceLayer = featureService.fetchLayerDetails(fsLayer);
		    subMonitor.worked(1);
			// Cancellation is only checked after each fetch of layer details, so an import already
			// running for a layer finishes first.
			if (subMonitor.isCanceled()) throw new InterruptedException();
			// Layers of any other geometry type are skipped without a message.
			if (Geometry.Type.POLYGON.equals(serviceLayer.getGeometryType())) {
		    	CEMeshLayer ceLayer = importLayer(model, featureService, serviceLayer);
		    	newLayers.add(ceLayer);
		    }
		    subMonitor.worked(1);
		}
		
		// An empty result is only logged, using the portal item title, and the empty list is still
		// returned.
		if (newLayers.size() == 0) {
			PortalItem portalItem = (PortalItem) params.get(FeatureServiceImportParameters.IMPORT_PARAM_PORTAL_ITEM);
			LOG.info("No layers with geometry type polygon found in the feature layer " + portalItem.getTitle());
		}
		
		return newLayers;
	}
	
	/**
	 * Builds one mesh layer named after the service layer from all shapes in all feature sets of
	 * that layer, and adds it to the model.
	 */
	private CEMeshLayer importLayer(CEModel model, FeatureService fs, Layer fsLayer) throws Exception {
		List<CESingleDerivableSource> sources = new ArrayList<>();
		
		List<FeatureSet> featureSets = fs.fetchLayerData(fsLayer);
		CoordSys featureServiceCS = null;
		
		for (FeatureSet featureSet : featureSets) {
			// The coordinate system of the first feature set is used for all later feature sets of
			// this layer.
			if (featureServiceCS == null) {
				featureServiceCS = FeatureServiceImportParameters.getCoordSys(featureSet.getSpatialReference());
			}

			for (Graphic graphic : featureSet.getGraphics()) {
				CESingleDerivableSource src = importShape(model, graphic, featureServiceCS, featureSet.getObjectIdFieldName());
				// Graphics that yield no outer ring give null and are left out, along with their
				// attributes.
				if (src != null) {
					importAttributes(model, featureSet, graphic, src);
					sources.add(src);
				}
			}
		}
		
		CEMeshLayer meshLayer = new CEMeshLayer(fsLayer.getName());
		meshLayer.modify(sources, null, false);

		model.addLayer(meshLayer);
		
		return meshLayer;
	}
	
	/**
	 * Builds a shape from one polygon graphic. Outer rings are stored with reversed vertex order
	 * and holes keep theirs. Returns null when no ring of at least three points counts as an outer
	 * ring.
	 */
	private CESingleDerivableSource importShape(CEModel model, Graphic graphic, CoordSys featureServiceCS, String objectIdFieldName) throws ProjectionException, CEModel.UserDoesntWantACoordinateSystemException {
		Polygon polygon = (Polygon) graphic.getGeometry();
		
		boolean has3D = polygon.getDescription().hasZ();
		
		int pathCount = polygon.getPathCount();
		int pointCount = polygon.getPointCount();
		
		// faces shares the polygon's point numbering, so ring i occupies slots getPathStart(i) up
		// to that start plus its size in vertices, faces and the coordinates.
		float[] vertices = new float[pointCount*3];
		int[] faces = new int[pointCount];
		int[] facesSize = new int[pathCount];
		boolean[] facesOrientation = new boolean[pathCount];
		int holeCount = 0;
		int outerEdgeCount = 0;
		
		for (int i = 0; i < pathCount; i++) {
			int start = polygon.getPathStart(i);
			int pathSize = polygon.getPathSize(i);
			// A ring with fewer than three points keeps facesSize 0 and orientation false, and its
			// vertex slots stay zero.
			if (pathSize >= 3) {
				facesSize[i] = pathSize;
				
				float[] geoPath = getVertices(model, featureServiceCS, polygon, has3D, start, pathSize);
				 
				for (int j = 0; j < geoPath.length; j++) {
					vertices[start*3+j] = geoPath[j];
				}

				// A positive area from area3D marks the ring as a hole, kept in its given order;
				// otherwise it is an outer ring.
				boolean orientation = GeometryUtilities.area3D(geoPath) > 0;
				if (orientation) {
					for (int j = 0; j < pathSize; j++) {
						faces[start+j] = start+j;
					}
					holeCount++;
					facesOrientation[i] = true;
				}
				else {
					// Reverses the ring starting from its second vertex: for a four point ring at
					// start 0 the faces become 1, 0, 3, 2.
					int index = 1;
					for (int j = 0; j < pathSize; j++) {
						faces[start+j] = start +index;
						index = (index-1+pathSize) % pathSize;
					}
					outerEdgeCount += pathSize;
					facesOrientation[i] = false;
				}
			}
			else {
				LOG.warning("removed shape with too few (" + pathSize + ") edges");
			}
		}
		
		// found at least one outer ring
		// attach each hole to outer rings
		if (outerEdgeCount > 0) {
			// holes stays null when the polygon has no holes; otherwise each group is an outer
			// ring index, its hole indices and a -1 terminator.
			int[] holes = null;
			if (holeCount > 0) {
				// Exactly one ring is not a hole, so every hole belongs to it and no geometric
				// test is needed.
				if (pathCount - holeCount == 1) {
					holes = calculateHolesSingleOuterRing(facesOrientation, holeCount, pathCount);
				}
				else {
					// multiple outer rings, test the hole vertices against each outer ring
					holes = calculateHolesMultipleOuterRings(polygon, vertices, faces, facesSize, facesOrientation, holeCount);
				}	
			}
			
			// The shape name is the object id value as text, or "geometry" when the graphic has no
			// value for that field.
			Object id = graphic.getAttributeValue(objectIdFieldName);
			String idString = id == null ? "geometry" : id.toString();
			
			return new CESingleDerivableSource(model, idString, vertices, faces, facesSize, holes);
		}
		else {
			return null;
		}
	}
	
	/**
	 * Copies every field value of the graphic onto the shape in the model's attribute map.
	 * Booleans and numbers, stored as doubles, get their own puts, and everything else is cast to
	 * String.
	 */
	private void importAttributes(CEModel model, FeatureSet featureSet, Graphic graphic, IAttributeObject attrObject) {
		List<Field> fields = featureSet.getFields();
		if (fields != null) {
			// put attributes inside CE itself (should we put them in the layer instead??)
			
			CEObjectAttributeMap oa = model.getAttributeMap();
			for (Field field : fields) {
				String attrName = field.getName();
				Object value = graphic.getAttributeValue(attrName);
				
				value = convertToCGAValue(field, value);
				
				// The value has already passed through convertToCGAValue, so a missing value
				// arrives here as NaN or the missing-string marker rather than null.
				if (value instanceof Boolean) {
					oa.putNoUpdate(attrObject, attrName, ((Boolean) value).booleanValue());
				}
				else if (value instanceof Number) {
					oa.putNoUpdate(attrObject, attrName, ((Number) value).doubleValue());
				}
				else {
					oa.putNoUpdate(attrObject, attrName, (String) value);
				}
			}
		}
	}
	
	/**
	 * Replaces a null value with NaN or the attribute store's missing-string marker, depending on
	 * the field type code. A non-null value of type 50 becomes a GMT string; any other value is
	 * returned unchanged.
	 */
	private Object convertToCGAValue(Field field, Object value) {
		if (value == null) {
		    switch (field.getFieldType()) {
		    	case 10:
		    	case 20:
		        case 30:
		        case 40:
		        case 80:
		            return Double.NaN;
		            
		        case 50:
		        case 60:
		        case 90:
		        case 110:
		            return AttributeStore2.STRING_MISSING_VALUE;
		    }
		    assert(false);
		}
		
		// The value of this type is cast to Long and read as milliseconds for a Date.
		switch (field.getFieldType()) {
			case 50:
				return TextUtilities.toGMTString(new Date((Long)value));
		}

		return value;
	}

	/**
	 * Reads pathSize points from start as interleaved x, y pairs, plus a separate z array only
	 * when the polygon has z values, and converts them into render coordinates.
	 */
	private float[] getVertices(CEModel model, CoordSys featureServiceCS,
			Polygon polygon, boolean has3D, int start, int pathSize) throws ProjectionException, CEModel.UserDoesntWantACoordinateSystemException {
		double[] geoPathXY = new double[pathSize*2];
		double[] geoPathZ = has3D ? new double[pathSize] : null;
		for (int j = 0; j < pathSize; j++) {
			polygon.getPoint(start + j, tempPoint);
			geoPathXY[j*2] = tempPoint.getX();
			geoPathXY[j*2+1] = tempPoint.getY();
			if (has3D) {
				geoPathZ[j] = tempPoint.getZ();
			}
		}

		// convert geo-coords into cartesian
		CoordSys sceneCS = model.getSceneCS(featureServiceCS);
		// The result holds three floats per point and is copied into the shape's vertex array at
		// start times three.
		return CEAbstractLayerImporterWithCleanup.toRender(geoPathXY, geoPathZ, model.getOrigin(), featureServiceCS, sceneCS, false);
	}
	
	/**
	 * For each outer ring, attaches every remaining hole whose vertices all lie inside that ring.
	 * Attached holes leave the candidate list, and the loop stops once no candidates remain.
	 */
	private int[] calculateHolesMultipleOuterRings(Polygon polygon, float[] vertices, int[] faces, int[] facesSize, boolean[] facesOrientation, int holeCount) {
		int pathCount = polygon.getPathCount();
		int outerCount = pathCount - holeCount;
		int[] candidateIndices = new int[holeCount];
		int j= 0;
		for (int i = 0; i < pathCount; i++) {
			if(facesOrientation[i]) {
				candidateIndices[j++]=i;
			}
		}
		int count = 0;
		// The upper bound is one index and one -1 per outer ring plus each hole once; the array is
		// trimmed to the used count at the end.
		int[] attachedHoles = new int[outerCount*2+holeCount];
		for (int i = 0; i < pathCount; i++) {
			if (!facesOrientation[i]) {
				boolean attached = false;
				Matrix4x4 xform = null;
				OverlapUtilities.Polygon2D crossSec = null;
				j = 0;
				while (j < holeCount) {
					int holeIndex = candidateIndices[j];
					boolean inside = true;
					// When only one outer ring is left, every remaining hole is attached to it
					// without testing.
					if (outerCount != 1) {	// more than one outer ring left, do the heavy test
						if (xform == null) {
							// create matrix
							List<Vector3Df> face = new ArrayList<Vector3Df>();
							int start = polygon.getPathStart(i);
							int n = facesSize[i];
							for (int k = 0; k < n; k++) {
								int index = faces[start+k];
								face.add(new Vector3Df(vertices[index*3+0], vertices[index*3+1], vertices[index*3+2]));
							}
							Vector3Df normal = GeometryUtilities.calculateNormal(face);
							// The plane transform and the 2D cross-section of this outer ring are
							// built once, on the first hole tested against it.
							xform = BasisUtilities.createPlaneTransformationD(new Vector3D(normal), new Vector3D(face.get(0)));

							crossSec = OverlapUtilities.convert3Dto2DPolygon(face, xform);
						}

						int n = facesSize[holeIndex];
						int start = polygon.getPathStart(holeIndex);
						// A single vertex outside the ring rejects the hole for this ring, so it
						// stays a candidate for later rings.
						for (int k = 0; k < n; k++) {
							int index = faces[start+k];
							if (!OverlapUtilities.pointPolygon3D(crossSec, xform, new Vector3Df(vertices[index*3+0], vertices[index*3+1], vertices[index*3+2]))) {
								inside = false;
								break;
							}
						}
					}
					if (inside) {
						if (!attached) {
							attached = true;
							attachedHoles[count++] = i;
						}	
						attachedHoles[count++] = holeIndex;

						// the last candidate moves into this slot, so test the same slot again
						if (j < --holeCount) {
							candidateIndices[j] = candidateIndices[holeCount];
						}
						continue;
					}
					j++;
				}
				if (attached) {
					attachedHoles[count++] = -1;
				}
				// outerCount counts the outer rings not yet processed; it drives the untested
				// attachment when it reaches one.
				outerCount--;
				if (holeCount == 0) {
					break;
				}
			}
		}
		// The full array is returned only when every slot was used; otherwise a copy of the first
		// count entries is returned.
		return count == attachedHoles.length ? attachedHoles : Arrays.copyOf(attachedHoles, count);
	}
	
	/**
	 * Result for paths outer 0, hole 1 and hole 2 is 0, 1, 2, -1: the outer ring index first, then
	 * holes in path order, then -1.
	 */
	private int[] calculateHolesSingleOuterRing(boolean[] facesOrientation, int holeCount, int pathCount) {
		int[] attachedHoles;
		// single outer ring, easy !
		attachedHoles = new int[1 + holeCount + 1];
		int n = 1;
		for (int i = 0; i < pathCount; i++) {
			if (facesOrientation[i]) {
				// add hole index
				attachedHoles[n++] = i;
			}
			else {
				// add outer ring index
				attachedHoles[0] = i;
			}
		}
		attachedHoles[1 + holeCount] = -1;
		return attachedHoles;
	}
}
