package com.esri.agol.featureservice;

import com.esri.agol.CoordSysUtil;
import com.esri.agol.featureservice.ChangeSet.Change;
import com.esri.agol.featureservice.ChangeSet.Operation;
import com.esri.agol.mapimport.I18N;
import com.esri.core.extensions.FeatureService;
import com.esri.core.extensions.FeatureService.SyncDirection;
import com.esri.core.extensions.LayerUpdate;
import com.esri.core.extensions.LayerUpdate.UpdateResult;
import com.esri.core.extensions.SyncData;
import com.esri.core.io.EsriSecurityException;
import com.esri.prt.clients.ce.IAttributeObject;
import com.esri.core.map.Graphic;
import com.procedural.cemodel.AbstractDerivableSource;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEModel;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cemodel.LayerSyncData.FSField;
import com.procedural.cemodel.LayerSyncData.FieldType;
import com.procedural.cemodel.LayerSyncData.SyncState;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.CoordSys;
import com.procedural.coords.ProjectionException;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.collections.CollectionUtilities.Predicate;
import org.corebounce.util.TextUtilities;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

/**
 * Synchronizes data between a local CityEngine layer and a {@link FeatureService}.
 */
public class FSSynchronizer {
    /**
     * Above this count, warnings report a number instead of listing objects.
     */
    private static final int MAX_WARNING_OBJECT_COUNT = 30;
    private final FeatureService service;
    private final CELayer ceLayer;
    private final IConflictResolver conflictResolver;

    public FSSynchronizer(FeatureService service, CELayer ceLayer, IConflictResolver conflictResolver)
    {
        this.service = service;
        this.ceLayer = ceLayer;
        this.conflictResolver = conflictResolver;
    }

    /**
     * Downloads changes made on server for this layer and applies them locally.
     * @param monitor
     * @return false if the user chose to cancel in the case of conflicts, otherwise true
     * @throws Exception
     */
    public boolean updateFromServer(IProgressMonitor monitor) throws Exception 
    {
        SubMonitor sub = SubMonitor.convert(monitor, 10);
        SyncData result = null;
     
        SyncData dl = createDownloadSyncData();
        try { 
            result = service.synchronizeReplica(dl, SyncDirection.download);
        }
        catch (EsriSecurityException e) {
            // On a security error, one attempt is made to rebind to a found or newly created
            // replica, followed by a single retry. If no replica id results, the original
            // exception is rethrown.
            if (findOrCreateReplica(ceLayer.getSyncData())) {
                dl = createDownloadSyncData();
                result = service.synchronizeReplica(dl, SyncDirection.download);                
            } else {
                throw e;
            }
        }

        FeatureServiceImporter.workedCheckCanceled(sub, 5);
        // The stored generation is advanced only when the changes were applied. If the user
        // cancels on conflicts, the same generation is downloaded again next time.
        if (updateLayer(result, conflictResolver, sub.newChild(5))) {
            LayerSyncData sd = ceLayer.getSyncData();
            sd.setServerGen(result.getLayerServerGens().get(sd.getFsLayerId()));
            return true;
        }
        return false;
    }

    /**
     * Try to match the local replica with a pre-existing replica, or create new replica as necessary.
     * @param sd
     * @return whether or not the `sd` argument was modified
     * @throws Exception
     */
    private boolean findOrCreateReplica(LayerSyncData sd) throws Exception {
        /* first attempt to find a replica for this client */
        String id = service.findReplica("CityEngine");
        if (id == null) {
            /* if the replica is unknown, create a new one */
            id = service.createReplicaFromReference("CityEngine", sd.getReplicaId(), Collections.singletonMap(sd.getFsLayerId(), sd.getServerGen())).getReplicaId();
        }
        else 
        {
            /* otherwise synchronize the found replica if its generation number is behind the local one */
            Long sgen = service.getReplicaInfo(id).getLayerServerGens().get(sd.getFsLayerId());
            // A found replica that is behind the local generation is first brought up to date with
            // a download from its own generation.
            if (sgen != null && sgen < sd.getServerGen())
            {
                SyncData createData = new SyncData(id, Collections.singletonMap(sd.getFsLayerId(), sgen.longValue()), null);
                service.synchronizeReplica(createData, SyncDirection.download);
            }
        }
        if (id != null) {
            sd.setReplicaId(id);
            // This requires credentials to be present on the service.
            sd.setPortalUsername(service.getCredentials().userCredentials.getUserName());
        }
        return id != null;
    }

