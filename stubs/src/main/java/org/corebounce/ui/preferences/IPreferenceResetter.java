// Stand-in for corebounce's IPreferenceResetter: resets a plug-in's preferences (run by the host).
package org.corebounce.ui.preferences;

public interface IPreferenceResetter {
	void resetPreferences();
}
