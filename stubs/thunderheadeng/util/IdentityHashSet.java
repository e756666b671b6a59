// Stand-in for the outside library thunderheadeng.util: a set compared by identity.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

/** Set using == instead of equals. */
public class IdentityHashSet<E> extends AbstractSet<E> implements Set<E>, Serializable {
	private static final long serialVersionUID = 1L;

	private final IdentityHashMap<E, Boolean> d_map = new IdentityHashMap<>();

	public IdentityHashSet() {
	}

	@Override
	public boolean add(E e) {
		return d_map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean contains(Object o) {
		return d_map.containsKey(o);
	}

	@Override
	public boolean remove(Object o) {
		return d_map.remove(o) != null;
	}

	@Override
	public void clear() {
		d_map.clear();
	}

	@Override
	public Iterator<E> iterator() {
		return d_map.keySet().iterator();
	}

	@Override
	public int size() {
		return d_map.size();
	}
}
