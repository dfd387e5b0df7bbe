// Stand-in for CityEngine's listener on the active scene.
package com.procedural.cemodel;

public interface ICEActiveCEModelChangeListener {
	void activeModelChanged(CEModel oldModel, CEModel newModel);
}
