// Stand-in for corebounce's FieldInfo: name, type, flags and adapter of one adaptable field.
package org.corebounce.caf;

public class FieldInfo {
	private final String name;
	private final Class<?> type;
	private final Flags flags;
	private final AbstractAdapter<?> adapter;

	public FieldInfo(String name, Class<?> type, Flags flags, AbstractAdapter<?> adapter) {
		this.name = name;
		this.type = type;
		this.flags = flags;
		this.adapter = adapter;
	}

	public String getName() {
		return name;
	}

	public Class<?> getType() {
		return type;
	}

	public Flags getFlags() {
		return flags;
	}

	public Object get(Flags.Flag flag) {
		return flags.get(flag);
	}

	public AbstractAdapter<?> getAdapter() {
		return adapter;
	}

	public void update() {
		adapter.update();
	}
}
