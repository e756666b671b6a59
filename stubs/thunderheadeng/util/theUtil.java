// Stand-in for the outside library thunderheadeng.util: tolerance compares and small collection helpers.
package thunderheadeng.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

/** Static helpers: compares within a tolerance, hashing, interpolation and collection copies. */
public final class theUtil {
	private theUtil() {
	}

	/** |x| &lt;= eps */
	public static boolean eq0(double x, double eps) {
		return Math.abs(x) <= eps;
	}

	/** x &lt;= eps */
	public static boolean le0(double x, double eps) {
		return x <= eps;
	}

	/** x &lt; -eps: slightly negative values within eps do not count. */
	public static boolean lt0(double x, double eps) {
		return x < -eps;
	}

	/** x &gt;= -eps */
	public static boolean ge0(double x, double eps) {
		return x >= -eps;
	}

	/** x &gt; eps */
	public static boolean gt0(double x, double eps) {
		return x > eps;
	}

	public static boolean eq(double a, double b, double eps) {
		return eq0(a - b, eps);
	}

	public static boolean le(double a, double b, double eps) {
		return le0(a - b, eps);
	}

	public static boolean lt(double a, double b, double eps) {
		return lt0(a - b, eps);
	}

	public static boolean ge(double a, double b, double eps) {
		return ge0(a - b, eps);
	}

	public static boolean gt(double a, double b, double eps) {
		return gt0(a - b, eps);
	}

	/** 0 when a and b are within eps, otherwise -1 or +1. */
	public static int compare(double a, double b, double eps) {
		return eq(a, b, eps) ? 0 : (a < b ? -1 : 1);
	}

	public static int hashCode(double d) {
		return Double.hashCode(d);
	}

	/** a+(b-a)t */
	public static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/** Copies the collection into a new array of the given element type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] toArray(Collection<? extends T> c, Class<T> cls) {
		return c.toArray((T[]) Array.newInstance(cls, c.size()));
	}

	/** New list of the elements that pass, in order. */
	public static <T> Collection<T> filter(Collection<? extends T> c, Predicate<? super T> p) {
		List<T> out = new ArrayList<>();
		for (T t : c)
			if (p.test(t))
				out.add(t);
		return out;
	}

	/** New list of the mapped elements, in order. */
	public static <T, R> Collection<R> map(Collection<? extends T> c, Function<? super T, ? extends R> f) {
		List<R> out = new ArrayList<>(c.size());
		for (T t : c)
			out.add(f.apply(t));
		return out;
	}
}
