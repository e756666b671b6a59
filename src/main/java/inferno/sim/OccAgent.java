package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Mesh;
import inferno.data2.OccAnim;
import inferno.data2.Occupant;
import inferno.data2.SphereShape;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IProgressNote;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.ai.DefaultAiCore;
import inferno.sim.ai.IAiCore;
import inferno.sim.path.DoorSeek;
import inferno.sim.path.ExitSeek;
import inferno.sim.path.IPathSeek;
import inferno.sim.path.Path;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;

/**
 * The agent moving one occupant over the mesh. Each step {@link #preMove} asks the AI core's
 * steering behavior for a seek curve and a steer and turns them into a pending
 * {@link UpdatePacket} (reading only committed state), then {@link #update} commits it: new
 * location, velocity and facing, node enter/exit bookkeeping and door crossings.
 */
public class OccAgent implements IAgent, Serializable {
	private static final long serialVersionUID = 1L;

	/** Small distance (m) kept from walls and queue doors when a move is cut short. */
	private static final double EPS = 1e-6;
	/** Gap (m) below which two occupants count as touching. */
	private static final double CONTACT_TOL = 1e-3;
	/** Gap (m) between the body and a door within which the occupant is at the door (waits there while it is closed). */
	static final double DOOR_REACH = 0.5;
	/** Distance (m) from an exit edge at which the occupant counts as having left through it. */
	private static final double EXIT_TOL = 0.01;
	/** Agents sensed by the steering: all of them (passive ones are dropped by the KB search). */
	private static final Predicate<OccAgent> AGENT_FILTER = Filters.acceptAll();
	/** The normal walking integrator. */
	private static final IUpdator DEFAULT_UPDATOR = new MoveUpdator();

	/**
	 * Turns one step's steer and seek curve into a proposed change of the occupant's state.
	 */
	public interface IUpdator {
		public UpdatePacket calcUpdate(KB kb, Param param, double dt, OccAgent occ, Steer steer, SeekCurve seek);
	}

	/**
	 * A proposed state change. It starts as "stay where the occupant is, at zero speed".
	 */
	public static class UpdatePacket implements Serializable {
		private static final long serialVersionUID = 1L;

		public OccAnim anim;
		public Steer steer;
		public IParametric3D seekCurve;
		/** Doors crossed during the move, with the crossing direction. */
		public final List<Pair<ANode, DoorDir>> crossedDoors = new ArrayList<>();

		private Point3d loc;
		private Tri tri;
		private Vector3d vel;
		private Vector3d orient;
		/** Held in a door queue (or at a closed door) this step. */
		private boolean waiting;
		/** Reached an exit edge: the occupant leaves its node. */
		private boolean exited;
		/** Nodes entered during the move, in order; thin (edge) doors are passed through. */
		private final List<ANode> nodes = new ArrayList<>();
		/** Node the agent came from for each door node entered (thick doors). */
		private ANode doorFrom;

		public UpdatePacket(Occupant occ) {
			// loc and orient share the occupant's objects. update stores copies, so the packet
			// must not change them in place.
			loc = occ.loc;
			tri = occ.tri;
			vel = new Vector3d();
			orient = occ.orient;
		}
	}

	protected Occupant d_occ;
	/** The move computed by preMove; null until one has been computed and after it is committed. */
	protected UpdatePacket d_nextLoc;

	private IAiCore d_aiCore;
	private int d_goalIx;
	private IUpdator d_updator = DEFAULT_UPDATOR;
	private Steer d_lastSteer;
	private IParametric3D d_seekCurve;
	private final List<IRelation> d_relations = new ArrayList<>();
	/** Node the occupant came from when it entered the door node it is in (thick doors). */
	private ANode d_doorFrom;
	/** Location at the last statistics update. */
	private Point3d d_statsPos;
	/** The next door on the path, refreshed by the agent itself during preMove. */
	private transient volatile Pair<ANode, DoorDir> d_targetDoor;
	private transient volatile boolean d_selected;

	public OccAgent(Param param, Occupant occ) {
		d_occ = occ;
	}

	public Occupant getOcc() {
		return d_occ;
	}

	public int getId() {
		return d_occ.id;
	}

	public boolean isSelected() {
		return d_selected;
	}

	public void setSelected(boolean selected) {
		d_selected = selected;
	}

