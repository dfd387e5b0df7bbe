// Stand-in for CityEngine's scene model CEModel (the host is not rebuilt): layers, scene CS, origin, attributes, change events.
package com.procedural.cemodel;

import com.procedural.coords.CoordSys;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.corebounce.adapters.ChangeCore;
import org.corebounce.lib3d2.ui.tools.AbstractToolDispatcher;

public class CEModel {
	public static class UserDoesntWantACoordinateSystemException extends Exception {
		public UserDoesntWantACoordinateSystemException() {
			super("The scene has no coordinate system");
		}
	}

	/** The 3D viewport's UI; the stand-in host has no viewport. */
	public interface UI {
		AbstractToolDispatcher getToolDispatcher();
	}

	private final List<CELayer> layers = new ArrayList<>();
	private final ChangeCore<CEModel> changeCore = new ChangeCore<>(this);
	private final CEObjectAttributeMap attributeMap = new CEObjectAttributeMap(this);
	final double[] origin = new double[3];
	CoordSys sceneCS;
	boolean relocatable = true;

	public List<CELayer> getLayers() {
		return layers;
	}

	public void addLayer(CELayer layer) {
		layer.model = this;
		layers.add(layer);
	}

	public ICELayerObject findObject(UUID id) {
		for (CELayer l : layers)
			for (ICELayerObject o : l.getObjects())
				if (id.equals(o.getUUID())) return o;
		return null;
	}

	public CEObjectAttributeMap getAttributeMap() {
		return attributeMap;
	}

	public ChangeCore<CEModel> getChangeCore() {
		return changeCore;
	}

	/** World position (x, y, z) of render coordinate 0. */
	public double[] getOrigin() {
		return origin;
	}

	public boolean hasSceneCS() {
		return sceneCS != null;
	}

	public CoordSys getSceneCS() {
		return sceneCS;
	}

	/** The scene CS, else the proposal, which the user accepts in CityEngine's CS dialog and the scene takes. */
	public CoordSys getSceneCS(CoordSys proposal) throws UserDoesntWantACoordinateSystemException {
		if (sceneCS != null) return sceneCS;
		if (proposal == null) throw new UserDoesntWantACoordinateSystemException();
		return sceneCS = proposal;
	}

	public UI getUI() {
		return null;
	}

	public void preventRelocate() {
		relocatable = false;
	}

	public void allowRelocate(boolean allow) {
		relocatable = allow;
	}
}
