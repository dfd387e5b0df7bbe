// Stand-in for the ArcGIS Runtime's SyncData: a replica id, per-layer server generations and per-layer edits.
package com.esri.core.extensions;

import java.util.List;
import java.util.Map;

public class SyncData {
	private final String replicaId;
	private final Map<Integer, Long> layerServerGens;
	private final List<LayerUpdate> edits;

	public SyncData(String replicaId, Map<Integer, Long> layerServerGens, List<LayerUpdate> edits) {
		this.replicaId = replicaId;
		this.layerServerGens = layerServerGens;
		this.edits = edits;
	}

	public String getReplicaId() {
		return replicaId;
	}

	public Map<Integer, Long> getLayerServerGens() {
		return layerServerGens;
	}

	public List<LayerUpdate> getEdits() {
		return edits;
	}
}