	/**
	 * @return the first relation of the given class, or null.
	 */
	public IRelation getRelation(Class<? extends IRelation> type) {
		// Insertion order decides which relation is returned, and instances of subclasses match
		// too.
		for (IRelation r : d_relations) {
			if (type.isInstance(r)) {
				return r;
			}
		}
		return null;
	}

	public void addRelation(IRelation relation) {
		d_relations.add(relation);
	}

	public void removeRelation(IRelation relation) {
		d_relations.remove(relation);
	}

	// ----- position, motion, body

	public Point3d getPos() {
		return d_occ.loc;
	}

	public TriPoint getLoc() {
		return new TriPoint(d_occ.tri, d_occ.loc);
	}

	/** The actual velocity of the last step. */
	public Vector3d getVel() {
		return d_occ.vel;
	}

	public Vector3d getDirFacing() {
		return d_occ.orient;
	}

	/**
	 * @return unit tangent at the start of the last seek curve, or the facing direction without one.
	 */
	public Vector3d getSeekDir() {
		if (d_seekCurve != null) {
			// A zero tangent falls back to the facing. A copy is returned, so callers may change
			// it.
			Vector3d dir = d_seekCurve.getTangent(0);
			if (dir.lengthSquared() > 0) {
				dir.normalize();
				return dir;
			}
		}
		return new Vector3d(d_occ.orient);
	}

	public double getRadius() {
		return d_occ.radius;
	}

	public double getCollisionRadius() {
		return d_occ.getCollisionRadius();
	}

	/**
	 * The collision radius where the occupant stands; the squeeze of its node is applied on
	 * entering the node (ANode.enter), so this is the occupant's current collision radius.
	 */
	public double getCollisionRadius(Mesh mesh) {
		return d_occ.getCollisionRadius();
	}

	/**
	 * @return true if the body reaches over a wall (boundary edge) near the occupant, or it is off the mesh.
	 */
	public boolean clipsBoundary(KB kb) {
		if (d_occ.tri == null) {
			return true;
		}
		// EPS is taken off so a body stopped EPS before a wall does not count as clipping it.
		final double r = getCollisionRadius() - EPS;
		final Point3d p = d_occ.loc;
		ArrayDeque<Tri> open = new ArrayDeque<>();
		IdentityHashMap<Tri, Tri> seen = new IdentityHashMap<>();
		open.add(d_occ.tri);
		seen.put(d_occ.tri, d_occ.tri);
		// Breadth-first search over the tris whose edges lie within r of the centre. It finds a
		// wall as soon as such an edge has no neighbour. seen keeps each tri to one visit.
		while (!open.isEmpty()) {
			Tri tri = open.poll();
			for (int i = 0; i < 3; i++) {
				WingedEdge e = tri.eu[i].wedge;
				double d = Util.distToSeg2d(p, e.p1(), e.p2());
				if (d >= r) {
					continue;
				}
				Tri nb = tri.t[i];
				if (nb == null) {
					return true;
				}
				if (seen.put(nb, nb) == null) {
					open.add(nb);
				}
			}
		}
		return false;
	}

	public double getMaxStartAccel(KB kb) {
		// Start and stop accelerations are the same: factor times top speed, e.g. 1.5 × 1.2 = 1.8.
		return d_occ.accelFactor * getTotalMaxVel(kb, d_occ);
	}

	public double getMaxStopAccel(KB kb) {
		return d_occ.accelFactor * getTotalMaxVel(kb, d_occ);
	}

	/**
	 * Unimpeded speed of occ where it stands, moving along dir. In SFPE mode the density of the
	 * occupant's node slows it down.
	 */
	public static double getMaxVel(KB kb, Occupant occ, Vector3d dir) {
		double density = 0;
		// Density slows the occupant only when reactive steering is off. A zero-area node gives
		// density 0.
		if (!kb.getParams().reactive_steering && occ.curNode != null && occ.curNode.getArea() > 0) {
			density = occ.curNode.getDensity();
		}
		return getMaxVel(kb, occ, density, dir);
	}

