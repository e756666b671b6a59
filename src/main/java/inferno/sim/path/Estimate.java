package inferno.sim.path;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.ElevatorLevel;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.sim.DoorQueue;
import inferno.sim.KB;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Point3d;

import thunderheadeng.util.Pair;

/**
 * Global route estimates over the door graph, one per KB. For a global target (exit doors,
 * rooms or a point) a Dijkstra search backwards from the target gives, for each state "just
 * crossed door D into room N", the remaining distance and door waiting time along the quickest
 * door sequence. Distances between the doors of a room are measured over the room's mesh; waiting
 * at a door is its queue size over its flow rate (from the last {@link #updateDoorQueues()}), plus
 * the time until a closed door opens. A lift car is left through its discharge door after boarding
 * at any other level door of the lift and riding to the discharge level.
 * <p>
 * Tables are computed on demand and kept; a daemon worker recomputes them in the background after
 * the queue sizes change, and is held idle between {@link #pauseWorkers()} and
 * {@link #resumeWorkers()} so that readers see stable tables.
 */
public class Estimate implements Serializable {
	static final long serialVersionUID = 1L;

	/** Walking speed (m/s) used to weigh distance against waiting when ranking routes. */
	public static final double NOMINAL_SPEED = 1.19;
	/** Lowest flow rate (persons/s) assumed when turning a queue size into a waiting time. */
	private static final double MIN_FLOW = 0.05;

	private final KB d_kb;

	// all derived state is transient and rebuilt on demand (also after a snapshot restore)
	private transient volatile Graph d_graph;
	private transient volatile Map<ANode, double[]> d_waits;
	private transient volatile int d_generation;
	private transient volatile int d_queueVersion;
	private transient Map<Object, Table> d_tables;
	private transient Control d_ctl;

	public Estimate(KB kb) {
		d_kb = kb;
	}

	// ------------------------------------------------------------------------------------------
	// Engine interface

	/** Builds the door graph and starts the background worker. */
	public void init() {
		graph();
		control();
	}

	/** The mesh or doors changed: all estimates must be recomputed. */
	public void resetDoors() {
		// Dropping the graph makes the next graph() call rebuild it from the current mesh.
		d_graph = null;
		// A new generation makes every cached table outdated; table() then recomputes it
		// synchronously rather than returning it.
		d_generation++;
	}

	/** Takes a snapshot of the door queues; tables are then recomputed in the background. */
	public void updateDoorQueues() {
		// Keyed by door identity; index 0 holds the POSITIVE-direction wait and index 1 the
		// NEGATIVE one, as wait() reads them.
		final Map<ANode, double[]> w = new IdentityHashMap<>();
		for (ANode door : d_kb.getDoorNodes()) {
			final DoorQueue dq = door.doorQueue;
			if (dq == null) continue;
			w.put(door, new double[] {queueWait(dq, DoorDir.POSITIVE), queueWait(dq, DoorDir.NEGATIVE)});
		}
		// A whole new map is published through the volatile field, so a running search sees either
		// the old snapshot or the new one.
		d_waits = w;
		d_queueVersion++;
		final Control c = control();
		synchronized (c) {
			// Every cached target is queued; until the worker reaches it, table() keeps returning
			// the older table.
			c.stale.addAll(tables().keySet());
			c.notifyAll();
		}
	}

