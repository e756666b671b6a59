// Stand-in for the outside library thunderheadeng.util: settings read from Java system properties.
package thunderheadeng.util;

/** Reads a TextProp from the system properties, falling back to its default. */
public final class SystemProps {
	private SystemProps() {
	}

	public static <T> T get(TextProp<T> prop) {
		String s = System.getProperty(prop.key);
		return s == null ? prop.defVal : prop.parse(s);
	}
}
