// Stand-in for CityEngine's CEModelProvider: the current scene, its file and active-model listeners.
package com.procedural.cemodel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IResource;

public class CEModelProvider {
	private static final CEModelProvider DEFAULT = new CEModelProvider();
	private final List<ICEActiveCEModelChangeListener> listeners = new CopyOnWriteArrayList<>();
	private CEModel current;
	private IResource file;

	public static CEModelProvider getDefault() {
		return DEFAULT;
	}

	public CEModel getCurrentModel() {
		return current;
	}

	/** Host: makes {@code model}, stored in {@code file}, the active scene. */
	public void setCurrentModel(CEModel model, IResource file) {
		CEModel old = current;
		current = model;
		this.file = file;
		for (ICEActiveCEModelChangeListener l : listeners) l.activeModelChanged(old, model);
	}

	public IResource getFile(CEModel model) {
		return model == current ? file : null;
	}

	public void addActiveCEModelChangedListener(ICEActiveCEModelChangeListener l) {
		listeners.add(l);
	}

	public void removeActiveCEModelChangedListener(ICEActiveCEModelChangeListener l) {
		listeners.remove(l);
	}
}
