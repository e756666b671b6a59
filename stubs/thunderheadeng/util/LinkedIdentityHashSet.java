// Stand-in for the outside library thunderheadeng.util: an identity set that keeps insertion order.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/** Set using == instead of equals; iterates in insertion order. */
public class LinkedIdentityHashSet<E> extends AbstractSet<E> implements Set<E>, Serializable {
	private static final long serialVersionUID = 1L;

	private final IdentityHashMap<E, Boolean> d_map = new IdentityHashMap<>();
	private final List<E> d_order = new ArrayList<>();

	public LinkedIdentityHashSet() {
	}

	@Override
	public boolean add(E e) {
		if (d_map.put(e, Boolean.TRUE) != null)
			return false;
		d_order.add(e);
		return true;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		if (d_map.remove(o) == null)
			return false;
		for (int i = 0; i < d_order.size(); i++)
			if (d_order.get(i) == o) {
				d_order.remove(i);
				break;
			}
		return true;
	}

	@Override
	public void clear() {
		d_map.clear();
		d_order.clear();
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<E> it = d_order.iterator();
		return new Iterator<E>() {
			private E d_last;

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public E next() {
				return d_last = it.next();
			}

			@Override
			public void remove() {
				it.remove();
				d_map.remove(d_last);
			}
		};
	}

	@Override
	public int size() {
		return d_order.size();
	}
}
