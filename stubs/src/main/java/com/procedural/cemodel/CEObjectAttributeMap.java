// Stand-in for CityEngine's CEObjectAttributeMap: per-object attribute values (Double, Boolean, String).
package com.procedural.cemodel;

import com.esri.prt.clients.ce.IAttributeObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.corebounce.adapters.ChangeCore.Change;

public class CEObjectAttributeMap {
	private final Map<IAttributeObject, Map<String, Object>> values = new HashMap<>();
	private final CEModel model;

	public CEObjectAttributeMap() {
		this(null);
	}

	CEObjectAttributeMap(CEModel model) {
		this.model = model;
	}

	/** The live attribute map of {@code obj} (name to value, in insertion order). */
	public Map<String, Object> get(IAttributeObject obj) {
		return values.computeIfAbsent(obj, o -> new LinkedHashMap<>());
	}

	public Object get(IAttributeObject obj, String name) {
		Map<String, Object> m = values.get(obj);
		return m == null ? null : m.get(name);
	}

	public void putNoUpdate(IAttributeObject obj, String name, double value) {
		get(obj).put(name, value);
	}

	public void putNoUpdate(IAttributeObject obj, String name, boolean value) {
		get(obj).put(name, value);
	}

	public void putNoUpdate(IAttributeObject obj, String name, String value) {
		get(obj).put(name, value);
	}

	/** Announces changed attributes of {@code obj} to the model's change listeners. */
	public void update(IAttributeObject obj) {
		if (model != null && obj instanceof ICELayerObject && ((ICELayerObject) obj).getLayer() != null)
			model.getChangeCore().changeOutsideCommit(Change.ATTRIBUTES_CHANGED, ((ICELayerObject) obj).getLayer(), obj);
	}

	public void copyInto(CEObjectAttributeMap target) {
		values.forEach((obj, m) -> target.get(obj).putAll(m));
	}
}
