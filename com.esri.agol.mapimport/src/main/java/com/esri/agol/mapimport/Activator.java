/*
 * Keeps one plug-in instance with a preference store and dialog settings, neither of which is
 * loaded from a file here. getDefault works even if the framework never created the plug-in: it
 * runs the constructor, which records itself as the static instance.
 */
package com.esri.agol.mapimport;

import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;

public class Activator extends Plugin {
	private static Activator plugin;

	public Log log = Log.get(this);

	private final IPreferenceStore preferenceStore = new PreferenceStore();
	private final IDialogSettings dialogSettings = new DialogSettings("Workbench"); //$NON-NLS-1$

	public Activator() {
		plugin = this;
	}

	public static Activator getDefault() {
		if (plugin == null)
			new Activator();
		return plugin;
	}

	public IPreferenceStore getPreferenceStore() {
		return preferenceStore;
	}

	public IDialogSettings getDialogSettings() {
		return dialogSettings;
	}
}
