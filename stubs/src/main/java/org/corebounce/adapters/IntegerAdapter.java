// Stand-in for corebounce's IntegerAdapter: adapter of an int field.
package org.corebounce.adapters;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class IntegerAdapter extends NumberAdapter<Integer> {
	public IntegerAdapter(Supplier<Object> getter, Consumer<Object> setter) {
		super(getter, setter);
	}

	@Override
	protected Integer valueOf(double value) {
		return (int) Math.round(value);
	}
}