    /**
     * Applies the given SyncData from the {@link FeatureService} to the local layer.
     * @param result
     * @param resolver
     * @param monitor
     * @return false if user chose to cancel download in the case of conflicts, otherwise true.
     * @throws Exception
     */
    private boolean 
        updateLayer(SyncData result, IConflictResolver resolver, IProgressMonitor monitor)
        throws Exception
    {
        SubMonitor sub = SubMonitor.convert(monitor, 5);
        LayerSyncData sd = ceLayer.getSyncData();
        // Only the first layer's edits are read. The download request built by
        // createDownloadSyncData names a single layer.
        final LayerUpdate edit = result.getEdits().get(0);
        CoordSys sourceCS = getFSCoordSys();
        CoordSys targetCS = ceLayer.getModel().getSceneCS(sourceCS);

        @SuppressWarnings("unchecked")
        List<FSField> fields = CollectionUtilities.filter(sd.getFields(), new Predicate<FSField>() {
            @Override
            public boolean test(FSField value) {
                return value.isSynced();
            }});
        FSGeometryImporter gi = new FSGeometryImporter(sd, ceLayer.getModel(), targetCS, sourceCS, fields);
        FeatureServiceImporter.workedCheckCanceled(sub, 3);

        ChangeSet cset = new ChangeSet(ceLayer, gi);
        cset.addChanges(edit);
        FeatureServiceImporter.workedCheckCanceled(sub, 1);
        // The resolver may change the operations of conflicting changes. Returning false aborts
        // before anything is applied locally.
        if (cset.getConflicts().size() > 0)
        {
            boolean cont = resolver.resolveConflicts(cset.getConflicts());
            if ( ! cont)
                return false;
        }
        cset.applyChanges();
        FeatureServiceImporter.workedCheckCanceled(sub, 1);
        return true;
    }

