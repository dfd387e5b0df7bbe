/*
 * Reconciles edits pulled from a feature service with the objects of a local layer. addChanges
 * turns each server add, update and delete into a Change, keyed by global ID and paired with the
 * local object and its sync state, and findOperation picks KEEP, ADD, UPDATE or DELETE from the
 * two states. Changes for which no operation is found are listed in conflicts as well as in
 * changes. applyChanges then edits updated objects in place, sends all adds and deletes through
 * one layer.modify call, and afterwards sets the sync states. Server attribute lists are indexed
 * in the same order as the importer's fields.
 */
package com.esri.agol.featureservice;

import com.esri.core.extensions.LayerUpdate;
import com.esri.core.map.Graphic;
import com.procedural.cemodel.CEGeometry;
import com.procedural.cemodel.CELayer;
import com.procedural.cemodel.CEObjectAttributeMap;
import com.procedural.cemodel.ICELayerObject;
import com.procedural.cemodel.LayerSyncData;
import com.procedural.cga.CESingleDerivableSource;
import com.procedural.coords.ProjectionException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.corebounce.lib3d2.buffers.C3DGeometryData;

public class ChangeSet {

    /**
     * KEEP has no case in applyChanges, so a KEEP change leaves the local object as it is.
     */
    public enum Operation {
        KEEP, ADD, UPDATE, DELETE
    }

    /**
     * Inner class, so each Change reads the layer and importer of the ChangeSet that built it.
     */
    public class Change {

        private final UUID globalId;
        private final ICELayerObject localObject;
        private final LayerSyncData.SyncState localState;
        /**
         * Both server values are null for server deletions, because addChange receives null for
         * them.
         */
        private final C3DGeometryData<CEGeometry.Material> serverGeometry;
        private final List<Object> serverAttributes;
        private final LayerSyncData.SyncState serverState;

        /**
         * Stays null until findOperation or setOperation assigns it; applyChanges switches on it,
         * so every change needs an operation before that call.
         */
        private Operation operation;

        public Change(UUID globalId, ICELayerObject localObject, LayerSyncData.SyncState localState,
                      C3DGeometryData<CEGeometry.Material> serverGeometry, List<Object> serverAttributes,
                      LayerSyncData.SyncState serverState) {

            this.globalId = globalId;
            this.localObject = localObject;
            this.localState = localState;
            this.serverGeometry = serverGeometry;
            this.serverAttributes = serverAttributes;
            this.serverState = serverState;
        }

        /**
         * Exact deep comparison of vertex attributes, indices and faces, with no tolerance. A
         * local object that is not a CEGeometry, including null, always counts as changed.
         */
        public boolean isGeometryChanged() {
            if (localObject instanceof CEGeometry) {
                CEGeometry cgeom = (CEGeometry) localObject;
                //TODO tolerances? reject tessellation differences? topology remains the same (refinement)...
                return !Arrays.deepEquals(cgeom.getVertexAttr(), serverGeometry.getVertexAttr()) ||
                        !Arrays.deepEquals(cgeom.getIndices(), serverGeometry.getIndices()) ||
                        !Arrays.deepEquals(cgeom.getFaces(), serverGeometry.getFaces());
            } else
                return true;
        }

        /**
         * Compares local and server values field by field, using the field index to find the
         * server value. For example, a server Integer 5 becomes 5.0 and equals the locally stored
         * Double 5.0, so the field is not reported.
         */
        public List<LayerSyncData.FSField> getChangedAttributes() {
            CEObjectAttributeMap am = layer.getModel().getAttributeMap();
            List<LayerSyncData.FSField> fields = importer.getFields();
            List<LayerSyncData.FSField> changedFields = new ArrayList<LayerSyncData.FSField>(fields.size());
            for (int i = 0; i < fields.size(); ++i) {
                if (fields.get(i).getType() == LayerSyncData.FieldType.OID)
                    continue; //skip object id field
                Object oldVal = am.get(localObject, fields.get(i).getName()); //TODO array-valued properties
                Object newVal = serverAttributes.get(i);
                if (newVal instanceof Number) //stored as double by updateAttributes
                    newVal = ((Number) newVal).doubleValue();
                if (!Objects.equals(oldVal, newVal))
                    changedFields.add(fields.get(i));
            }

            return changedFields;
        }

