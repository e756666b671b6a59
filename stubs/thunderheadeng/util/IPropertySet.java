// Stand-in for the outside library thunderheadeng.util: a typed property map.
package thunderheadeng.util;

/** Typed property map; get returns the key's default when unset. */
public interface IPropertySet {
	/** Typed key with a default value. */
	public static class Prop<T> {
		public final String key;
		public final T defVal;

		public Prop(String key, T defVal) {
			this.key = key;
			this.defVal = defVal;
		}

		@Override
		public String toString() {
			return key;
		}
	}

	<T> void set(Prop<T> prop, T value);

	<T> T get(Prop<T> prop);
}