    /**
     * Uploads local changes to the server, and then downloads any changes with generation numbers
     * greater than what we just uploaded, and applies them locally.
     * @param monitor
     * @throws Exception
     */
    public void updateToServer(IProgressMonitor monitor) 
            throws Exception
    {
        SubMonitor sub = SubMonitor.convert(monitor, 13);
    	LayerSyncData sd = ceLayer.getSyncData();
        sub.worked(1);
    	List<FSField> fields = CollectionUtilities.filter(sd.getFields(), new Predicate<FSField>() {
            @Override
            public boolean test(FSField value) {
                /* synced editable fields, plus the GlobalID field */
                return (value.isSynced() && value.isEditable()) ||
                        value.getType() == FieldType.GlobalID;
            }
        });
    	FSGeometryExporter ge = new FSGeometryExporter(ceLayer.getModel().getSceneCS(), getFSCoordSys(), fields, sd.isHasZ());

    	SyncData uploadData = createUploadData(ge, sub.newChild(4));
        // Edits are applied before the download so that the generation comparison below can
        // account for this upload.
        SyncData edited = service.applyEdits(uploadData);
        FeatureServiceImporter.workedCheckCanceled(sub, 4);

        /* check if we got changes from the server */
        SyncData changed = service.synchronizeReplica(createDownloadSyncData(), SyncDirection.download);
        FeatureServiceImporter.workedCheckCanceled(sub, 4);

        /* update objectIDs and labels of added objects */
        updateLabelsAndObjectID(edited, sd.getObjectIdField());
        
        /* check if layer has changed attributes */
        Set<IAttributeObject> attrChanges = ge.getObjectsWithAttrChanges();
        if (attrChanges.size() > 0)
        {
            String msg;
            // Up to 29 objects are listed by name; from 30 on, only the number is shown.
            if (attrChanges.size() < MAX_WARNING_OBJECT_COUNT)
            {
                String oids = TextUtilities.toString("", ", ", "", attrChanges, 0, 0, attrChanges.size());
                msg = I18N.ATTRIBUTES_HAVE_BEEN_CHANGED_FOR_SHAPES.value(oids);
            } else {
                msg = I18N.ATTRIBUTES_HAVE_BEEN_CHANGED_FOR_size_SHAPES.value(attrChanges.size());
            }
            MessageDialog.openInformation(Display.getDefault().getActiveShell(), I18N.SYNCHRONIZATION.value(), msg);
        }
        /* copy the attribute values changed by the export into the model's attribute map */
        ge.getChangedAttributes().copyInto(ceLayer.getModel().getAttributeMap());
    	
        /* apply changes to sync states */
    	updateSyncStates(edited);

    	/* update the generation number, applying any server changes beyond our own upload first */
        long latestServerGen = changed.getLayerServerGens().get(sd.getFsLayerId());
        // The upload itself takes one generation. Example: with a local gen of 5, a server gen of
        // 6 means only our upload happened, while 7 or more means other changes arrived and must
        // be applied.
        if (latestServerGen > sd.getServerGen() + 1) {
            /* the server has generations besides the one assigned to our upload, so apply them now */
        	IConflictResolver resolver = new IConflictResolver() {
                @Override
                public boolean resolveConflicts(List<Change> conflicts) {
                    for(Change c : conflicts)
                        c.setOperation(Operation.KEEP);
                    return true;
                }};

            updateLayer(changed, resolver, sub.newChild(1));
        }
        sd.setServerGen(latestServerGen);
        FeatureServiceImporter.workedCheckCanceled(sub, 1);
    }
    

    /**
     * Update the state for each object from the server response.
     * Record objects that were rejected by the server and show a warning to the user about these.
     * @param importingData
     */
    private void updateSyncStates(SyncData importingData)
    {
        StringBuilder sb = new StringBuilder();
        int errorCount = 0;
    	Map<UUID, UpdateResult> results = importingData.getEdits().get(0).getMergedResults();
    	for(Iterator<Entry<UUID,SyncState>> it = ceLayer.getSyncData().getObjectsState().entrySet().iterator(); it.hasNext();) 
    	{
    		Entry<UUID, SyncState> myEntry = it.next();
    		UUID uuid = myEntry.getKey();
    		UpdateResult result = results.get(uuid);
    		// An object with no entry in the server results is treated as uploaded. ADDED and
    		// DIRTY become CLEAN, and DELETED entries are dropped from the state map.
    		if (result == null || result.success) {
        		switch(myEntry.getValue())
        		{
        		case ADDED:
        		case DIRTY:
        			myEntry.setValue(SyncState.CLEAN);
        			break;
        		case DELETED:
        			it.remove();
        			break;
    		    default:
    		        // nothing to do
        		}
    		}
    		else {
    			errorCount++;
    			// keep dirty.
    			if (errorCount < MAX_WARNING_OBJECT_COUNT) {
    				ICELayerObject obj = ceLayer.getModel().findObject(uuid);
    				if (sb.length() > 0)
    					sb.append(", ");
    				if (obj == null)
    					sb.append(uuid);
    				else
    					sb.append(obj.getLabel());
    				
    			}
    		}
    	}
    	
        if (errorCount > 0) {
        	String msg;
        	if (errorCount < MAX_WARNING_OBJECT_COUNT) {
        		msg = I18N.FAILED_TO_UPLOAD_CHANGES_FOR_SHAPES.value(sb.toString());
        	} else {
        		msg = I18N.FAILED_TO_UPLOAD_CHANGES_FOR_numFailed_SHAPES.value(errorCount);
        	}
            MessageDialog.openWarning(Display.getDefault().getActiveShell(), I18N.SYNCHRONIZATION_ERROR.value(), msg);

        }
    }
    