	/** Blocks until the worker is idle and keeps it idle until {@link #resumeWorkers()}. */
	public void pauseWorkers() {
		final Control c = control();
		synchronized (c) {
			c.paused = true;
			// Waits out a recompute in progress; the worker clears busy and notifies in its
			// finally block. On interrupt it returns with paused still set.
			while (c.busy) {
				try {
					c.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	public void resumeWorkers() {
		final Control c = control();
		synchronized (c) {
			c.paused = false;
			c.notifyAll();
		}
	}

	/** Incremented by every {@link #resetDoors()}; planners re-plan when it changes. */
	public int getGeneration() {
		return d_generation;
	}

	// ------------------------------------------------------------------------------------------
	// Reader interface

	/** The remaining route after crossing a door: distance, waiting time and the next door. */
	public static class Tail implements Serializable {
		static final long serialVersionUID = 1L;
		/** Remaining walking distance (m). */
		public final double dist;
		/** Remaining waiting time at doors (s). */
		public final double queueTime;
		/** The state: door just crossed and the node entered (null: outside). */
		public final ANode door, into;
		/** The rest of the route, or null at the target. */
		public final Tail next;
		/** Ranking cost at {@link #NOMINAL_SPEED}. */
		final double cost;

		public Tail(double dist, double queueTime, ANode door, ANode into, Tail next) {
			this.dist = dist;
			this.queueTime = queueTime;
			this.door = door;
			this.into = into;
			this.next = next;
			// For example 11.9 m with 5 s of waiting gives 11.9 / 1.19 + 5 = 15.
			this.cost = dist / NOMINAL_SPEED + queueTime;
		}

		/** Remaining time at walking speed <code>speed</code>. */
		public double time(double speed) {
			return dist / speed + queueTime;
		}

		@Override
		public String toString() {
			return String.format("%.2f m + %.2f s", dist, queueTime);
		}
	}

	/** Estimates toward one global target. */
	public static class Table implements Serializable {
		static final long serialVersionUID = 1L;
		private final Map<Pair<ANode, ANode>, Tail> d_tails;
		final int generation, queueVersion;

		Table(Map<Pair<ANode, ANode>, Tail> tails, int generation, int queueVersion) {
			d_tails = tails;
			this.generation = generation;
			this.queueVersion = queueVersion;
		}

		/** The route after crossing <code>door</code> into <code>into</code>, or null if the target cannot be reached. */
		public Tail get(ANode door, ANode into) {
			return d_tails.get(new Pair<>(door, into));
		}
	}

	/**
	 * Estimates toward any of the given (exit) doors: reached when crossing one of them.
	 * @param stairs whether the routes may lead through stair nodes (Occupant.canUseStairs)
	 */
	public Table forDoors(Collection<ANode> doors, boolean stairs) {
		// Copied into a HashSet so that two calls with the same doors in any order share one cache
		// entry.
		return table(new Target(0, new HashSet<>(doors), null, stairs));
	}

	/** Estimates toward any of the given rooms: reached when entering one. */
	public Table forRooms(Collection<ANode> rooms, boolean stairs) {
		return table(new Target(1, new HashSet<>(rooms), null, stairs));
	}

	/** Estimates toward a point; not cached, as the point may move. */
	public Table forPoint(TriPoint pt, boolean stairs) {
		// Recomputed on every call, using the current queue snapshot and graph.
		return compute(new Target(2, null, pt, stairs), graph());
	}

	/** The center of a door, as used for route tails. */
	public Point3d getDoorPos(ANode door) {
		return graph().doorPos.get(door);
	}

	/** Waiting time at a door for agents coming from <code>from</code>, from the current queue. */
	public static double getQueueTime(KB kb, ANode door, ANode from) {
		final DoorQueue dq = door.doorQueue;
		if (dq == null) return 0;
		// Uses the live queue in the direction of travel from from, not the snapshot taken by
		// updateDoorQueues().
		return queueWait(dq, dq.getDir(from)) + closedWait(kb, door);
	}

	// ------------------------------------------------------------------------------------------
	// Internals

	private static double queueWait(DoorQueue dq, DoorDir dir) {
		final int q = dq.getQueueSize(dir);
		// An empty queue costs nothing whatever the flow rate.
		if (q == 0) return 0;
		final double f = dq.getFlowrate(dir);
		// For example 10 waiting at 2 persons/s gives 5 s; at 0.01 persons/s the rate is raised to
		// 0.05, giving 200 s. An infinite rate gives no wait.
		return Double.isInfinite(f) ? 0 : q / Math.max(f, MIN_FLOW);
	}

	private static double closedWait(KB kb, ANode door) {
		if (!door.isClosed()) return 0;
		// An open time already past gives 0, never a negative wait.
		return Math.max(0, door.getNextOpenTime(kb) - kb.getCurrentSimTime());
	}

	/**
	 * Created lazily because the field is transient and null after a snapshot restore.
	 */
	private synchronized Map<Object, Table> tables() {
		if (d_tables == null) d_tables = new ConcurrentHashMap<>();
		return d_tables;
	}

	private Table table(Target t) {
		final Table cur = tables().get(t);
		// A table of the current generation is returned even with older queues; it is only queued
		// for a background refresh.
		if (cur != null && cur.generation == d_generation) {
			if (cur.queueVersion != d_queueVersion) {
				final Control c = control();
				synchronized (c) {
					c.stale.add(t);
					c.notifyAll();
				}
			}
			return cur;
		}
		// The recompute runs inside the map's compute, so compute() must never touch the tables
		// map itself.
		return tables().compute(t, (k, old) -> old != null && old.generation == d_generation ? old : compute(t, graph()));
	}

	/** The search target; also the cache key. */
	private static class Target {
		/**
		 * 0: doors, 1: rooms, 2: point.
		 */
		final int kind;
		final Set<ANode> nodes;
		final TriPoint pt;
		final boolean stairs;

		Target(int kind, Set<ANode> nodes, TriPoint pt, boolean stairs) {
			this.kind = kind;
			this.nodes = nodes;
			this.pt = pt;
			this.stairs = stairs;
		}

		@Override
		public boolean equals(Object o) {
			// pt is ignored and nodes is dereferenced, so kind 2 targets, whose nodes are null,
			// must never be used as cache keys.
			return o instanceof Target && ((Target) o).kind == kind && ((Target) o).nodes.equals(nodes) && ((Target) o).stairs == stairs;
		}

		@Override
		public int hashCode() {
			return kind * 31 + nodes.hashCode() + (stairs ? 1 : 0);
		}
	}

	/** The rooms and doors, with the distances between the doors of each room. */
	private static class Graph {
		final Map<ANode, Room> rooms = new IdentityHashMap<>();
		final Map<ANode, Point3d> doorPos = new IdentityHashMap<>();
	}

	private static class Room {
		final ANode[] doors;
		/**
		 * dist[a][b] is the walking distance in this room from door a to door b: 0 on the
		 * diagonal, infinite when the room's mesh does not connect them.
		 */
		final double[][] dist;

		Room(ANode[] doors, double[][] dist) {
			this.doors = doors;
			this.dist = dist;
		}

		int indexOf(ANode door) {
			for (int i = 0; i < doors.length; ++i) if (doors[i] == door) return i;
			return -1;
		}
	}

	/**
	 * Double-checked on the volatile field, so only one thread builds the graph.
	 */
	private Graph graph() {
		Graph g = d_graph;
		if (g != null) return g;
		synchronized (this) {
			if (d_graph == null) d_graph = build();
			return d_graph;
		}
	}

	private Graph build() {
		final Graph g = new Graph();
		final Map<ANode, List<Point3d>> allPts = new IdentityHashMap<>();
		for (ANode room : d_kb.getNodes()) {
			// Door nodes and rooms with no mesh get no Room, so the search in compute() ends at
			// them.
			if (room.isDoor() || room.getMesh().isEmpty()) continue;
			// the places where each door touches this room
			final Map<ANode, List<Object[]>> seeds = new LinkedHashMap<>();
			for (Tri t : room.getMesh()) {
				for (int i = 0; i < 3; ++i) {
					final WingedEdge e = t.eu[i].wedge;
					if (e.isBoundary()) continue;
					// t.t may hold fewer than three neighbours; a missing one counts as null.
					final Tri o = t.t.length > i ? t.t[i] : null;
					final ANode d = PathGen.doorOf(t, e, o);
					// Only doors with a queue count; otherSide() and wait() read doorQueue.
					if (d == null || d.doorQueue == null) continue;
					final Point3d m = PathGen.mid(e.p1(), e.p2());
					// A door may touch a room along several edges; each gives one seed {triangle,
					// edge midpoint}.
					seeds.computeIfAbsent(d, k -> new ArrayList<>()).add(new Object[] {t, m});
					allPts.computeIfAbsent(d, k -> new ArrayList<>()).add(m);
				}
			}
			final ANode[] doors = seeds.keySet().toArray(new ANode[0]);
			final double[][] dist = new double[doors.length][doors.length];
			for (int a = 0; a < doors.length; ++a) {
				// One search per door, started from all of its seeds at once.
				final Map<Tri, Object[]> reach = roomSearch(room, seeds.get(doors[a]));
				for (int b = 0; b < doors.length; ++b) {
					double best = Double.POSITIVE_INFINITY;
					if (a == b) best = 0;
					else for (Object[] s : seeds.get(doors[b])) {
						final Object[] r = reach.get(s[0]);
						// Distance to the entry point of the seed's triangle, plus the straight
						// line from there to that seed's midpoint.
						if (r != null) best = Math.min(best, (Double) r[0] + ((Point3d) r[1]).distance((Point3d) s[1]));
					}
					dist[a][b] = best;
				}
			}
			g.rooms.put(room, new Room(doors, dist));
		}
		// A door's position is the mean of its edge midpoints from all rooms: for example (0,0,0)
		// and (2,0,0) give (1,0,0). An edge seen from both rooms counts twice.
		for (Map.Entry<ANode, List<Point3d>> en : allPts.entrySet()) {
			final Point3d c = new Point3d();
			for (Point3d p : en.getValue()) c.add(p);
			c.scale(1.0 / en.getValue().size());
			g.doorPos.put(en.getKey(), c);
		}
		return g;
	}

	/** Distances over a room's triangles (through edge midpoints) from the seed points: tri -> {dist, entry point}. */
	private static Map<Tri, Object[]> roomSearch(ANode room, List<Object[]> seeds) {
		final Map<Tri, Object[]> best = new IdentityHashMap<>();
		// Queue entries are {distance, entry point, triangle}.
		final PriorityQueue<Object[]> open = new PriorityQueue<>((x, y) -> Double.compare((Double) x[0], (Double) y[0]));
		for (Object[] s : seeds) {
			final Object[] v = {0.0, s[1], s[0]};
			best.put((Tri) s[0], v);
			open.add(v);
		}
		while (!open.isEmpty()) {
			final Object[] v = open.poll();
			final Tri t = (Tri) v[2];
			// Skips entries superseded by a shorter one for the same triangle.
			if (best.get(t) != v) continue;
			for (int i = 0; i < 3; ++i) {
				final WingedEdge e = t.eu[i].wedge;
				final Tri o = t.t.length > i ? t.t[i] : null;
				// The search stays within this room's triangles.
				if (o == null || o.node != room || e.isBoundary()) continue;
				final Point3d m = PathGen.mid(e.p1(), e.p2());
				final double d = (Double) v[0] + ((Point3d) v[1]).distance(m);
				final Object[] ov = best.get(o);
				if (ov != null && (Double) ov[0] <= d) continue;
				final Object[] nv = {d, m, o};
				best.put(o, nv);
				open.add(nv);
			}
		}
		return best;
	}

	private static ANode otherSide(ANode door, ANode side) {
		final DoorQueue dq = door.doorQueue;
		// Returns R1 whenever side is not R1, and R2 (null: outside) when it is.
		return dq.getR1() == side ? dq.getR2() : dq.getR1();
	}

	private double wait(ANode door, ANode from) {
		final Map<ANode, double[]> w = d_waits;
		double q = 0;
		if (w != null) {
			final double[] dw = w.get(door);
			// The direction is judged from the side the agent comes from.
			if (dw != null) q = door.doorQueue.getDir(from) == DoorDir.POSITIVE ? dw[0] : dw[1];
		}
		return q + closedWait(d_kb, door);
	}

	/** Dijkstra backwards from the target over the states (door crossed, node entered). */
	private Table compute(Target t, Graph g) {
		// Read before the search, so a table built while the doors change carries the older
		// numbers and is later seen as outdated.
		final int gen = d_generation, qv = d_queueVersion;
		final Map<Pair<ANode, ANode>, Tail> tails = new HashMap<>();
		final PriorityQueue<Tail> open = new PriorityQueue<>((x, y) -> Double.compare(x.cost, y.cost));
		if (t.kind == 0) {
			for (ANode d : t.nodes) {
				if (d.doorQueue == null) continue;
				// Reached by crossing the door into R2, or into null when R1 is null; a non-exit
				// door also counts when crossed into R1.
				open.add(new Tail(0, 0, d, d.doorQueue.getR1() == null ? null : d.doorQueue.getR2(), null));
				if (!d.isExitDoor()) open.add(new Tail(0, 0, d, d.doorQueue.getR1(), null));
			}
		} else if (t.kind == 1) {
			for (ANode r : t.nodes) {
				final Room room = g.rooms.get(r);
				if (room == null) continue;
				// Entering the room through any of its doors reaches the target at no further
				// cost.
				for (ANode d : room.doors) open.add(new Tail(0, 0, d, r, null));
			}
		} else if (t.pt != null && t.pt.tri != null) {
			final ANode r = t.pt.tri.node;
			final Room room = g.rooms.get(r);
			if (room != null) {
				for (ANode d : room.doors) {
					final Point3d dp = g.doorPos.get(d);
					// Seeded with the straight distance from the door centre to the point.
					if (dp != null) open.add(new Tail(dp.distance(t.pt.p), 0, d, r, null));
				}
			}
		}
		while (!open.isEmpty()) {
			final Tail s = open.poll();
			final Pair<ANode, ANode> key = new Pair<>(s.door, s.into);
			// The first Tail popped for a state is its cheapest one, because costs only grow along
			// a route.
			if (tails.containsKey(key)) continue;
			tails.put(key, s);
			// the node the door was entered from
			final ANode from = otherSide(s.door, s.into);
			// A door entered from outside has no predecessor; stair rooms are passed only when
			// stairs are allowed.
			if (from == null || !t.stairs && from.stairData != null) continue;
			final DoorDir one = s.door.getOnewayDir();
			// A one-way door is used only in its allowed direction.
			if (one != null && s.door.doorQueue.getDir(from) != one) continue;
			final ElevatorLevel lift = s.door.getElevatorLevel();
			// Boarding at another level adds ride time but no walking distance.
			if (lift != null && lift.elevator.car == from && lift.elevator.getDischargeNode() == s.door) {
				// leaving a lift car: its riders boarded at the other levels and rode here
				for (ElevatorLevel l : lift.elevator.levels)
					if (l != lift) open.add(new Tail(s.dist, s.queueTime + lift.elevator.getTravelTime(l, lift), l.door, from, s));
			}
			final double w = wait(s.door, from);
			// An infinite or NaN wait makes routes through this door unusable.
			if (Double.isInfinite(w) || Double.isNaN(w)) continue;
			final Room room = g.rooms.get(from);
			// A side with no Room, such as a door node or an empty room, ends the route.
			if (room == null) continue;
			final int ib = room.indexOf(s.door);
			if (ib < 0) continue;
			for (int ia = 0; ia < room.doors.length; ++ia) {
				final double d = room.dist[ia][ib];
				// Door pairs the room's mesh does not connect are skipped.
				if (ia == ib || Double.isInfinite(d)) continue;
				final ANode prev = room.doors[ia];
				if (tails.containsKey(new Pair<>(prev, from))) continue;
				// The wait charged is the one for crossing s.door from from, so it counts once per
				// door crossed.
				open.add(new Tail(s.dist + d, s.queueTime + w, prev, from, s));
			}
		}
		return new Table(tails, gen, qv);
	}

	// ------------------------------------------------------------------------------------------
	// Background worker

	/** Worker state, shared with the worker thread. */
	private static class Control {
		boolean paused, busy;
		final Set<Object> stale = new LinkedHashSet<>();
	}

	/**
	 * The worker starts on first use, as a daemon thread so it does not keep the VM alive.
	 */
	private synchronized Control control() {
		if (d_ctl == null) {
			d_ctl = new Control();
			final Thread th = new Thread(new Worker(this, d_ctl), "path-estimates");
			th.setDaemon(true);
			th.start();
		}
		return d_ctl;
	}

	/** Recomputes stale tables; ends once its Estimate is no longer used. */
	private static class Worker implements Runnable {
		/**
		 * Held weakly so the thread does not keep its Estimate reachable.
		 */
		private final WeakReference<Estimate> d_est;
		private final Control d_c;

		Worker(Estimate est, Control c) {
			d_est = new WeakReference<>(est);
			d_c = c;
		}

		@Override
		public void run() {
			final ArrayDeque<Object> todo = new ArrayDeque<>();
			while (true) {
				synchronized (d_c) {
					// The 5 s timeout makes an idle worker notice when its Estimate has been
					// collected, and end.
					while (d_c.paused || d_c.stale.isEmpty()) {
						if (d_est.get() == null) return;
						try {
							d_c.wait(5000);
						} catch (InterruptedException e) {
							return;
						}
					}
					// Oldest target first; a target queued twice is recomputed once.
					final Object k = d_c.stale.iterator().next();
					d_c.stale.remove(k);
					todo.add(k);
					// Set under the same lock as taking the key, so pauseWorkers() cannot observe
					// a taken but unstarted recompute.
					d_c.busy = true;
				}
				try {
					final Estimate est = d_est.get();
					if (est == null) return;
					final Target t = (Target) todo.poll();
					final Table cur = est.tables().get(t);
					// Skips the work when table() has already refreshed this table.
					if (cur == null || cur.queueVersion != est.d_queueVersion || cur.generation != est.d_generation) {
						est.tables().put(t, est.compute(t, est.graph()));
					}
				} finally {
					synchronized (d_c) {
						// Cleared in finally so that pauseWorkers() is woken on every outcome.
						d_c.busy = false;
						d_c.notifyAll();
					}
				}
			}
		}
	}
}
