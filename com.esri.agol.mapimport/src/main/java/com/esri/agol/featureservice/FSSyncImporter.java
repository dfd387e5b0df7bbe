/*
 * Imports polygon layers of a feature service into the model through a replica named "CityEngine",
 * and attaches to each resulting layer the replica id and layer generation it came from.
 * importLayers either creates that replica or snapshot-synchronizes an existing one, and stores
 * the result in replicaResponse. It then narrows the replica to the requested layer, drops layers
 * the model already holds for this service, and checks the extent of the added features. Finally
 * doImport builds one CEMeshLayer per layer update. calculateExtent, doImport and importLayer all
 * read replicaResponse, so they can only run after importLayers has set it.
 */
package com.esri.agol.featureservice;

import com.esri.agol.mapimport.Activator;
import com.esri.agol.mapimport.I18N;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.FeatureService.SyncDirection;
import com.esri.core.extensions.LayerUpdate;
import com.esri.core.extensions.SyncData;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.internal.value.Layer;
import com.esri.core.map.Graphic;
import com.esri.core.portal.PortalItem;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.LayerSyncData.FieldType;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.ceshape.CEMeshLayer;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.corebounce.collections.IdentityHashSet;
import org.corebounce.lib3d2.C3DBoundingBox;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class FSSyncImporter extends FeatureServiceImporter {
  /**
   * Field types eligible for syncing; Date, Blob and GUID fields are never synced.
   */
  private static final Set<FieldType> SYNC_TYPES = new IdentityHashSet<FieldType>(new FieldType[] { FieldType.Integer,
          FieldType.SmallInteger, FieldType.Double, FieldType.Single, FieldType.String, FieldType.OID });
  /**
   * Set by createReplica or by synchronizeReplica inside importLayers, then read by the extent
   * check and the import.
   */
  private SyncData replicaResponse;

  public FSSyncImporter(final CEModel model, final FeatureService fs, final PortalItem pi) {
    super(model, fs, pi);
  }

  @Override
  public List<? extends CELayer> importLayers(final Integer layerId, final IProgressMonitor monitor) throws Exception {

    // Twenty progress units: one for the replica lookup, eighteen for creating or synchronizing,
    // and one for building layers.
    final SubMonitor bmon = SubMonitor.convert(monitor, 20);
    boolean newReplica = false;

    final String replicaID = service.findReplica("CityEngine");

    workedCheckCanceled(bmon, 1);

    // For a new replica the layer filtering edits replicaResponse directly; for an existing one it
    // edits the stored replica info before that info is passed to synchronizeReplica.
    if (replicaID == null) { // start from scratch
      final boolean result = createReplica(bmon.newChild(18));

      if (!result) {
        return Collections.emptyList(); // discarded because of missing layers
      }

      retainSingleLayer(replicaResponse, layerId);
      removeExistingLayers(replicaResponse);
      newReplica = true;
    } else {

      // get old replica
      final SyncData replicaInfo = service.getReplicaInfo(replicaID);

      retainSingleLayer(replicaInfo, layerId);
      removeExistingLayers(replicaInfo);

      // Returns before calling synchronizeReplica when filtering left no layer generations.
      if (replicaInfo.getLayerServerGens().isEmpty()) {
        return Collections.emptyList(); // no work left
      }

      // sync
      replicaResponse = service.synchronizeReplica(replicaInfo, SyncDirection.snapshot);
      workedCheckCanceled(bmon, 18);
    }

    // When checkExtent rejects the extent, a replica created by this call is unregistered so the
    // server keeps no unused replica; an existing replica is left as it was.
    if (!checkExtent(calculateExtent())) {
      if (newReplica) {
        service.unregisterReplica(replicaResponse.getReplicaId());
      }

      return Collections.emptyList();
    }

    return doImport(bmon.newChild(1));
  }

  /**
   * Only polygon layers that support applying edits with global ids go into the replica. When none
   * qualify, the user is told, and false is returned without creating a replica.
   */
  private boolean createReplica(final IProgressMonitor monitor) throws Exception {
    final SubMonitor bmon = SubMonitor.convert(monitor, service.getLayers().size() + 20);

    final List<Layer> layers = new ArrayList<Layer>();

    for (final Layer info : service.getLayers()) {
      final Layer layer = getLayerDetails(info.getId());

      if (Geometry.Type.POLYGON.equals(layer.getGeometryType()) && layer.isSupportsApplyEditsWithGlobalIds()) {
        layers.add(layer);
      }

      workedCheckCanceled(bmon, 1);
    }

    if (layers.size() == 0) {
      MessageDialog.openInformation(Display.getCurrent().getActiveShell(), "",
              I18N.NO_LAYERS_WITH_GEOMETRY_TYPE_POLYGON_FOUND.value(portalItem.getTitle()));
      return false;
    }

    replicaResponse = service.createReplica("CityEngine", layers);
    workedCheckCanceled(bmon, 20);
    return true;
  }

  /**
   * A null layerId keeps every layer. Otherwise the generations and edits of all other layers are
   * dropped, and because keySet is a view of the map, retainAll removes the map entries
   * themselves.
   */
  private void retainSingleLayer(final SyncData data, final Integer layerId) {
    if (layerId != null) {
      data.getLayerServerGens().keySet().retainAll(Collections.singleton(layerId));

      if (data.getEdits() != null) {
        data.getEdits().removeIf(update -> update.getLayerId() != layerId);
      }
    }
  }

  /**
   * A model layer matches when its sync data names this service's URL. Its generation entry is
   * removed, and the edit loop stops after removing the first update with that layer id. The names
   * of skipped layers are logged together, comma-separated.
   */
  private void removeExistingLayers(final SyncData data) {
    final List<String> skippedNames = new ArrayList<String>();

    // find synced layers
    for (final CELayer layer : model.getLayers()) {
      if (layer.getSyncData() == null || !service.getUrl().equals(layer.getSyncData().getFeatureServiceUrl())) {
        continue;
      }

      final int fsLayerId = layer.getSyncData().getFsLayerId();

      // remove from layer generation
      data.getLayerServerGens().remove(fsLayerId);

      // remove changes
      if (data.getEdits() != null) {
        for (final Iterator<LayerUpdate> it = data.getEdits().iterator(); it.hasNext();) {
          final LayerUpdate update = it.next();

          if (update.getLayerId() == fsLayerId) {
            it.remove();
            break;
          }
        }
      }

      skippedNames.add(service.getLayer(fsLayerId).getName());
    }

    if (skippedNames.size() > 0) {
      final String skippedLabel = TextUtilities.toString("", ", ", "", skippedNames);
      final String message = I18N.SKIPPED_IMPORTING_LAYERS.value(skippedLabel, portalItem.getTitle());

      Activator.getDefault().log.info(message);
    }
  }


  /**
   * Merges the envelopes of all added geometries across every layer update, reusing globalEnvelope
   * as per-geometry scratch, and passes the union to calculateBoundingBox.
   */
  private C3DBoundingBox calculateExtent()
          throws CEModel.UserDoesntWantACoordinateSystemException, ProjectionException {

    final Envelope modelEnvelope = new Envelope();
    final Envelope globalEnvelope = new Envelope();

    for (final LayerUpdate update : replicaResponse.getEdits()) {
      for (final Graphic graphic : update.getAdds()) {
        if (graphic.getGeometry() != null) {
          graphic.getGeometry().queryEnvelope(globalEnvelope);
          modelEnvelope.merge(globalEnvelope);
        }
      }
    }

    return calculateBoundingBox(modelEnvelope);
  }

  /**
   * Produces one progress unit and one mesh layer per layer update, in the order of
   * replicaResponse's edits.
   */
  private List<CEMeshLayer> doImport(final IProgressMonitor monitor) throws Exception, InterruptedException {
    final SubMonitor bmon = SubMonitor.convert(monitor, replicaResponse.getEdits().size());
    final List<CEMeshLayer> meshLayers = new ArrayList<CEMeshLayer>();

    for (final LayerUpdate update : replicaResponse.getEdits()) {

      final CEMeshLayer meshLayer = importLayer(update);

      meshLayers.add(meshLayer);
      workedCheckCanceled(bmon, 1);
    }

    return meshLayers;
  }

  private CEMeshLayer importLayer(final LayerUpdate update) throws Exception {
    final Layer layer = getLayerDetails(update.getLayerId());
    final List<FSField> fields = convertFields(Arrays.asList(layer.getFields()));

    // set sync mode
    for (final FSField field : fields) {
      // A field is synced when it is editable or is the object id, and its type is in SYNC_TYPES.
      field.setSynced((field.isEditable() || field.getType() == FieldType.OID) && SYNC_TYPES.contains(field.getType()));
    }

    final int fsLayerId = update.getLayerId();
    final String portalUrl = portalItem.getPortal().getUrl();
    // The user name is null when the service has no credentials.
    final String userName = service.getCredentials() == null ? null
            : service.getCredentials().userCredentials.getUserName();
    // This layer's generation in the replica response, stored in LayerSyncData together with the
    // replica id.
    final long layerGeneration = replicaResponse.getLayerServerGens().get(fsLayerId);
    final LayerSyncData layerData = new LayerSyncData(portalUrl, userName, service.getUrl(),
            replicaResponse.getReplicaId(), fsLayerId, layerGeneration, portalItem.getItemId());

    layerData.setFields(fields);
    layerData.setHasZ(layer.isHasZ());
    layerData.setGlobalIdField(layer.getGlobalIdField());
    layerData.setObjectIdField(layer.getObjectIdField());
    layerData.setTypeIdField(layer.getTypeIdField());
    layerData.setDisplayField(layer.getDisplayField());

    // import edits to layers
    final FSGeometryImporter importer = new FSGeometryImporter(layerData, model, getSceneCoordSys(), getFSCoordSys(),
            fields);
    final ArrayList<CESingleDerivableSource> shapes = new ArrayList<CESingleDerivableSource>();

    // Only features listed as adds become shapes; importShapes drops features with no usable
    // polygon and features whose projection fails.
    importer.importShapes(update.getAdds(), shapes);

    final CEMeshLayer cityLayer = new CEMeshLayer(layer.getName());

    cityLayer.modify(shapes, null, false);
    model.addLayer(cityLayer);

    // mark all imported shapes as clean
    for (final CESingleDerivableSource shape : shapes) {
      // Each shape is recorded as CLEAN against the replica data just downloaded, before the sync
      // data is attached to the layer.
      layerData.setObjectState(shape, SyncState.CLEAN);
    }

    // assign sync data
    cityLayer.setSyncData(layerData);
    return cityLayer;
  }

}
