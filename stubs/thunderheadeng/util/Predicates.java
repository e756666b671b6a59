// Stand-in for the outside library thunderheadeng.util: constant and combined predicates.
package thunderheadeng.util;

import java.util.function.Predicate;

/** Plain predicates. */
public final class Predicates {
	private Predicates() {
	}

	public static <T> Predicate<T> alwaysTrue() {
		return o -> true;
	}

	public static <T> Predicate<T> alwaysFalse() {
		return o -> false;
	}

	public static <T> Predicate<T> and(Predicate<? super T> a, Predicate<? super T> b) {
		return o -> a.test(o) && b.test(o);
	}
}
