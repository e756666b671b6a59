// Stand-in for the outside library thunderheadeng.util: a serializable value pair.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Objects;

/** Two values; equality compares both by value (nulls allowed). */
public class Pair<A, B> implements Serializable {
	private static final long serialVersionUID = 1L;

	public final A v1;
	public final B v2;

	public Pair(A v1, B v2) {
		this.v1 = v1;
		this.v2 = v2;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Pair))
			return false;
		Pair<?, ?> p = (Pair<?, ?>) o;
		return Objects.equals(v1, p.v1) && Objects.equals(v2, p.v2);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(v1) * 31 + Objects.hashCode(v2);
	}

	@Override
	public String toString() {
		return "(" + v1 + ", " + v2 + ")";
	}
}