    /**
     * Updates shape names and objectIDs using data generated by the server.
     * @param importingData
     */
    private void updateLabelsAndObjectID(SyncData importingData, String fsObjectIdField)
    {
    	CEModel ceModel = ceLayer.getModel();
        for(UpdateResult addResult : importingData.getEdits().get(0).getAddResults())
        {
            if (addResult.success) {
	            ICELayerObject ceObj = ceModel.findObject(addResult.globalId);
	            if (ceObj instanceof AbstractDerivableSource) {
	                // Stores the server-assigned object ID as an attribute of the shape under the
	                // service's object-ID field name.
	                ceModel.getAttributeMap().putNoUpdate(ceObj, fsObjectIdField, addResult.objectId);
	                // Shapes still carrying the default label are renamed after their new object ID.
	                if (com.procedural.ceshape.I18N.SHAPE.value().equals(ceObj.getLabel())) {
	                    AbstractDerivableSource dso = (AbstractDerivableSource) ceObj;
	                    dso.setLabel(FSGeometryImporter.getShapeName(addResult.objectId));
	                }
	            }
            }
        }
    }

    /** 
     * Generates {@link SyncData} for uploading {@link FeatureService} layer edits corresponding to 
     * dirties states in the local ceLayer
     * @param ge
     * @return
     * @throws ProjectionException
     * @throws InterruptedException
     */
    private SyncData createUploadData(FSGeometryExporter ge, IProgressMonitor monitor) throws ProjectionException, InterruptedException
    {
    	CEModel model = ceLayer.getModel();
    	LayerSyncData sd = ceLayer.getSyncData();
    	int layerId = sd.getFsLayerId();
        SubMonitor sub = SubMonitor.convert(monitor, sd.getObjectsState().size());

    	LayerUpdate lu = new LayerUpdate(layerId);
    	for(Entry<UUID, SyncState> e : sd.getObjectsState().entrySet())
    	{
    		switch(e.getValue())
    		{
    		case ADDED:
    			exportGraphic(model, ge, e, lu.getAdds());
    			break;
    		case DIRTY:
    			exportGraphic(model, ge, e, lu.getUpdates());
    			break;
    		case DELETED:
    			// The delete is sent by the object's UUID as a string.
    			lu.getDeleteIds().add(e.getKey().toString());
    		default:
    		    break;
    		}
            FeatureServiceImporter.workedCheckCanceled(sub, 1);
    	}
    	// The upload data carries no replica id and a generation of 0, with this layer's edits as
    	// its only entry.
    	return new SyncData(null, Collections.singletonMap(layerId, 0L), Collections.singletonList(lu));
    }

    /**
     * Exports `data` and adds to `toList`.
     * @param model
     * @param ge
     * @param data
     * @param toList The List to add exported graphic to.
     * @throws ProjectionException
     */
    private void 
    exportGraphic(CEModel model, FSGeometryExporter ge, Entry<UUID, SyncState> data, List<Graphic> toList)
        throws ProjectionException
    {
        ICELayerObject obj = model.findObject(data.getKey());
        if (obj instanceof CESingleDerivableSource) {
            Graphic gr = ge.export((CESingleDerivableSource)obj);
            toList.add(gr);
        }
    }

    private CoordSys getFSCoordSys() throws ProjectionException
    {
        return CoordSysUtil.getCoordSys(service.getSpatialReference());
    }
    
    private SyncData createDownloadSyncData()
    {
        LayerSyncData sd = ceLayer.getSyncData();
        // Asks for changes since the stored generation of this single layer.
        return new SyncData(sd.getReplicaId(), Collections.singletonMap(sd.getFsLayerId(), sd.getServerGen()), null);
    }

}
