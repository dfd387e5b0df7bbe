/*
 * Imports the polygon layers of a feature service into the current model as mesh layers.
 * importLayers first collects the feature sets of each layer, either for the one requested layer
 * or for every layer the service lists. It then merges all geometry envelopes into one extent,
 * transforms that extent into scene coordinates and checks it against the model, and only then
 * builds one mesh layer per collected layer. Layer details and the service coordinate system are
 * fetched once and cached on the instance. Cancellation at any step surfaces as
 * InterruptedException.
 */
package com.esri.agol.featureservice;

import com.esri.agol.CoordSysUtil;
import com.esri.agol.mapimport.Activator;
import com.esri.core.extensions.FeatureService;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.Layer;
import com.esri.core.map.FeatureSet;
import com.esri.core.map.Field;
import com.esri.core.map.Graphic;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.CEAbstractLayerImporter;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.LayerSyncData.FieldType;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cestreet.wizards.CEAbstractLayerImporterWithCleanup;
import com.procedural.coords.CoordSys;
import com.procedural.coords.CoordSysFactory;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.corebounce.collections.Tuple2;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class FeatureServiceImporter {
    private static final Log LOG = Activator.getDefault().log;
    /**
     * Cache of fetched layer details keyed by layer id, filled lazily by getLayerDetails, so
     * repeated lookups for the same id ask the service once and return the same Layer object.
     */
    private Map<Integer, Layer> layerDetails = new HashMap<Integer, Layer>();

    /**
     * Service coordinate system, null until getFSCoordSys resolves it on first use.
     */
    private CoordSys fsCoordSys;
    protected final CEModel model;
    protected final PortalItem portalItem;
    protected final FeatureService service;

    public FeatureServiceImporter(CEModel model, FeatureService service, PortalItem portalItem) {
        this.model = model;
        this.service = service;
        this.portalItem = portalItem;
    }

    /**
     * Returns true only when the extent passes both model checks in this order: a scene judged too
     * large is rejected first, then the origin and scene coordinate system must be adjustable.
     * Either failure reports its message through cancelWobble and returns false, so the caller
     * imports nothing.
     */
    protected boolean checkExtent(C3DBoundingBox extent) {
        Tuple2<C3DBoundingBox, CoordSys> t = new Tuple2<C3DBoundingBox, CoordSys>(extent, getSceneCoordSys());
        if (CEAbstractLayerImporter.adjustOriginSceneTooLarge(model, t)) {
            CEAbstractLayerImporter.cancelWobble(CEAbstractLayerImporter.WOBBLE_MSG_SCENE_TOO_LARGE);
            return false;
        }
        
        if (!CEAbstractLayerImporter.adjustOriginAndSetCS(model, t)) {
            CEAbstractLayerImporter.cancelWobble(CEAbstractLayerImporter.WOBBLE_MSG_GEOREF);
            return false;
        }

        return true;
    }

    /**
     * Returns the cached details and calls the service only on the first request for an id.
     */
    protected Layer getLayerDetails(int layerId) throws Exception {
        Layer layer = layerDetails.get(layerId);

        if (layer == null) {
            layer = service.fetchLayerDetails(layerId);
            layerDetails.put(layerId, layer);
        }

        return layer;
    }

    /**
     * Builds one FSField per service field in the same order, converting the type through the Esri
     * field type code, and marks each one as synced; an empty input gives an empty list.
     */
    protected List<FSField> convertFields(List<Field> fields) {
        List<FSField> results = new ArrayList<FSField>(fields.size());
        
        for (Field f : fields) {
            FieldType type = FieldType.fromEsriType(Field.toEsriFieldType(f.getFieldType()));
            FSField sf = new FSField(f.getName(), f.getAlias(), type, f.isEditable(), f.isNullable(), f.getLength());
            
            sf.setSynced(true);
            results.add(sf);
        }
        
        return results;
    }

    public List<? extends CELayer> importLayers(Integer layerId, IProgressMonitor monitor) throws Exception {
        // Ten ticks in all: 7 for fetching, 1 for the extent and 2 for building meshes.
        SubMonitor progress = SubMonitor.convert(monitor, 10);
        Map<Layer, List<FeatureSet>> layerData;

        // if a specific layer is supplied then only import that one layer
        if (layerId != null) {
            layerData = new IdentityHashMap<Layer, List<FeatureSet>>();
            
            Layer l = getLayerDetails(layerId);
            
            // Non-polygon layers are dropped, so a requested line or point layer leaves the map
            // empty and ends with no layer imported.
            if (Geometry.Type.POLYGON.equals(l.getGeometryType())) {
                layerData.put(l, service.fetchLayerData(l));
            }
            
            workedCheckCanceled(progress, 7);
        } else {
            layerData = fetchData(progress.newChild(7));
        }

        // The extent is computed and checked before any layer is added to the model; on failure an
        // empty list is returned.
        if (!checkExtent(calculateExtent(layerData, progress.newChild(1)))) {
            return Collections.emptyList();
        }
        
        // Just creates meshes for now
        return importLayers(layerData, progress.newChild(2));
    }

    private Map<Layer, List<FeatureSet>> fetchData(IProgressMonitor progress) throws Exception, InterruptedException {
        // One tick per listed layer, including layers skipped as non-polygon.
        SubMonitor monitor = SubMonitor.convert(progress, service.getLayers().size());
        Map<Layer, List<FeatureSet>> layerData = new IdentityHashMap<Layer, List<FeatureSet>>();

        for (Layer l : service.getLayers()) {
            // fetch the data with the layer from the service's list, not with the one from fetchLayerDetails()
            Layer details = getLayerDetails(l.getId());
            
            if (Geometry.Type.POLYGON.equals(details.getGeometryType())) {
                layerData.put(details, service.fetchLayerData(l));
            }
            
            workedCheckCanceled(monitor, 1);
        }

        return layerData;
    }

    private List<CEMeshLayer> importLayers(Map<Layer, List<FeatureSet>> layerData, IProgressMonitor progress) throws Exception, InterruptedException {
        // One tick per collected layer.
        SubMonitor monitor = SubMonitor.convert(progress, layerData.size());
        List<CEMeshLayer> importResult = new ArrayList<CEMeshLayer>();

        for (Map.Entry<Layer, List<FeatureSet>> entry : layerData.entrySet()) {
            importResult.add(importLayer(entry.getKey(), entry.getValue()));
            workedCheckCanceled(monitor, 1);
        }

        // The result is empty only when no polygon layer was collected, since each map entry
        // yields exactly one layer.
        if (importResult.size() == 0) {
            LOG.info("No layers with geometry type polygon found in the feature layer " + portalItem.getTitle());
        }

        return importResult;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private CEMeshLayer importLayer(Layer layer, List<FeatureSet> layerData) throws Exception {
        List shapes = new ArrayList();

        // With no feature sets, no sync data or geometry importer is made, but an empty mesh layer
        // is still created and added to the model.
        if (layerData.size() > 0) {
            // Field definitions come from the first feature set only and are reused for every set
            // of the layer.
            List<FSField> fields = convertFields(layerData.get(0).getFields());
            // Sync data carries the layer id; the setters below copy Z support and the object id,
            // display and type id field names from the layer details.
            LayerSyncData data = new LayerSyncData(null, null, null, null, layer.getId(), 0L, null);

            data.setHasZ(layer.isHasZ());
            data.setObjectIdField(layer.getObjectIdField());
            data.setDisplayField(layer.getDisplayField());
            data.setTypeIdField(layer.getTypeIdField());
            // Geometry is converted from the service coordinate system into the current scene
            // coordinate system.
            FSGeometryImporter geomImporter = new FSGeometryImporter(data, model, getSceneCoordSys(), getFSCoordSys(), fields);

            for (FeatureSet fs : layerData) {
                geomImporter.importShapes(Arrays.asList(fs.getGraphics()), shapes);
            }
        }

        CEMeshLayer importResult = new CEMeshLayer(layer.getName());

        // Set the resulting shapes on the layer and add it to the model
        importResult.modify(shapes, null, false);
        model.addLayer(importResult);

        return importResult;
    }

    private C3DBoundingBox calculateExtent(Map<Layer, List<FeatureSet>> layerData, IProgressMonitor progress) throws CEModel.UserDoesntWantACoordinateSystemException, ProjectionException, InterruptedException {
        SubMonitor monitor = SubMonitor.convert(progress, layerData.size());
        // env grows to cover every geometry; graphicEnv is a scratch envelope reused for each
        // graphic rather than allocated per feature.
        Envelope env = new Envelope();
        Envelope graphicEnv = new Envelope();

        for (List<FeatureSet> sets : layerData.values()) {
            for (FeatureSet fs : sets) {
                for (Graphic g : fs.getGraphics()) {
                    // Graphics without geometry do not affect the extent.
                    if (g.getGeometry() != null) {
                        g.getGeometry().queryEnvelope(graphicEnv);
                        env.merge(graphicEnv);
                    }
                }
            }

            workedCheckCanceled(monitor, 1);
        }

        return calculateBoundingBox(env);
    }

    protected C3DBoundingBox calculateBoundingBox(Envelope env) throws CEModel.UserDoesntWantACoordinateSystemException, ProjectionException {
        // Corners in min x, min y, max x, max y order, still in service coordinates.
        double[] extentArr = new double[] { env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax() };

        // Transform the feature service extent into scene coordinates
        CoordSys fsCS = getFSCoordSys();
        // The envelope is passed here so a geographic service can pick a UTM zone from its center.
        CoordSys sceneCS = getSceneCoordSys(env);
        double[] sceneExtentArr = CEAbstractLayerImporterWithCleanup.toWorld(extentArr, null, fsCS, sceneCS);
        C3DBoundingBox bb = new C3DBoundingBox();

        bb.add(sceneExtentArr);
        return bb;
    }

    /**
     * Resolved once from the service spatial reference, then cached.
     */
    protected CoordSys getFSCoordSys() throws ProjectionException {
        if (fsCoordSys == null) {
            fsCoordSys = CoordSysUtil.getCoordSys(service.getSpatialReference());
        }

        return fsCoordSys;
    }

    protected CoordSys getSceneCoordSys(Envelope env) throws CEModel.UserDoesntWantACoordinateSystemException, ProjectionException {
        CoordSys fsCS = getFSCoordSys();

        // Use UTM if feature service is in geographic coordinate system
        if (!fsCS.isPCS()) {
            // A geographic system is not projected, so the UTM system for the envelope center,
            // read as longitude and latitude, is used as the candidate instead; a projected system
            // is passed on as it is.
            fsCS = CoordSysFactory.getUTM_CSforLonLat(env.getCenterX(), env.getCenterY());
        }

        return model.getSceneCS(fsCS);
    }

    /**
     * Returns the model scene coordinate system without a candidate; importLayers reaches this
     * only after calculateBoundingBox has passed a candidate to the model.
     */
    protected CoordSys getSceneCoordSys() {
        return model.getSceneCS();
    }

    /**
     * Checks cancellation before counting the ticks, so a canceled step is never reported as done;
     * every caller in this class passes the InterruptedException up.
     */
    public static void workedCheckCanceled(SubMonitor progress, int ticks) throws InterruptedException {
        if (progress.isCanceled()) {
            throw new InterruptedException();
        }

        progress.worked(ticks);
    }
}
