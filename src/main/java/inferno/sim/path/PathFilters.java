package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/**
 * Filters over {@link PathChange}s.
 */
public class PathFilters {
	private PathFilters() {}

	/** Accepts a path change if <code>p</code> accepts the edge it crosses. */
	public static Predicate<PathChange> filterEdges(Predicate<WingedEdge> p) {
		// The wrapper serializes only when p does too.
		return new EdgeTest(p);
	}

	private static class EdgeTest implements Predicate<PathChange>, Serializable {
		static final long serialVersionUID = 1L;
		private final Predicate<WingedEdge> d_p;

		EdgeTest(Predicate<WingedEdge> p) {
			d_p = p;
		}

		@Override
		public boolean test(PathChange pc) {
			// Only the crossed edge is tested; the triangles on either side are not.
			return d_p.test(pc.edge);
		}
	}
}
