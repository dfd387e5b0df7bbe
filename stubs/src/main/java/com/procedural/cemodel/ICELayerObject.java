// Stand-in for CityEngine's ICELayerObject: an object (shape) of a layer with label and UUID.
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.UUID;

public interface ICELayerObject extends IAttributeObject {
	CELayer getLayer();

	String getLabel();

	UUID getUUID();
}
