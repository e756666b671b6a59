package inferno.sim.path;

import java.io.Serializable;
import java.util.List;

/**
 * A planned path: its waypoints in order, of which the first few are the known (exactly planned)
 * part and the rest the estimated tail.
 */
public class Path implements Serializable {
	static final long serialVersionUID = 1L;

	private final IPathSeek[] d_pts;
	private final int d_numKnown;
	/** The triangle corridor of the known part, kept for re-use by the planner; may be null. */
	final PathGen.Corridor corridor;

	public Path(List<IPathSeek> known, List<IPathSeek> tail, PathGen.Corridor corridor) {
		// Known waypoints come first, then the tail; indices below d_numKnown are exactly planned.
		d_pts = new IPathSeek[known.size() + tail.size()];
		int i = 0;
		for (IPathSeek s : known) d_pts[i++] = s;
		for (IPathSeek s : tail) d_pts[i++] = s;
		d_numKnown = known.size();
		this.corridor = corridor;
	}

	/** The number of waypoints, with or without the estimated tail. */
	public int getNumPoints(boolean includeTail) {
		// With includeTail false, the count covers only the known part.
		return includeTail ? d_pts.length : d_numKnown;
	}

	public IPathSeek pointAt(int i) {
		return d_pts[i];
	}
}