	/**
	 * Speed of occ where it stands at the given density (pers/m²): the occupant's speed scaled by
	 * the SFPE terrain and density factors and the tri's speed modifier.
	 */
	public static double getMaxVel(KB kb, Occupant occ, double density, Vector3d dir) {
		Tri tri = occ.tri;
		// With no tri, or on open terrain, the level-floor speed is used. Otherwise the speed
		// depends on stair or ramp.
		if (tri == null || tri.terrain.isOpen()) {
			return KnownFuncs.getOpenSpeed(occ.maxVel, false, KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM, tri, density);
		}
		return KnownFuncs.getSlopedSpeed(occ.maxVel, false,
				tri.terrain.isStair() ? KnownFuncs.SFPE_STAIR_FUNCTION : KnownFuncs.SFPE_RAMP_FUNCTION,
				KnownFuncs.SFPE_FUNDAMENTAL_DIAGRAM, tri, density);
	}

	/**
	 * Upper bound of the occupant's speed over terrain and direction.
	 */
	public static double getTotalMaxVel(KB kb, Occupant occ) {
		double v = occ.maxVel;
		if (occ.tri != null) {
			// The tri's speed modifier can raise the bound but never lowers it below maxVel.
			v = Math.max(v, occ.tri.getSpeedModifier().getAbsoluteSpeed(occ.maxVel, false));
		}
		return v;
	}

	/** Distance needed to stop from vel at deceleration accel. */
	public static double calcStopDist(double vel, double accel) {
		// Example: 1.2 m/s at 1.8 m/s² needs 1.44 / 3.6 = 0.4 m.
		return vel * vel / (2 * accel);
	}

	/** Largest speed from which the occupant can still stop within dist. */
	public static double calcMaxVelToStop(double currVel, double stopAccel, double dist) {
		// Example: stopping at 2 m/s² within 1 m allows sqrt(4) = 2 m/s.
		return Math.sqrt(2 * stopAccel * dist);
	}

	/**
	 * Peak speed (at most maxVel) reachable over dist by accelerating from currVel and then
	 * stopping at the end of dist.
	 */
	public static double calcMaxVel(double maxVel, double currVel, double startAccel, double stopAccel, double dist) {
		// (v² - v0²)/2a1 + v²/2a2 = dist
		double v2 = (dist + currVel * currVel / (2 * startAccel)) / (1 / (2 * startAccel) + 1 / (2 * stopAccel));
		// Solves the accelerate-then-stop distance for the peak speed. Example: currVel 0, both
		// accelerations 1, dist 1: v² = 1 / (0.5 + 0.5) = 1, so v = 1, capped by maxVel. A
		// negative v² gives 0.
		return Math.min(maxVel, Math.sqrt(Math.max(0, v2)));
	}

	/** Time to accelerate from currVel to targetVel. */
	public static double calcSpeedupTime(double currVel, double targetVel, double accel) {
		// Example: 0.4 to 1.2 m/s at 1.6 m/s² takes 0.5 s. Already at or above the target speed
		// gives 0.
		return Math.max(0, targetVel - currVel) / accel;
	}

	/**
	 * The next door on the agent's path and the direction it will cross it, or null.
	 *
	 * @param update true (only for the agent itself): recompute from the path; false: the value
	 *        last computed, safe to read from other agents' threads.
	 */
	public Pair<ANode, DoorDir> getTargetDoor(boolean update) {
		if (update) {
			// Writes the volatile field that other agents and the elevator read with update false.
			d_targetDoor = calcTargetDoor();
		}
		return d_targetDoor;
	}

	private Pair<ANode, DoorDir> calcTargetDoor() {
		PathFollow pf = getPathFollow();
		Path path = pf != null ? pf.getPath() : null;
		if (path == null) {
			return null;
		}
		// The first door or exit point on the path decides. If its edge has no door node, the
		// result is null and later points are not searched.
		for (int i = 0; i < path.getNumPoints(false); i++) {
			IPathSeek sk = path.pointAt(i);
			WingedEdge edge = sk instanceof DoorSeek ? ((DoorSeek) sk).door : sk instanceof ExitSeek ? ((ExitSeek) sk).edge : null;
			if (edge != null) {
				ANode door = doorOf(edge);
				// The direction is POSITIVE when the occupant stands in the door's r1.
				return door == null ? null : new Pair<>(door, door.doorQueue.getDir(d_occ.curNode));
			}
		}
		return null;
	}

	// ----- goals and AI

	public IAiCore getAiCore() {
		return d_aiCore;
	}

	public void setAiCore(IAiCore core) {
		d_aiCore = core;
	}

	public int getGoalIx() {
		return d_goalIx;
	}

	public void setGoalIx(int ix) {
		d_goalIx = ix;
	}

	public IGoal getCurrentGoal() {
		// d_goalIx must index the occupant's goal list.
		return d_occ.goal.get(d_goalIx);
	}

