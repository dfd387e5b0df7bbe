// Stand-in for corebounce's I18Ncaf: marks an untranslated key.
package org.corebounce.caf;

public class I18Ncaf {
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
