/*
 * Names message keys whose texts come from the properties bundle OSGI-INF/l10n/I18N in the default
 * locale. The bundle is loaded once, during enum initialization, and a load failure leaves it
 * null. value returns the bundle text. When the bundle is null or lacks the key, it returns
 * I18Ncaf.flagText of the constant's name instead. The varargs form formats the found text with
 * MessageFormat, filling placeholders such as {0} from params, but the fallback ignores params.
 */
package com.esri.agol.mapimport;

import java.net.URL;
import java.net.URLClassLoader;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.corebounce.caf.I18Ncaf;

/**
 * A convenience carrier for tokens and/or codes default texts/messages of all kinds
 */
public enum I18N {

	SYNCHRONIZE,
	CONFIRM_SYNCHRONIZATION,
	DON_T_SHOW_THIS_MESSAGE_AGAIN,
	SYNCHRONIZATION,
	SYNCHRONIZATION_FAILED,
	SYNCHRONIZATION_ABORTED_LOGIN,
	SYNCHRONIZATION_CONFLICT,
	SYNCHRONIZATION_ERROR,
	SYNC_NOT_ENABLED,
	SYNC_NOT_SUPPORTED,
	NO_LAYERS_WITH_GEOMETRY_TYPE_POLYGON_FOUND,
	SKIPPED_IMPORTING_LAYERS,
	KEEP_LOCAL_VERSION,
	KEEP_SERVER_VERSION,
	USE_THIS_DECISION_FOR_REMAINING_SIMILAR_CONFLICTS,
	SHAPE_HAS_BEEN_MODIFIED_ON_SERVER_AND_LOCALLY,
	SHAPE_HAS_BEEN_DELETED_ON_SERVER_BUT_IS_MODIFIED_LOCALLY,
	SHAPE_HAS_BEEN_MODIFIED_ON_SERVER_BUT_IS_DELETED_LOCALLY,
	SHAPE_HAS_BEEN_ADDED_ON_SERVER_BUT_IS_MODIFIED_LOCALLY,
	SHAPE_HAS_BEEN_ADDED_ON_SERVER_BUT_IS_DELETED_LOCALLY,
	ATTRIBUTES_HAVE_BEEN_CHANGED_FOR_SHAPES,
	ATTRIBUTES_HAVE_BEEN_CHANGED_FOR_size_SHAPES,
	FAILED_TO_UPLOAD_CHANGES_FOR_SHAPES,
	FAILED_TO_UPLOAD_CHANGES_FOR_numFailed_SHAPES;

	static ResourceBundle getBundle() {
		try {
			// own code source only: com.esri.agol.mapstreaming has a resource of the same name
			return ResourceBundle.getBundle("OSGI-INF/l10n/I18N", Locale.getDefault(), //$NON-NLS-1$
					new URLClassLoader(new URL[] { I18N.class.getProtectionDomain().getCodeSource().getLocation() }, null));
		}
		catch (Throwable r) {
			// The stack trace is printed and null is returned, which value treats like a missing
			// key.
			r.printStackTrace();
		}
		return null;
	}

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
		return MessageFormat.format(RESOURCE_BUNDLE.getString(toString()), params);
	}
}
