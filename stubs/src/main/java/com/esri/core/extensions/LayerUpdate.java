// Stand-in for the ArcGIS Runtime's LayerUpdate: a layer's adds, updates and deleted global ids, and the server's edit results.
package com.esri.core.extensions;

import com.esri.core.map.Graphic;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class LayerUpdate {
	public static class UpdateResult {
		public final boolean success;
		public final UUID globalId;
		public final long objectId;

		UpdateResult(JsonNode r) {
			success = r.path("success").asBoolean();
			globalId = r.hasNonNull("globalId") ? UUID.fromString(r.get("globalId").asText().replaceAll("[{}]", "")) : null;
			objectId = r.path("objectId").asLong();
		}
	}

	private final int layerId;
	private final List<Graphic> adds = new ArrayList<>(), updates = new ArrayList<>();
	private final List<String> deleteIds = new ArrayList<>();
	final List<UpdateResult> addResults = new ArrayList<>(), updateResults = new ArrayList<>(), deleteResults = new ArrayList<>();

	public LayerUpdate(int layerId) {
		this.layerId = layerId;
	}

	public int getLayerId() {
		return layerId;
	}

	public List<Graphic> getAdds() {
		return adds;
	}

	public List<Graphic> getUpdates() {
		return updates;
	}

	public List<String> getDeleteIds() {
		return deleteIds;
	}

	public List<UpdateResult> getAddResults() {
		return addResults;
	}

	public Map<UUID, UpdateResult> getMergedResults() {
		Map<UUID, UpdateResult> m = new HashMap<>();
		for (List<UpdateResult> l : List.of(addResults, updateResults, deleteResults))
			for (UpdateResult r : l)
				m.put(r.globalId, r);
		return m;
	}
}