	public IProgressNote getProgress(KB kb) {
		return d_aiCore.getProgress(kb, this);
	}

	@Override
	public boolean isDone() {
		return d_occ.isDone();
	}

	public boolean isWaiting() {
		return d_occ.waiting;
	}

	/** Current steering priority: that of the last steer, else the occupant's base priority. */
	public double getPriority(KB kb) {
		Steer s = d_lastSteer;
		// Read once, so the test and the return see the same steer.
		return s != null ? s.priority : d_occ.priority;
	}

	/**
	 * Adds the distance travelled since the last call to the occupant's odometer.
	 */
	public void updateStats(double dt, Param params) {
		Point3d p = d_occ.loc;
		if (d_statsPos != null) {
			// The first call only records the position.
			d_occ.totalDistanceMeters += d_statsPos.distance(p);
		}
		d_statsPos = new Point3d(p);
	}

	// ----- steering and path

	/**
	 * @return the path follower of the current steering behavior, or null (not initialised, done,
	 *         or a behavior without a path).
	 */
	public PathFollow getPathFollow() {
		if (d_aiCore == null || isDone()) {
			return null;
		}
		ISteeringBehavior sb = d_aiCore.getSteering(this);
		return sb != null ? sb.getPathFollow(this) : null;
	}

	public Steer getLastSteer() {
		return d_lastSteer;
	}

	public IParametric3D getSeekCurve() {
		return d_seekCurve;
	}

	/** Sim time at which the steering is next re-evaluated. */
	public double calcNextUpdate(KB kb, double reacTime) {
		return kb.getCurrentSimTime() + reacTime;
	}

	/**
	 * Replaces the integrator for the next move (one step; then the walking integrator returns).
	 */
	public void setUpdator(IUpdator updator) {
		d_updator = updator;
	}

	// ----- life cycle

	/**
	 * Enters the start node, creates the AI core (which begins the current goal) and checks that
	 * the occupant has a route. A core set before (EngineOp.SetAi at time zero) is kept. A second
	 * call does nothing.
	 *
	 * @return false if the occupant is off the mesh, has no goals or no route.
	 */
	@Override
	public boolean init(KB kb, Param params) {
		// A failed init leaves d_statsPos null, so init is tried again. An AI core created by a
		// failed call is kept.
		if (d_statsPos != null) {
			return true; // set only by a finished init
		}
		if (d_occ.tri == null || d_occ.goal.isEmpty()) {
			return false;
		}
		if (d_aiCore == null) {
			// set before core.init: goal instances look up the agent's core
			d_aiCore = new DefaultAiCore();
			d_aiCore.init(kb, this);
		}
		try {
			// This first seek curve checks the route. LostException here means there is no route
			// to the goal.
			d_aiCore.getSteering(this).generateSeekCurve(kb, this);
		} catch (LostException e) {
			params.err.printf("Occupant %s has no route to its goal%n", d_occ.name);
			return false;
		}
		if (d_occ.bodyShape instanceof SphereShape) {
			// the radius may have been set after the occupant was built
			((SphereShape) d_occ.bodyShape).setRadius(d_occ.radius);
		}
		// Only a fully successful init sets the stats position and enters the start node.
		d_statsPos = new Point3d(d_occ.loc);
		d_occ.curNode = d_occ.tri.node;
		d_occ.curNode.enter(this, kb.getCurrentSimTime());
		return true;
	}

	/**
	 * Decides this step's move; only reads the state of other agents.
	 */
	@Override
	public void preMove(KB kb, Param params, double dt) {
		if (d_statsPos == null) {
			// agents added by a script op are not initialised by the engine
			init(kb, params);
		}
		// The core's preMove runs first, so a goal change applies to this step's steering.
		d_aiCore.preMove(kb, this, dt);
		ISteeringBehavior sb = d_aiCore.getSteering(this);
		UpdatePacket p = null;
		// A forced idle skips walking, but a one-step integrator set with setUpdator still runs.
		if (!kb.getForceIdle() || d_updator != DEFAULT_UPDATOR) try {
			SeekCurve seek = sb.generateSeekCurve(kb, this);
			// Refreshed after the seek curve and before the steer, so the integrator reads this
			// step's target door.
			getTargetDoor(true);
			Steer steer = sb.steer(kb, this, seek, AGENT_FILTER);
			p = d_updator.calcUpdate(kb, params, dt, this, steer, seek);
		} catch (LostException e) {
			// A lost agent leaves p null and stands this step.
			d_aiCore.processLost(this);
		}
		if (p == null) {
			// lost, or held idle by EngineOp.SetForceIdle: stands where it is
			p = new UpdatePacket(d_occ);
			p.anim = OccAnim.IDLE_STAND;
			// The last steer and seek curve are kept, so CycleBreaker and getSeekDir still see
			// them.
			p.steer = d_lastSteer;
			p.seekCurve = d_seekCurve;
		}
		// A replacement integrator lasts one step, even when it did not run because the agent was
		// lost.
		if (d_updator != DEFAULT_UPDATOR) {
			d_updator = DEFAULT_UPDATOR;
		}
		d_nextLoc = p;
	}

