package com.esri.agol.mapimport;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class PreferenceInitializer extends AbstractPreferenceInitializer {
	
	// ID used to store the url of the OpenStreetMap data API this plugin is connecting to
	public static final String OSM_API_URL = "OSM_API_URL"; //$NON-NLS-1$

	@Override
	public void initializeDefaultPreferences() {
		// This only sets the default. A value the user has stored under OSM_API_URL takes
		// precedence and is read on each download.
		final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		// Default value is the public Overpass API interpreter
		store.setDefault(OSM_API_URL, "http://overpass-api.de/api/interpreter"); //$NON-NLS-1$
	}

}
