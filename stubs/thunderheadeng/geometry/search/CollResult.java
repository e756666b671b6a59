// Stand-in for the outside library thunderheadeng.geometry.search: collects query hits in a list.
package thunderheadeng.geometry.search;

import java.util.List;
import java.util.function.Predicate;

/** Adds each marked object of the given class that passes the filter to a list. */
public class CollResult<T> implements IResult<T> {
	private final List<? super T> d_out;
	private final Class<T> d_cls;
	private final Predicate<? super T> d_filter;

	public CollResult(List<? super T> out, Class<T> cls, Predicate<? super T> filter) {
		d_out = out;
		d_cls = cls;
		d_filter = filter;
	}

	@Override
	public void mark(T obj, Containment c) {
		if (d_cls.isInstance(obj) && d_filter.test(obj))
			d_out.add(obj);
	}
}
