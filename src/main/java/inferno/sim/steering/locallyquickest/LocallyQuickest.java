package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.EdgeFilters;
import inferno.sim.path.Estimate;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.path.PathGen;
import inferno.sim.path.PointSeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

/**
 * Chooses the locally quickest way on: among the doors out of the agent's current node (and the
 * target itself if it lies in that node), the one with the least time to walk there, wait in its
 * queue and then follow the global estimate to the target. The choice is made again after each
 * door crossing and whenever the door queues may have changed, with a bias toward the current
 * choice; between choices the agent follows the exact path to the chosen door.
 */
public class LocallyQuickest implements IPathPlanner {
	static final long serialVersionUID = 1L;

	/** Time advantage (s) another target needs over the current one before the agent switches. */
	private static final double HYSTERESIS = 1.0;
	/** A moving target point that moved further than this (m) triggers a new choice. */
	private static final double MOVE_TOL = 0.25;

	private final LocalTimeEstimate d_lte;
	private final IGlobalTarget d_target;

	/**
	 * d_best, d_node, d_gen and d_nextEval record the last choice; plan reuses it only while they
	 * all still hold.
	 */
	private ILocalTarget d_best;
	/**
	 * Waypoints after the local target; empty until the first choice.
	 */
	private List<IPathSeek> d_tail = Collections.emptyList();
	private ANode d_node;
	private double d_nextEval;
	private int d_gen;
	/**
	 * Set by doorCrossed and cleared by each new choice.
	 */
	private boolean d_reeval;

	public LocallyQuickest(OccAgent agent, LocalTimeEstimate lte, IGlobalTarget target) {
		d_lte = lte;
		d_target = target;
	}

	/** The cost of one local target, computed from its exact local path. */
	public static class TargetCostComparer implements Serializable {
		static final long serialVersionUID = 1L;
		public final ILocalTarget target;
		/** Path length to the local target (m). */
		public final double localDist;
		/** The parts of the time to reach the local target (s). */
		public final double[] localTimeEst;
		/** Time from the local target to the global target (s). */
		public final double tailTime;

		TargetCostComparer(ILocalTarget target, double localDist, double[] localTimeEst, double tailTime) {
			this.target = target;
			this.localDist = localDist;
			this.localTimeEst = localTimeEst;
			this.tailTime = tailTime;
		}

		/** Total time, less the bias if this is the current choice <code>best</code>. */
		double cost(ILocalTarget best) {
			double t = tailTime;
			for (double d : localTimeEst) t += d;
			// Worked: door A at 20 s and current door B at 20.5 s. B counts as 19.5 s and is kept;
			// A has to be more than 1 s quicker to win.
			return target.equals(best) ? t - HYSTERESIS : t;
		}

		/** 1 if this costs more than <code>other</code>, -1 if less, else 0. */
		public int compareTo(KB kb, OccAgent agent, ILocalTarget best, TargetCostComparer other) {
			final double a = cost(best), b = other.cost(best);
			// Costs within 1e-9 s are equal, so a tie never displaces the candidate already held.
			return a > b + 1e-9 ? 1 : a < b - 1e-9 ? -1 : 0;
		}
	}

	/** What lies beyond a local target. */
	public static class TargetInfo implements Serializable {
		static final long serialVersionUID = 1L;
		/** The global target. */
		public final Object target;
		/** The estimated route from the local target to the global one. */
		public final Estimate.Tail tailInfo;

		TargetInfo(Object target, Estimate.Tail tailInfo) {
			this.target = target;
			this.tailInfo = tailInfo;
		}
	}

	/** The cheap first estimate of a local target. */
	public static class TargetEval implements Serializable {
		static final long serialVersionUID = 1L;
		/** Straight-line distance to the local target (m), a lower bound of the path length. */
		public final double pathLenEst;

		TargetEval(double pathLenEst) {
			this.pathLenEst = pathLenEst;
		}
	}

	/** The walking speed assumed for the agent (m/s). */
	static double getSpeed(OccAgent oa) {
		final double v = oa.getOcc().maxVel;
		// A zero or negative speed falls back to the nominal one, so time estimates never divide
		// by zero.
		return v > 0 ? v : Estimate.NOMINAL_SPEED;
	}

