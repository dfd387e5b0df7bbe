// Stand-in for CityEngine's CELayer: a labelled layer of the scene with its objects and feature-service sync data.
package com.procedural.cemodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.corebounce.adapters.ChangeCore.Change;

public abstract class CELayer {
	private final List<ICELayerObject> objects = new ArrayList<>();
	private String label;
	private LayerSyncData syncData;
	CEModel model;

	protected CELayer(String label) {
		this.label = label;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public CEModel getModel() {
		return model;
	}

	public LayerSyncData getSyncData() {
		return syncData;
	}

	public void setSyncData(LayerSyncData syncData) {
		this.syncData = syncData;
	}

	public List<ICELayerObject> getObjects() {
		return objects;
	}

	/** Removes {@code deletes} and adds {@code adds} (either may be null); {@code notify} fires PRE_DELETE / ADDED. */
	public void modify(Collection<? extends ICELayerObject> adds, Collection<? extends ICELayerObject> deletes, boolean notify) {
		if (deletes != null && !deletes.isEmpty()) {
			fire(notify, Change.PRE_DELETE, deletes);
			for (ICELayerObject o : deletes) {
				objects.remove(o);
				((AbstractDerivableSource) o).layer = null;
			}
		}
		if (adds != null && !adds.isEmpty()) {
			for (ICELayerObject o : adds) {
				objects.add(o);
				((AbstractDerivableSource) o).layer = this;
			}
			fire(notify, Change.ADDED, adds);
		}
	}

	private void fire(boolean notify, Change change, Collection<? extends ICELayerObject> objs) {
		if (notify && model != null) model.getChangeCore().changeOutsideCommit(change, this, objs.toArray());
	}

	@Override
	public String toString() {
		return label;
	}
}
