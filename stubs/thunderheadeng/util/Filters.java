// Stand-in for the outside library thunderheadeng.util: serializable predicates.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Predicate;

/** Serializable predicates; acceptAll() is a singleton that keeps its identity when deserialised. */
public final class Filters {
	private Filters() {
	}

	private interface SPred<T> extends Predicate<T>, Serializable {
	}

	private static final class AcceptAll implements SPred<Object> {
		private static final long serialVersionUID = 1L;
		static final AcceptAll INSTANCE = new AcceptAll();

		@Override
		public boolean test(Object o) {
			return true;
		}

		private Object readResolve() {
			return INSTANCE;
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> Predicate<T> acceptAll() {
		return (Predicate<T>) AcceptAll.INSTANCE;
	}

	public static <T> Predicate<T> rejectAll() {
		return (SPred<T>) o -> false;
	}

	/** False for the listed objects (by identity), true otherwise. */
	@SafeVarargs
	public static <T> Predicate<T> reject(T... objs) {
		final Object[] rej = objs.clone();
		return (SPred<T>) o -> {
			for (Object r : rej)
				if (r == o)
					return false;
			return true;
		};
	}

	/** True iff the collection contains the argument. */
	public static <T> Predicate<T> accept(Collection<? extends T> c) {
		return (SPred<T>) c::contains;
	}

	public static <T> Predicate<T> or(Predicate<? super T> a, Predicate<? super T> b) {
		return (SPred<T>) o -> a.test(o) || b.test(o);
	}

	/** Is p the acceptAll() instance? */
	public static boolean alwaysTrue(Predicate<?> p) {
		return p == AcceptAll.INSTANCE;
	}
}
