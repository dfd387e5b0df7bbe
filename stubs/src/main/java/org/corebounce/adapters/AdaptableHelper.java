// Stand-in for corebounce's AdaptableHelper: finds the @AdaptableField members of objects and makes their FieldInfos/adapters.
package org.corebounce.adapters;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.corebounce.caf.AbstractAdapter;
import org.corebounce.caf.AdaptableField;
import org.corebounce.caf.FieldInfo;
import org.corebounce.caf.Flags;
import org.corebounce.caf.IAdaptableObject;

public class AdaptableHelper {
	private final Map<String, FieldInfo> fields = new HashMap<>();
	private final Map<String, FieldInfo> ordered = new TreeMap<>();
	private final AbstractAdapter<String> labelAdapter;

	public AdaptableHelper(IAdaptableObject owner) {
		labelAdapter = new AbstractAdapter<String>(owner::getLabel, null) {
		};
		scan(owner, "");
	}

	/** Adds the fields of obj as "prefix.name". */
	public void add(Object obj, IAdaptableObject owner, String prefix) {
		scan(obj, prefix);
	}

	public FieldInfo getFieldInfo(String topic) {
		return fields.get(topic);
	}

	public FieldInfo[] getFieldInfos() {
		return ordered.values().toArray(new FieldInfo[0]);
	}

	public AbstractAdapter<String> getLabelAdapter() {
		return labelAdapter;
	}

	public void updateAll() {
		for (FieldInfo info : ordered.values())
			info.update();
	}

	private static class Def {
		String prefix = "";
		Flags flags = new Flags();
		Class<?> type;
		Supplier<Object> getter;
		Consumer<Object> setter;
	}

	private void scan(Object obj, String group) {
		Map<String, Def> defs = new LinkedHashMap<>();
		for (Field f : obj.getClass().getDeclaredFields()) {
			Def d = def(defs, f.getAnnotation(AdaptableField.class));
			if (d == null)
				continue;
			f.setAccessible(true);
			d.type = f.getType();
			d.getter = () -> call(() -> f.get(obj));
			d.setter = v -> call(() -> {
				f.set(obj, v);
				return null;
			});
		}
		for (Method m : obj.getClass().getDeclaredMethods()) {
			Def d = def(defs, m.getAnnotation(AdaptableField.class));
			if (d == null)
				continue;
			m.setAccessible(true);
			if (m.getParameterCount() == 0) {
				d.type = m.getReturnType();
				d.getter = () -> call(() -> m.invoke(obj));
			} else
				d.setter = v -> call(() -> m.invoke(obj, v));
		}
		defs.forEach((name, d) -> {
			String topic = group.isEmpty() ? name : group + '.' + name;
			AbstractAdapter<?> adapter = d.type == int.class || d.type == Integer.class ? new IntegerAdapter(d.getter, d.setter)
					: new AbstractAdapter<Object>(d.getter, d.setter) {
					};
			FieldInfo info = new FieldInfo(name, d.type, d.flags, adapter);
			fields.put(topic, info);
			ordered.put(group + d.prefix + '\0' + topic, info);
		});
	}

	private static Def def(Map<String, Def> defs, AdaptableField a) {
		if (a == null)
			return null;
		Def d = defs.computeIfAbsent(a.name(), n -> new Def());
		if (!a.prefix().isEmpty())
			d.prefix = a.prefix();
		for (Flags.Flag f : a.flags())
			d.flags.put(f, Boolean.TRUE);
		if (!Double.isNaN(a.min()))
			d.flags.put(Flags.Flag.FIXED_MINIMUM, a.min());
		if (!Double.isNaN(a.max()))
			d.flags.put(Flags.Flag.FIXED_MAXIMUM, a.max());
		return d;
	}

	private static Object call(Callable<Object> access) {
		try {
			return access.call();
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
