// Stand-in for corebounce's Flags of adaptable fields: flag -> value (Boolean.TRUE, or a bound for FIXED_MINIMUM/MAXIMUM).
package org.corebounce.caf;

import java.util.EnumMap;

public class Flags extends EnumMap<Flags.Flag, Object> {
	private static final long serialVersionUID = 1L;

	public enum Flag {
		RECTANGLE, GUI_READONLY, FIXED_MINIMUM, FIXED_MAXIMUM, FS_DIRECTORY
	}

	public Flags() {
		super(Flag.class);
	}
}
