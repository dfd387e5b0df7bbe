/*
 * Enum of message keys whose text is looked up in a bundle under OSGI-INF/l10n for the default
 * locale. A missing bundle or key falls back to I18Ncaf.flagText of the key name.
 */
package com.esri.agol.mapstreaming;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

/**
 * A convenience carrier for tokens and/or codes default texts/messages of all kinds
 */
public enum I18N {
	
    STREAMING_TERRAIN_TEXTURES,
    DOWNLOADING_AT__RESOLUTION,
    _NONE_,
    NOT_ALL_MAP_PARTS_WERE_DOWNLOADED;
	
	static ResourceBundle getBundle() {
		try {
			// The custom Control puts the prefix OSGI-INF/l10n/ in front of the standard
			// locale-specific name, for example I18N_de.
			return ResourceBundle.getBundle("I18N", Locale.getDefault(), new ResourceBundle.Control() {
				@Override
				public String toBundleName(String baseName, Locale locale) {
					String bundleName = super.toBundleName(baseName, locale);
					return "OSGI-INF/l10n/"+bundleName;
				}
			});
		}
		catch (Throwable r) {
			r.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Loaded once when the enum class initializes; null if loading threw.
	 */
	private final static ResourceBundle RESOURCE_BUNDLE = getBundle();
	
	public String value() {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		return RESOURCE_BUNDLE.getString(toString());
	}
	
	public String value(Object... params) {
		if (RESOURCE_BUNDLE == null || !RESOURCE_BUNDLE.containsKey(toString())) {
			return I18Ncaf.flagText(toString());
		}
		// The parameters fill MessageFormat placeholders such as {0}.
		return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), params);
	}
}
