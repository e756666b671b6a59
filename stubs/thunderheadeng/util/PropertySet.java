// Stand-in for the outside library thunderheadeng.util: map-backed typed property set.
package thunderheadeng.util;

import java.util.HashMap;
import java.util.Map;

/** Map-backed IPropertySet. */
public class PropertySet implements IPropertySet {
	private final Map<Prop<?>, Object> d_values = new HashMap<>();

	public PropertySet() {
	}

	@Override
	public <T> void set(Prop<T> prop, T value) {
		d_values.put(prop, value);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Prop<T> prop) {
		return d_values.containsKey(prop) ? (T) d_values.get(prop) : prop.defVal;
	}
}
