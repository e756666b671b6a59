// Stand-in for the outside library thunderheadeng.util: a predicate on runtime class.
package thunderheadeng.util;

import java.util.function.Predicate;

/** Accepts objects that are instances of any of the given classes. */
public class TypeFilter<T> implements Predicate<T> {
	private final Class<?>[] d_classes;

	public TypeFilter(Class<?>[] classes) {
		d_classes = classes.clone();
	}

	@Override
	public boolean test(T o) {
		for (Class<?> c : d_classes)
			if (c.isInstance(o))
				return true;
		return false;
	}
}