	@Override
	public Predicate<WingedEdge> getTransientEdgeFilter(KB kb, OccAgent oa) {
		return EdgeFilters.rejectAllClosedDoors();
	}

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue dq) {
		d_reeval = true;
	}

	@Override
	public Path plan(KB kb, OccAgent oa, Path current) throws LostException {
		final TriPoint loc = oa.getLoc();
		if (loc.tri == null) throw new LostException("agent " + oa.getOcc().name + " is off the mesh");
		final ANode node = loc.tri.node;
		// Inside the target the agent seeks its own location. The choice is dropped, so a new one
		// is made once it leaves.
		if (d_target.contains(node)) {
			d_best = null;
			return new Path(Collections.singletonList(new PointSeek(loc)), Collections.emptyList(), null);
		}
		final Predicate<inferno.sim.path.PathChange> filter = new PathGen.StepFilter(EdgeFilters.acceptAll(), oa.getOcc().obeyOnewayDoors, false);
		// A changed generation means the global estimates changed, so the choice is remade.
		final int gen = kb.getPathEstimates().getGeneration();
		PathGen.Corridor c = null;
		// The current corridor is reused only if there was no door crossing, the node and
		// estimates are the same, the queue update time has not come, a path exists and no target
		// point has moved.
		if (!d_reeval && d_best != null && node == d_node && kb.getCurrentSimTime() < d_nextEval && gen == d_gen
			&& current != null && !pointMoved(node)) {
			c = PathGen.corridorOf(current);
			// Trimmed to start at the agent's triangle; a null result falls through to a fresh
			// choice.
			if (c != null) c = c.from(loc.tri, filter);
		}
		if (c == null) c = choose(kb, oa, loc, filter, gen);
		// The exact path funnelled by the body radius to the local target, then the estimated
		// waypoints beyond it.
		return new Path(PathGen.funnel(loc.p, c, oa.getRadius()), d_tail, c);
	}

	private boolean pointMoved(ANode node) {
		if (!(d_best instanceof PointLocalTarget)) return false;
		final TriPoint p = d_target.getPointIn(node);
		// A target point no longer in this node counts as moved.
		return p == null || p.p.distance(((PointLocalTarget) d_best).pt.p) > MOVE_TOL;
	}

	/** A candidate local target. */
	private static class Cand {
		final ILocalTarget target;
		final List<PathGen.Goal> goals = new ArrayList<>();
		final Estimate.Tail tail;
		/**
		 * A lower bound of the total time: straight-line walking plus tail time, without queueing.
		 */
		double lb;
		TargetEval eval;

		Cand(ILocalTarget target, Estimate.Tail tail) {
			this.target = target;
			this.tail = tail;
		}
	}

	/** Evaluates the local targets, keeps the best and returns the corridor to it. */
	private PathGen.Corridor choose(KB kb, OccAgent oa, TriPoint loc, Predicate<inferno.sim.path.PathChange> filter, int gen) throws LostException {
		final ANode node = loc.tri.node;
		final Estimate est = kb.getPathEstimates();
		final Estimate.Table table = d_target.getTable(kb, oa.getOcc().canUseStairs);
		final double v = getSpeed(oa);

		// candidates: the doors out of this node, and the target point if it is here
		final Map<ILocalTarget, Cand> cands = new LinkedHashMap<>();
		final TriPoint here = d_target.getPointIn(node);
		if (here != null) {
			// A point candidate has an empty tail, so no time remains after it.
			final Cand cd = new Cand(new PointLocalTarget(here), new Estimate.Tail(0, 0, null, node, null));
			cd.goals.add(new PathGen.PointGoal(here));
			cd.eval = new TargetEval(loc.p.distance(here.p));
			cands.put(cd.target, cd);
		}
		for (Tri t : node.getMesh()) {
			for (int i = 0; i < 3; ++i) {
				final WingedEdge e = t.eu[i].wedge;
				// Boundary edges lead nowhere.
				if (e.isBoundary()) continue;
				// Indices past the end of the array pass null.
				final DoorLocalTarget lt = localTarget(node, t, e, t.t.length > i ? t.t[i] : null);
				if (lt == null) continue;
				// Several edges may reach the same door and node; they merge into one candidate,
				// with one goal per edge.
				Cand cd = cands.get(lt);
				if (cd == null) {
					final Estimate.Tail tail = table.get(lt.door, lt.into);
					// A door with no global estimate from here is no way on.
					if (tail == null) continue;
					cd = new Cand(lt, tail);
					// Starts at infinity so that the nearest edge below sets the estimate.
					cd.eval = new TargetEval(Double.POSITIVE_INFINITY);
					cands.put(lt, cd);
				}
				cd.goals.add(new PathGen.EdgeGoal(e));
				final double d = Util.distToSeg2d(loc.p, e.p1(), e.p2());
				// Keeps the nearest edge's distance, a lower bound of the path length.
				if (d < cd.eval.pathLenEst) cd.eval = new TargetEval(d);
			}
		}
		if (cands.isEmpty()) throw new LostException("no way on for agent " + oa.getOcc().name);

		final List<Cand> order = new ArrayList<>(cands.values());
		// Worked: 6 m at 1.2 m/s plus a 30 s tail gives a bound of 35 s.
		for (Cand cd : order) cd.lb = cd.eval.pathLenEst / v + cd.tail.time(v);
		// Cheapest bound first, so the exact searches can stop early.
		order.sort((a, b) -> Double.compare(a.lb, b.lb));

		final List<TargetCostComparer> tccs = new ArrayList<>();
		TargetCostComparer best = null;
		PathGen.Corridor bestC = null;
		for (Cand cd : order) {
			// Even the hysteresis bonus cannot bring this bound under the best cost, and every
			// later bound is larger, so the search stops.
			if (best != null && cd.lb - HYSTERESIS >= best.cost(d_best)) break;
			// The exact search stays within the triangles of the current node.
			final PathGen.Corridor c = PathGen.search(loc, cd.goals, filter, tri -> tri.node == node, oa.getRadius(), gen);
			if (c == null) continue;
			final double localDist = length(loc.p, PathGen.funnel(loc.p, c, oa.getRadius()));
			final TargetCostComparer tcc = new TargetCostComparer(cd.target, localDist,
				d_lte.estimate(kb, oa, cd.target, localDist), cd.tail.time(v));
			tccs.add(tcc);
			// On ties the earlier candidate, with the smaller bound, stays best.
			if (best == null || tcc.compareTo(kb, oa, d_best, best) < 0) {
				best = tcc;
				bestC = c;
			}
		}
		if (best == null) throw new LostException("no way on for agent " + oa.getOcc().name);

		d_best = best.target;
		d_tail = tailPoints(est, cands.get(d_best).tail);
		d_node = node;
		d_gen = gen;
		d_reeval = false;
		// The next forced choice, when the door queues may have changed.
		d_nextEval = kb.getCurrentSimTime() + kb.getParams().door_queue_update_interval;

		// Debug data goes out only for the selected agent when props exist; fresh maps and a list
		// copy are handed over.
		if (oa.isSelected() && !kb.getProps().isNull()) {
			final LinkedHashMap<ILocalTarget, TargetInfo> infos = new LinkedHashMap<>();
			final LinkedHashMap<ILocalTarget, TargetEval> evals = new LinkedHashMap<>();
			for (Cand cd : cands.values()) {
				infos.put(cd.target, new TargetInfo(d_target, cd.tail));
				evals.put(cd.target, cd.eval);
			}
			kb.getProps().setDbg(oa.getOcc(), "LOCQUICKEST_TARGETINFO", infos);
			kb.getProps().setDbg(oa.getOcc(), "LOCQUICKEST_TARGETCOSTS", new ArrayList<>(tccs));
			kb.getProps().setDbg(oa.getOcc(), "LOCQUICKEST_TARGETEVALS", evals);
			kb.getProps().setDbg(oa.getOcc(), "LOCQUICKEST_BEST", d_best);
		}
		return bestC;
	}

	/** The local target reached by crossing <code>e</code> out of <code>t</code> in <code>node</code>, or null. */
	private static DoorLocalTarget localTarget(ANode node, Tri t, WingedEdge e, Tri o) {
		// Inside a thick door node, every non-boundary edge into another node is a way out.
		if (node.isDoor()) {
			// inside a thick door: leave it into a neighbouring node
			if (o == null) return PathGen.doorOf(e) == node ? new DoorLocalTarget(node, null) : null;
			return o.node != node ? new DoorLocalTarget(node, o.node) : null;
		}
		final ANode d = PathGen.doorOf(t, e, o);
		// Not a door, or the door the agent is standing in.
		if (d == null || d == node) return null;
		// A far triangle in a node other than the door makes that node the destination.
		if (o != null && o.node != d) return new DoorLocalTarget(d, o.node);
		final DoorQueue dq = d.doorQueue;
		// Otherwise the destination is the queue's room on the far side from this node.
		return new DoorLocalTarget(d, dq.getR1() == node ? dq.getR2() : dq.getR1());
	}

	/** Waypoints along the estimated route after the local target. */
	private List<IPathSeek> tailPoints(Estimate est, Estimate.Tail tail) {
		final List<IPathSeek> out = new ArrayList<>();
		for (Estimate.Tail s = tail.next; s != null; s = s.next) {
			final Point3d p = est.getDoorPos(s.door);
			// Route entries without a known door position are skipped.
			if (p == null) continue;
			final List<WingedEdge> edges = s.door.getDoorEdges();
			if (!edges.isEmpty()) {
				final WingedEdge we = edges.get(0);
				final TriPoint tp = new TriPoint(we.t1, p);
				// An exit door at the end of the route becomes an exit seek.
				out.add(s.door.isExitDoor() && s.next == null ? new ExitSeek(we, tp) : new DoorSeek(we, tp));
			} else {
				// A door without edges is sought as a point, in its first triangle or none.
				out.add(new PointSeek(new TriPoint(s.door.getMesh().isEmpty() ? null : s.door.getMesh().get(0), p)));
			}
		}
		// For a point target the final point is appended only when the route passes further doors.
		if (d_target instanceof PointTarget && tail.next != null) {
			final TriPoint end = ((PointTarget) d_target).getPoint();
			if (end != null) out.add(new PointSeek(end));
		}
		return out;
	}

	/**
	 * Polyline length from the start through each seek point in turn.
	 */
	private static double length(Point3d from, List<IPathSeek> pts) {
		double d = 0;
		Point3d prev = from;
		for (IPathSeek s : pts) {
			d += prev.distance(s.getSeekPt().p);
			prev = s.getSeekPt().p;
		}
		return d;
	}
}
