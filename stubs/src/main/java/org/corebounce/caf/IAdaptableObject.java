// Stand-in for corebounce's IAdaptableObject: an object whose adaptable fields UI can be built for.
package org.corebounce.caf;

public interface IAdaptableObject {
	FieldInfo getFieldInfo(String topic);

	String getLabel();
}
