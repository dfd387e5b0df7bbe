// Stand-in for CityEngine's LayerSyncData: a layer's link to a feature service layer replica and per-shape sync states.
package com.procedural.cemodel;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LayerSyncData {
	public enum SyncState {
		NULL, CLEAN, ADDED, DIRTY, DELETED
	}

	public enum FieldType {
		SmallInteger, Integer, Single, Double, String, Date, OID, Geometry, Blob, Raster, GUID, GlobalID, XML;

		/** "esriFieldTypeDate" to Date etc. */
		public static FieldType fromEsriType(java.lang.String esriType) {
			return valueOf(esriType.substring("esriFieldType".length()));
		}
	}

	public static class FSField {
		private final String name;
		private final FieldType type;
		private final boolean editable, nullable;
		private final int length;
		private boolean synced;

		public FSField(String name, String alias, FieldType type, boolean editable, boolean nullable, int length) {
			this.name = name;
			this.type = type;
			this.editable = editable;
			this.nullable = nullable;
			this.length = length;
		}

		public String getName() {
			return name;
		}

		public FieldType getType() {
			return type;
		}

		public boolean isEditable() {
			return editable;
		}

		public boolean isNullable() {
			return nullable;
		}

		public int getLength() {
			return length;
		}

		public boolean isSynced() {
			return synced;
		}

		public void setSynced(boolean synced) {
			this.synced = synced;
		}
	}

	private final String portalUrl, featureServiceUrl, itemId;
	private final int fsLayerId;
	private final Map<UUID, SyncState> objectsState = new LinkedHashMap<>();
	private String portalUsername, replicaId, globalIdField, objectIdField;
	private long serverGen;
	private boolean hasZ;
	private List<FSField> fields;

	public LayerSyncData(String portalUrl, String portalUsername, String featureServiceUrl, String replicaId, int fsLayerId,
			long serverGen, String itemId) {
		this.portalUrl = portalUrl;
		this.portalUsername = portalUsername;
		this.featureServiceUrl = featureServiceUrl;
		this.replicaId = replicaId;
		this.fsLayerId = fsLayerId;
		this.serverGen = serverGen;
		this.itemId = itemId;
	}

	public String getPortalUrl() {
		return portalUrl;
	}

	public String getItemId() {
		return itemId;
	}

	public String getPortalUsername() {
		return portalUsername;
	}

	public void setPortalUsername(String portalUsername) {
		this.portalUsername = portalUsername;
	}

	public String getFeatureServiceUrl() {
		return featureServiceUrl;
	}

	public String getReplicaId() {
		return replicaId;
	}

	public void setReplicaId(String replicaId) {
		this.replicaId = replicaId;
	}

	public int getFsLayerId() {
		return fsLayerId;
	}

	public long getServerGen() {
		return serverGen;
	}

	public void setServerGen(long serverGen) {
		this.serverGen = serverGen;
	}

	public List<FSField> getFields() {
		return fields;
	}

	public void setFields(List<FSField> fields) {
		this.fields = fields;
	}

	public boolean isHasZ() {
		return hasZ;
	}

	public void setHasZ(boolean hasZ) {
		this.hasZ = hasZ;
	}

	public String getGlobalIdField() {
		return globalIdField;
	}

	public void setGlobalIdField(String globalIdField) {
		this.globalIdField = globalIdField;
	}

	public String getObjectIdField() {
		return objectIdField;
	}

	public void setObjectIdField(String objectIdField) {
		this.objectIdField = objectIdField;
	}

	public void setTypeIdField(String typeIdField) {
	}

	public void setDisplayField(String displayField) {
	}

	/** Tracked shapes (deleted ones included) by UUID; NULL states are not stored. */
	public Map<UUID, SyncState> getObjectsState() {
		return objectsState;
	}

	public SyncState getObjectState(UUID id) {
		return objectsState.getOrDefault(id, SyncState.NULL);
	}

	public SyncState getObjectState(ICELayerObject obj) {
		return getObjectState(obj.getUUID());
	}

	public void setObjectState(UUID id, SyncState state) {
		if (state == SyncState.NULL) objectsState.remove(id);
		else objectsState.put(id, state);
	}

	public void setObjectState(ICELayerObject obj, SyncState state) {
		setObjectState(obj.getUUID(), state);
	}
}