	/**
	 * Commits the move computed by preMove (nothing to do before the first one).
	 */
	@Override
	public void update(KB kb, Param params, double dt) {
		UpdatePacket p = d_nextLoc;
		if (p == null) {
			return;
		}
		// Cleared first, so a second update before the next preMove does nothing.
		d_nextLoc = null;
		final double t = kb.getCurrentSimTime();
		// The occupant is locked while these fields change, so code that also locks it sees them
		// change together.
		synchronized (d_occ) {
			// new objects: others keep references to the old ones
			d_occ.loc = new Point3d(p.loc);
			d_occ.tri = p.tri;
			d_occ.vel = new Vector3d(p.vel);
			d_occ.orient = new Vector3d(p.orient);
			d_occ.waiting = p.waiting;
			if (d_occ.bodyShape instanceof SphereShape) {
				((SphereShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
			}
		}
		d_lastSteer = p.steer;
		d_seekCurve = p.seekCurve;

		// Nodes are handled in the order they were crossed. A door without mesh (a thin door) is
		// passed through, not entered.
		for (ANode n : p.nodes) {
			if (n.isDoor() && n.getMesh().isEmpty()) {
				n.passThrough(this, t);
			} else {
				moveToNode(n, t);
			}
		}
		if (p.doorFrom != null) {
			d_doorFrom = p.doorFrom;
		}
		// Integrators that report only doors are handled here. A door the occupant is not standing
		// in is passed through, and an exit door marks it out.
		if (p.nodes.isEmpty()) {
			// packets of other integrators only report the doors
			for (Pair<ANode, DoorDir> cd : p.crossedDoors) {
				if (cd.v1 != d_occ.curNode) {
					cd.v1.passThrough(this, t);
				}
				p.exited |= cd.v1.isExitDoor();
			}
		}
		// On exit the occupant leaves its node and enters none. Otherwise the node of the final
		// tri decides.
		if (p.exited) {
			moveToNode(null, t);
		} else if (p.tri != null && p.tri.node != d_occ.curNode) {
			moveToNode(p.tri.node, t);
		}
		// The AI core hears of the crossed doors only after the node bookkeeping.
		for (Pair<ANode, DoorDir> cd : p.crossedDoors) {
			d_aiCore.doorCrossed(t, this, cd.v1.doorQueue);
		}
		// The goal may already have finished the occupant in doorCrossed.
		if (p.exited && !isDone()) {
			// out through an exit its goal does not name (EngineOp.Leave, wandering): out all the same
			d_occ.finish(t);
		}
	}

	/**
	 * Carries the occupant (e.g. in a lift) through door to tp without walking: it leaves its node
	 * through the door, enters tp's node, and the ride is not counted as distance travelled.
	 */
	public void carry(KB kb, TriPoint tp, ANode door) {
		final double t = kb.getCurrentSimTime();
		synchronized (d_occ) {
			// The facing is kept. Only the place, the tri and a zero velocity are set.
			d_occ.loc = new Point3d(tp.p);
			d_occ.tri = tp.tri;
			d_occ.vel = new Vector3d();
			if (d_occ.bodyShape instanceof SphereShape) {
				((SphereShape) d_occ.bodyShape).update(d_occ.loc, d_occ.orient);
			}
		}
		// Moving the stats position to the car spot keeps the ride out of the distance travelled.
		d_statsPos = new Point3d(tp.p);
		// The door is passed before the occupant leaves its node for the car's node.
		door.passThrough(this, t);
		moveToNode(tp.tri.node, t);
		d_aiCore.doorCrossed(t, this, door.doorQueue);
	}

	private void moveToNode(ANode n, double t) {
		// The old node is always exited before the new one is entered. A null n leaves the
		// occupant in no node.
		if (d_occ.curNode != null) {
			d_occ.curNode.exit(this, t);
		}
		d_occ.curNode = n;
		if (n != null) {
			n.enter(this, t);
		}
	}

	/** @return the door node lying on the edge, or null. */
	private static ANode doorOf(WingedEdge e) {
		// Only a door node on the edge counts.
		ANode n = e.data.node;
		return n != null && n.isDoor() ? n : null;
	}

	/** Horizontal distance from p to the nearest edge of the door. */
	static double distToDoor(ANode door, Point3d p) {
		// A door without edges gives infinity, so it is never within reach.
		double d = Double.POSITIVE_INFINITY;
		for (WingedEdge we : door.getDoorEdges()) {
			d = Math.min(d, Util.distToSeg2d(p, we.p1(), we.p2()));
		}
		return d;
	}

	/**
	 * The walking integrator: moves along the steer velocity over the mesh, slides along walls,
	 * stops at closed doors and at queueing doors until their queue lets the agent pass, limits
	 * the move against other occupants when collisions are handled, and records the doors and
	 * nodes crossed.
	 */
	private static class MoveUpdator implements IUpdator, Serializable {
		private static final long serialVersionUID = 1L;

		/**
		 * Restores the shared instance after a snapshot, so the identity tests against
		 * DEFAULT_UPDATOR still hold.
		 */
		private Object readResolve() {
			return DEFAULT_UPDATOR;
		}

		@Override
		public UpdatePacket calcUpdate(KB kb, Param param, double dt, OccAgent oa, Steer steer, SeekCurve seek) {
			final Occupant occ = oa.d_occ;
			UpdatePacket p = new UpdatePacket(occ);
			p.steer = steer;
			p.seekCurve = seek.curve;
			// A zero goal orientation keeps the current facing.
			if (steer.goalOrient.lengthSquared() > 0) {
				p.orient = new Vector3d(steer.goalOrient);
				p.orient.normalize();
			}
			Pair<ANode, DoorDir> target = oa.getTargetDoor(false);
			// Only with reactive steering: within the radius plus DOOR_REACH of its closed target
			// door, the occupant waits.
			if (param.reactive_steering && target != null && target.v1.isClosed()
					&& distToDoor(target.v1, occ.loc) <= occ.radius + DOOR_REACH) {
				// the steering takes a closed door for a wall: at its closed door the occupant waits, standing
				p.waiting = true;
				p.anim = OccAnim.IDLE_STAND;
				return p;
			}
			Vector3d move = new Vector3d(steer.vel);
			move.scale(dt);
			// The negated test also stops on a NaN move.
			if (!(move.x * move.x + move.y * move.y > 0) || occ.tri == null) {
				p.anim = OccAnim.IDLE_STAND;
				return p;
			}
			// the speed holds along the floor: on a slope the move seen from above is shorter
			Vector3d nrm = occ.tri.normal;
			// rise is the height change of the horizontal move on the tri's plane. Scaling keeps
			// the length along the floor. Example: 1 m across with a 0.5 m rise scales the move by
			// 1/sqrt(1.25) ≈ 0.894.
			double rise = -(nrm.x * move.x + nrm.y * move.y) / nrm.z, plan2 = move.x * move.x + move.y * move.y;
			move.scale(Math.sqrt(plan2 / (plan2 + rise * rise)));
			// Passive occupants do not give way to others.
			if (param.handle_collisions && !occ.isPassive) {
				limitByOthers(kb, oa, steer, move);
			}
			walk(kb, oa, p, move.x, move.y);
			// With dt 0 the velocity stays zero.
			if (dt > 0) {
				p.vel = new Vector3d(p.loc);
				p.vel.sub(occ.loc);
				p.vel.scale(1 / dt);
			}
			p.anim = p.vel.lengthSquared() == 0 ? OccAnim.IDLE_STAND : OccAnim.WALK;
			return p;
		}

		/**
		 * Shortens (or slides) the move so the agent does not run into the occupants the steer
		 * collides with, at their committed positions.
		 */
		private static void limitByOthers(KB kb, OccAgent oa, Steer steer, Vector3d move) {
			final Point3d c = oa.d_occ.loc;
			// The radius uses this steer's squeeze factor.
			final double r = oa.d_occ.getCollisionRadius(steer.squeezeFactor);
			// The search box reaches the move length, plus the radius, plus 2 m around the
			// occupant.
			final double reach = Math.sqrt(move.x * move.x + move.y * move.y) + r + 2;
			final AABox box = new AABox(new Point3d[] { new Point3d(c.x - reach, c.y - reach, c.z - reach),
					new Point3d(c.x + reach, c.y + reach, c.z + reach) });
			List<OccAgent> others = kb.findOccs(b -> b.intersects(box) ? Containment.INTERSECTS : Containment.OUTSIDE,
					o -> o != oa && !o.isDone() && steer.collisionFilter.test(o), false);
			for (OccAgent o : others) {
				Point3d q = o.getPos();
				// Occupants farther apart in height than the occupant's own height are on another
				// level and are ignored.
				if (Math.abs(q.z - c.z) > oa.d_occ.height) {
					continue;
				}
				double rr = r + o.getCollisionRadius();
				double dx = c.x - q.x, dy = c.y - q.y;
				double mm = move.x * move.x + move.y * move.y;
				double dm = dx * move.x + dy * move.y;
				// d points from the other occupant to this one, so dm ≥ 0 means moving away or
				// sideways.
				if (dm >= 0 || mm == 0) {
					continue; // not approaching
				}
				double d2 = dx * dx + dy * dy;
				// When touching within CONTACT_TOL, the part of the move toward the other is
				// removed, leaving move · d = 0.
				if (d2 <= (rr + CONTACT_TOL) * (rr + CONTACT_TOL)) {
					// touching: drop the approaching part of the move (slide around)
					double k = dm / d2;
					move.x -= k * dx;
					move.y -= k * dy;
					continue;
				}
				// first contact along the move: |d + s·m| = rr
				double disc = dm * dm - mm * (d2 - rr * rr);
				if (disc < 0) {
					continue;
				}
				// Smaller root of mm·s² + 2·dm·s + d2 - rr² = 0 (disc is a quarter of the
				// discriminant). Example: d = (2, 0), move = (-3, 0), rr = 1: disc = 36 - 27 = 9,
				// s = (6 - 3) / 9 = 1/3, so the move shrinks to (-1, 0).
				double s = (-dm - Math.sqrt(disc)) / mm;
				// s ≥ 1 means no contact within this move. Later occupants test the already
				// shortened move.
				if (s < 1) {
					move.scale(Math.max(0, s));
				}
			}
		}

		/**
		 * Moves p from the occupant's location by (mx, my) through the mesh tris.
		 */
		private static void walk(KB kb, OccAgent oa, UpdatePacket p, double mx, double my) {
			final Occupant occ = oa.d_occ;
			Tri cur = occ.tri;
			double px = occ.loc.x, py = occ.loc.y;
			ANode doorFrom = oa.d_doorFrom;
			boolean slid = false;
			// Caps the tri crossings of one move at 1000. The occupant then stays at the last
			// point reached.
			for (int iter = 0; iter < 1000; iter++) {
				// the edge through which the move leaves cur first (signed distances, inside > 0)
				int exitIx = -1;
				double sMin = 1;
				for (int i = 0; i < 3; i++) {
					WingedEdge e = cur.eu[i].wedge;
					Point3d a = e.base.n1.p, b = e.base.n2.p;
					// Signs the edge function so the opposite vertex (inside) is positive, and
					// divides by the edge length so f is a distance.
					double norm = Math.signum(cross(a, b, opposite(cur, e))) / a.distance(b);
					double f0 = norm * cross(a, b, px, py);
					double f1 = norm * cross(a, b, px + mx, py + my);
					// an exit is reached when the agent comes within EXIT_TOL of it
					double tol = cur.t[i] == null && isExit(e) ? EXIT_TOL : 0;
					// Skipped when the end point stays inside, or when the move does not approach
					// the edge.
					if (f1 >= tol || f0 - f1 <= 0) {
						continue;
					}
					// The fraction of the move at which the edge (less tol) is reached, clamped to
					// 0..1.
					double s = Math.min(1, Math.max(0, f0 - tol) / (f0 - f1));
					// The first candidate is always taken. A later one must be strictly nearer, so
					// ties go to the lower edge index.
					if (exitIx < 0 ? s <= sMin : s < sMin) {
						sMin = s;
						exitIx = i;
					}
				}
				if (exitIx < 0) {
					px += mx;
					py += my;
					break;
				}
				WingedEdge e = cur.eu[exitIx].wedge;
				// a wall: the mesh's border or an edge a blockage closes
				Tri nb = e.isBoundary() ? null : cur.t[exitIx];
				// A boundary edge is a wall even if a neighbour tri exists.
				ANode door = e.isBoundary() ? null : doorOf(e);
				double hx = px + sMin * mx, hy = py + sMin * my;
				double rest = 1 - sMin;
				// A thin door lies on the edge itself: its node is neither this tri's node nor the
				// neighbour's.
				boolean thinDoor = door != null && door != cur.node && (nb == null || door != nb.node);
				// requestPass is called before the closed test, so the agent keeps its place in
				// the queue while the door is closed.
				if (thinDoor && (nb != null || door.isExitDoor())
						&& (!door.doorQueue.requestPass(kb, oa) || door.isClosed())) {
					// wait at the door (asking even while it is closed keeps the place in its queue)
					double back = EPS / Math.max(EPS, Math.hypot(mx, my));
					// Stops EPS short along the move. Math.max avoids dividing by a zero-length
					// move.
					px += Math.max(0, sMin - back) * mx;
					py += Math.max(0, sMin - back) * my;
					p.waiting = true;
					break;
				}
				if (nb == null) {
					if (door != null && door.isExitDoor()) {
						// leaves the model through an exit
						px = hx;
						py = hy;
						// When already inside a thick exit door, it is not entered again. The
						// crossing direction comes from the node before the door.
						if (door != cur.node) {
							p.nodes.add(door);
						}
						p.crossedDoors.add(new Pair<>(door, door.doorQueue.getDir(door == cur.node ? doorFrom : cur.node)));
						p.exited = true;
						break;
					}
					// wall: stop just before it and slide along it once
					double back = EPS / Math.max(EPS, Math.hypot(mx, my));
					px += Math.max(0, sMin - back) * mx;
					py += Math.max(0, sMin - back) * my;
					// A second wall in the same move ends it.
					if (slid) {
						break;
					}
					slid = true;
					Point3d a = e.base.n1.p, b = e.base.n2.p;
					double ex = b.x - a.x, ey = b.y - a.y;
					// The rest of the move is projected onto the wall edge. Example: a remaining
					// (1, 1) along an edge on x becomes (1, 0).
					double k = (mx * ex + my * ey) * rest / (ex * ex + ey * ey);
					mx = k * ex;
					my = k * ey;
					continue;
				}
				if (thinDoor) {
					p.nodes.add(door);
					p.crossedDoors.add(new Pair<>(door, door.doorQueue.getDir(cur.node)));
				}
				if (nb.node != cur.node) {
					// Leaving a thick door into another node records its crossing, with the
					// direction taken from the node the door was entered from.
					if (cur.node.isDoor() && !thinDoor) {
						// leaving a thick door
						p.crossedDoors.add(new Pair<>(cur.node, cur.node.doorQueue.getDir(doorFrom)));
					}
					if (nb.node.isDoor()) {
						// Entering a thick door remembers the node left, for the crossing
						// direction on the way out.
						doorFrom = cur.node;
						p.doorFrom = doorFrom;
					}
					p.nodes.add(nb.node);
				}
				cur = nb;
				px = hx;
				py = hy;
				// The move is scaled down to the part not yet used.
				mx *= rest;
				my *= rest;
			}
			p.tri = cur;
			// The height comes from the final tri's plane.
			p.loc = new Point3d(px, py, Util.zOn(cur, px, py));
		}

		private static boolean isExit(WingedEdge e) {
			ANode door = doorOf(e);
			return door != null && door.isExitDoor();
		}

		private static Point3d opposite(Tri tri, WingedEdge e) {
			for (int i = 0; i < 3; i++) {
				if (tri.v[i] != e.base.n1 && tri.v[i] != e.base.n2) {
					return tri.v[i].p;
				}
			}
			// The centre is the fallback when no vertex lies off the edge.
			return tri.center;
		}

		private static double cross(Point3d a, Point3d b, Point3d p) {
			return cross(a, b, p.x, p.y);
		}

		/** 2d cross product (b - a) x (p - a). */
		private static double cross(Point3d a, Point3d b, double x, double y) {
			// Positive when (x, y) lies left of a→b.
			return (b.x - a.x) * (y - a.y) - (b.y - a.y) * (x - a.x);
		}
	}
}
