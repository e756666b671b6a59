package inferno.sim.steering;

import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.ExitGoal;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Plans the shortest path over the mesh to the nearest of a set of goals (no queue or time
 * terms).
 */
public class Shortest implements IPathPlanner {
	static final long serialVersionUID = 1L;

	private final List<PathGen.Goal> d_goals;

	public Shortest(PathGen.Goal... goals) {
		this(Arrays.asList(goals));
	}

	public Shortest(Collection<? extends PathGen.Goal> goals) {
		// A copy, so later changes to the caller's collection do not affect planning.
		d_goals = new ArrayList<>(goals);
	}

	/** The edges of the exit goal as path goals. */
	public static List<PathGen.EdgeGoal> getExitGoals(KB kb, ExitGoal g) {
		final List<PathGen.EdgeGoal> out = new ArrayList<>();
		for (WingedEdge we : g.getEdges(kb.getMesh())) {
			out.add(new PathGen.EdgeGoal(we));
		}
		return Collections.unmodifiableList(out);
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa) {
		return EdgeFilters.rejectAllClosedDoors();
	}

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue dq) {
		// the corridor is simply trimmed as the agent moves on
	}

	@Override
	public Path plan(KB kb, OccAgent oa, Path current) throws LostException {
		final TriPoint loc = oa.getLoc();
		// Checked first, since the search and corridor trimming both start from the agent's
		// triangle.
		if (loc.tri == null) throw new LostException("agent " + oa.getOcc().name + " is off the mesh");
		final PathGen.StepFilter filter = new PathGen.StepFilter(getTransientEdgeFilter(kb, oa), oa.getOcc().obeyOnewayDoors, true);
		final int gen = kb.getPathEstimates().getGeneration();
		PathGen.Corridor c = current == null ? null : PathGen.corridorOf(current);
		// The previous corridor is reused only if built for the current estimate generation and
		// its point goal has not moved out of it.
		if (c != null && (c.generation != gen || !goalStill(c))) c = null;
		// Trims the corridor to start at the agent's triangle; a null result falls through to a
		// full search.
		if (c != null) c = c.from(loc.tri, filter);
		if (c == null) c = PathGen.search(loc, d_goals, filter, null, oa.getRadius(), gen);
		if (c == null) throw new LostException("no path for agent " + oa.getOcc().name);
		// Funnelled with the same radius as the search, so the path keeps the clearance the
		// corridor allowed.
		return new Path(PathGen.funnel(loc.p, c, oa.getRadius()), Collections.emptyList(), c);
	}

	/** A moving point goal must still lie in the corridor's last triangle. */
	private static boolean goalStill(PathGen.Corridor c) {
		// Other goal kinds do not move, so they never invalidate the corridor.
		if (!(c.goal instanceof PathGen.PointGoal)) return true;
		final TriPoint p = PathGen.pointOf((PathGen.PointGoal) c.goal);
		// A goal with no point left also forces a new search.
		return p != null && p.tri == c.tris[c.tris.length - 1];
	}
}