        public void setOperation(Operation operation) {
            this.operation = operation;
        }

        public LayerSyncData.SyncState getLocalState() {

            return localState;
        }

        public LayerSyncData.SyncState getServerState() {
            return serverState;
        }

        public ICELayerObject getLocalObject() {
            return localObject;
        }

        /**
         * Prefers the local label, then a name built from the server's object ID value, and falls
         * back to the global ID when the object ID field is not among the importer's fields.
         */
        public String getShapeName() {
            if (localObject != null)
                return localObject.getLabel();
            int idx = getFieldIndex(importer.getLayerData().getObjectIdField());
            if (idx >= 0) {
                Object oid = serverAttributes.get(idx);
                return FSGeometryImporter.getShapeName(oid);
            } else
                return globalId.toString();
        }

        /**
         * Returns false and leaves operation null for any state pair not handled below, for
         * example server DELETED while local DIRTY. Such changes end up in conflicts.
         */
        boolean findOperation() {

            switch (serverState) {
                case ADDED:
                    // The object is new on the server: create it when nothing is tracked locally,
                    // or overwrite it when the local copy is unchanged.
                    if (localState == LayerSyncData.SyncState.NULL)
                        this.operation = Operation.ADD;
                    else if (localState == LayerSyncData.SyncState.CLEAN)
                        this.operation = Operation.UPDATE;
                    break;
                case DIRTY:
                    if (localState == LayerSyncData.SyncState.CLEAN)
                        this.operation = Operation.UPDATE;
                    else if (localState == LayerSyncData.SyncState.NULL)
                        this.operation = Operation.ADD; //should not happen
                    else if (localState != LayerSyncData.SyncState.DELETED) { //not DELETED or NULL, CLEAN or DIRTY
                        // Both sides edited the object. It is kept only when attributes and
                        // geometry already match; otherwise operation stays null and the change
                        // becomes a conflict.
                        int changed = getChangedAttributes().size();
                        if ((changed == 0) && !isGeometryChanged())
                            this.operation = Operation.KEEP; //is identical and KEEP
                    }
                    break;
                case DELETED:
                    // A local DIRTY object is not deleted, so that local edits are not silently
                    // lost.
                    if ((localState == LayerSyncData.SyncState.CLEAN) ||
                            (localState == LayerSyncData.SyncState.DELETED) ||
                            (localState == LayerSyncData.SyncState.NULL)) //local removed it at some earlier point
                        this.operation = Operation.DELETE;

                    break;
            }
            return (operation != null);
        }
    }


    private CELayer layer;
    private FSGeometryImporter importer;

    /**
     * changes holds every change in arrival order; conflicts is a subset of the same Change
     * objects.
     */
    private List<Change> changes = new ArrayList<Change>();
    private List<Change> conflicts = new ArrayList<Change>();

    public ChangeSet(CELayer layer, FSGeometryImporter importer) {
        this.layer = layer;
        this.importer = importer;
    }

    public List<Change> getConflicts() {
        return conflicts;
    }

    /**
     * Server adds are tagged ADDED, updates DIRTY, and deletions DELETED; deletions carry only an
     * ID, with no geometry or attributes.
     */
    public void addChanges(LayerUpdate update) throws ProjectionException {
        addChanges(update.getAdds(), LayerSyncData.SyncState.ADDED);
        addChanges(update.getUpdates(), LayerSyncData.SyncState.DIRTY);
        for (String deleted : update.getDeleteIds()) {
            addChange(deleted, null, null, LayerSyncData.SyncState.DELETED);
        }
    }

    /**
     * Graphics for which the importer returns no geometry are skipped, so they produce neither a
     * change nor a conflict.
     */
    private void addChanges(List<Graphic> graphics, LayerSyncData.SyncState state) throws ProjectionException {
        String globalIdField = importer.getLayerData().getGlobalIdField();
        for (Graphic g : graphics) {
            // The global ID is read from the layer's configured global-ID field and must be a
            // String in UUID form.
            String id = (String) g.getAttributeValue(globalIdField);
            C3DGeometryData<CEGeometry.Material> geom = importer.importGeometry(g);
            if (geom != null) {
                List<Object> attrs = importer.getAttributes(g);
                addChange(id, geom, attrs, state);
            }
        }
    }

