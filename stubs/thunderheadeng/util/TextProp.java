// Stand-in for the outside library thunderheadeng.util: a named setting with a typed default.
package thunderheadeng.util;

/** Setting key with a default value; the value type is taken from the default. */
public class TextProp<T> {
	public final String key;
	public final T defVal;

	public TextProp(String key, T defVal) {
		this.key = key;
		this.defVal = defVal;
	}

	/** Parses text to the default's type. */
	@SuppressWarnings("unchecked")
	T parse(String s) {
		s = s.trim();
		if (defVal instanceof Boolean)
			return (T) Boolean.valueOf(s);
		if (defVal instanceof Long)
			return (T) Long.valueOf(s);
		if (defVal instanceof Integer)
			return (T) Integer.valueOf(s);
		if (defVal instanceof Double)
			return (T) Double.valueOf(s);
		return (T) s;
	}

	@Override
	public String toString() {
		return key;
	}
}