    private void addChange(String guid, C3DGeometryData<CEGeometry.Material> geom, List<Object> attrs, LayerSyncData.SyncState state) {
        // A malformed ID string makes UUID.fromString throw IllegalArgumentException, which stops
        // the rest of the update.
        UUID id = UUID.fromString(guid);
        ICELayerObject localObject = layer.getModel().findObject(id);
        LayerSyncData.SyncState localState = layer.getSyncData().getObjectState(id);

        Change change = new Change(id, localObject, localState, geom, attrs, state);
        if (!change.findOperation())
            conflicts.add(change);
        changes.add(change);
    }

    /**
     * Only ADD, UPDATE and DELETE do work here. Sync states for in-place updates are set straight
     * away, while those for adds and deletes are set only after the bulk modify.
     */
    public void applyChanges() {

        List<CESingleDerivableSource> adds = new ArrayList<CESingleDerivableSource>();
        List<ICELayerObject> deletes = new ArrayList<ICELayerObject>();

        for (Change change : changes) {
            switch (change.operation) {
                case ADD:
                    // The new source reuses the server's global ID, so later updates and deletes
                    // from the server find it again.
                    CESingleDerivableSource source = new CESingleDerivableSource(layer.getModel(), change.getShapeName(),
                            change.serverGeometry, change.globalId);
                    updateAttributes(source, change);
                    adds.add(source);
                    break;
                case UPDATE:
                    // UPDATE requires a CEGeometry local object. The server geometry replaces the
                    // local geometry, but the object keeps its existing materials.
                    CEGeometry object = (CEGeometry) change.localObject;
                    object.set(change.serverGeometry, object.getMaterials());
                    updateAttributes(object, change);
                    setState(change, LayerSyncData.SyncState.CLEAN);
                    break;
                case DELETE:
                    // When the object is already gone locally, only its tracked state is cleared
                    // to NULL.
                    if (change.localObject != null) //could have been removed locally - should not happen
                        deletes.add(change.localObject);
                    else
                        setState(change, LayerSyncData.SyncState.NULL);
                    break;
            }
        }

        //apply adds and deletes in one bulk operation
        this.layer.modify(adds, deletes, true);

        //added objects are in sync with the server, deleted ones are no longer tracked
        setState(adds, LayerSyncData.SyncState.CLEAN);
        // Deleted objects drop out of tracking by getting the NULL state.
        setState(deletes, LayerSyncData.SyncState.NULL);
    }

    /**
     * Writes each synced field's server value: Booleans as booleans, Numbers as doubles, and
     * anything else cast to String. Values are staged with putNoUpdate and committed by one
     * update(obj) at the end.
     */
    private void updateAttributes(ICELayerObject obj, Change change) {
        CEObjectAttributeMap attributeMap = layer.getModel().getAttributeMap();
        List<LayerSyncData.FSField> fields = importer.getFields();
        for (int i = 0; i < fields.size(); ++i) { //server attributes are ordered like the fields
            LayerSyncData.FSField field = fields.get(i);
            if (!field.isSynced()) //SKIP UPDATES FOR !field.isSynced() //TODO array-valued properties
                continue;
            String fieldName = field.getName();
            Object val = change.serverAttributes.get(i);
            if (val instanceof Boolean)
                attributeMap.putNoUpdate(obj, fieldName, ((Boolean) val).booleanValue());
            else if (val instanceof Number)
                attributeMap.putNoUpdate(obj, fieldName, ((Number) val).doubleValue());
            else
                attributeMap.putNoUpdate(obj, fieldName, (String) val);
        }
        attributeMap.update(obj);
    }

    private void setState(Change change, LayerSyncData.SyncState state) {
        layer.getSyncData().setObjectState(change.globalId, state);
    }

    /**
     * Uses each object's own UUID rather than a Change, for objects gathered during applyChanges.
     */
    private void setState(List<? extends ICELayerObject> changes, LayerSyncData.SyncState state) {
        for (ICELayerObject change : changes) {
            layer.getSyncData().setObjectState(change.getUUID(), state);
        }
    }

    /**
     * Linear search over the importer's fields by exact name; returns -1 when no field matches.
     */
    private int getFieldIndex(String field) {
        List<LayerSyncData.FSField> fields = importer.getFields();
        for (int i = 0; i < fields.size(); ++i)
            if (fields.get(i).getName().equals(field))
                return i;
        return -1;
    }
}
