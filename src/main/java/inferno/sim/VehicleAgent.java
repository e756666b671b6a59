package inferno.sim;

import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.ai.ExitGoal;
import inferno.data2.ai.IGoal;
import inferno.data2.ai.IIdleGoal;
import inferno.geom.Inter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.util.theUtil;

/**
 * An OccAgent with a polygonal vehicle body (e.g. a wheelchair or a bed).
 * Other agents can reserve spots on the vehicle and attach to them; the body points and
 * attached positions are recomputed from the occupant's position and orientation on every update.
 */
public class VehicleAgent extends OccAgent implements Serializable, IAgent {
	/**
	 * Static variable to represent percentage of VehicleAgents in a group
	 */
	public static double percentage = 0;
	/**
	 * Types of vehicles
	 */
	public enum BodyType {
		BIG, SMALL, SQUARE, COUPLE, LONG, WHEELCHAIR_SINGLE, WHEELCHAIR_PUSHED, BED,
		BED_WITH_2_NURSES, TRIANGLE, TANK, BED_WITH_3_NURSES
	}
	/**
	 * Store the body type
	 */
	private BodyType type = BodyType.WHEELCHAIR_PUSHED;
	/**
	 * Height of the body shape
	 */
	private final double height = 1;
	/**
	 * Static attribute to indicate whether VehicleAgent is Attachable. If set to false, this instance of VehicleAgent
	 * will not be attachable to anyone.
	 */
	public static boolean IS_ATTACHABLE = false;
	/**
	 * VehicleBody which stores a Vehicle's Body, size, and even static points
	 */
	private VehicleBody body;
	/**
	 * Store all the points of a VehicleAgent's body in world frame
	 */
	private Point3d[] points;
	private KB kb;
	private Occupant occ;

	/**
	 * Number of consecutive updates in which the vehicle was stuck
	 */
	private int stuckTime;

	private boolean freePass;
	private double radius;

	/**
	 * Save prev orientation
	 */
	private Vector3d prevOrient;

	/**
	 * Store all the agents attached to this VehicleAgent instance.
	 */
	private OccAgent[] attachedAgents;
	/**
	 * Store the required number of agents to completely attached this VehicleAgent instance.
	 */
	private int requiredAttachedAgentsCount;
	/**
	 * A counter of number of spots which has been reserved
	 */
	private int reservedSpotsCount;

	/**
	 * True once all required agents are attached
	 */
	private boolean isFullyOccupied = false;

	/**
	 * If enabled, the body uses the inner points, where it has any, instead of the outer points
	 */
	private boolean useInnerPoints = false;
	/**
	 * Set when the vehicle is close to its exit goal and attached agents should detach
	 */
	private boolean isCloseToGoal = false;

	/**
	 * World positions of the spots where agents can attach to the vehicle.
	 */
	private ArrayList<Point3d> attachedAgentsPositions = new ArrayList<Point3d>();
	/**
	 * Pending reservation requests, resolved on each update
	 */
	private ArrayList<OccAgent> reservations = new ArrayList<OccAgent>();
	/**
	 * The spot reserved by each agent
	 */
	private ConcurrentHashMap<OccAgent, SortedSpot> reservedSpots = new ConcurrentHashMap<OccAgent, SortedSpot>();
	/**
	 * Number of attached agents
	 */
	private int attachedAgentsCount;
	/**
	 * A reference of index map to be used to find the attachedAgents Point on the static surface
	 */
	private ConcurrentHashMap<OccAgent, Integer> indexMap= new ConcurrentHashMap<OccAgent, Integer>();

	/**
	 * A List to keep the remaining free spots for things to reserve.
	 */
	private PriorityQueue<SortedSpot> remainingFreeAttachedAgentsPositions;

	/**
	 * Constructor which takes in an Occupant, and custom Body
	 *
	 * @param occ
	 * @param kb
	 * @param type
	 */
	public VehicleAgent(Occupant occ, KB kb, BodyType type) {
		super(kb.getParams(), occ);
		this.type = type;
		init(occ, kb);
	}

	public VehicleAgent(Occupant occ, KB kb) {
		super(kb.getParams(), occ);
		init(occ, kb);
	}

	/**
	 * Shared setup for both constructors
	 * @param occ
	 * @param kb
	 */
	private void init(Occupant occ, KB kb) {
		this.kb = kb;
		body = new VehicleBody(this.type);

		this.requiredAttachedAgentsCount = body.getRequiredAttachedAgentsCount();

		this.occ = occ;
		this.attachedAgents = new OccAgent[requiredAttachedAgentsCount];
		/**
		 * Attachable vehicles that are not fully occupied use the inner points
		 */
		if (IS_ATTACHABLE && !isFullyOccupied ) {
			useInnerPoints = true;
		}

		// Needs useInnerPoints settled first, since it chooses which static points are
		// transformed.
		this.points = getUpdatedPoints(this.occ.loc, this.occ.orient);

		this.occ.bodyShape = new PolygonShape(this.occ.loc, points, this.occ.orient,
				this.occ.id, height);
		// Half the width through the pivot across the heading, e.g. 0.38 for a 0.76 wide
		// wheelchair.
		this.radius = body.getMinWidth() / 2;
		this.occ.radius = radius;

		this.occ.maxVel=0.6F;
	}

	/**
	 * Gets the points of the Vehicle's body in world frame.
	 * @return
	 */
	public Point3d[] getPoints() {
		return points;
	}

	/**
	 * Generates a bounding box of the current body points.
	 * @return
	 */
	public AABox getCurrentBoundingBox() {
		return new AABox(points);
	}

	/**
	 * Update stuck time, previous orientation, points, attached agents positions, body shape and reservations.
	 * If attachable and close to an exit goal, the detach flag is set.
	 */
	@Override
	public void update(KB kb, Param params, double dt) {
		// Runs before the move so the stuck test sees the previous step's velocity and
		// orientation.
		updateStuckTime();
		// Captured before the parent update moves the agent, so isStuckOrient compares the heading
		// before and after this step.
		prevOrient = occ.orient;
		super.update(kb, params, dt);
		// Points and attach spots are rebuilt from the new location and heading after the move, so
		// attached agents follow the vehicle in the same step.
		points = getUpdatedPoints(occ.loc, occ.orient);
		updateAttachedAgentsPositions(occ.loc, occ.orient);

		((PolygonShape) occ.bodyShape).update(occ.loc, points, occ.orient);
		resolveReservations();

		IGoal goal = occ.goal.get(getGoalIx());

		if (IS_ATTACHABLE) {
			// Triggers once the remaining path is shorter than the body's enclosing radius plus
			// one metre; the flag is never cleared here.
			if (goal instanceof ExitGoal
					&& (getPathFollow().getRemainingDistance(this, true) < occ.bodyShape
							.getEnclosingRadius() + 1.0)) {
				/**
				 * Close to the exit goal: attached agents should detach
				 */
				isCloseToGoal = true;
				// Back to the smaller inner outline while agents detach.
				useInnerPoints = true;
			}
		}
	}

	/**
	 * Assigns free spots to the pending reservation requests.
	 *
	 * Requests are sorted by distance to this VehicleAgent, ties broken by higher priority first.
	 * Agents that already hold a spot are skipped; remaining free spots are handed out in order of their ids.
	 */

	private void resolveReservations() {
		reservations.sort(new Comparator<OccAgent>() {
			@Override
			public int compare(OccAgent o1, OccAgent o2) {
				// Negative when o1 is nearer, so nearer agents are served first. Distances within
				// 1e-6 count as equal and the higher priority wins.
				double dist = o1.getPos().distance(getPos())
						- o2.getPos().distance(getPos());
				if (theUtil.eq0(dist, 1e-6)) {
					// Only the sign of the priority difference is used, so the result is always
					// -1, 0 or 1.
					return -(int) Math.signum(o1.getOcc().priority
							- o2.getOcc().priority);
				}
				return (int) Math.signum(dist);
			}
		});
		for (OccAgent occ: reservations) {
			// Stops once every spot is taken; requests left in the list are dropped by the clear
			// below and must be queued again with reserveSpot.
			if (reservedSpotsCount == requiredAttachedAgentsCount)
				break;
			// An agent that queued twice, or already holds a spot, must not take a second one,
			// otherwise reservedSpotsCount would exceed the number of spots.
			if (reservedSpots.get(occ) != null) {//THe guest already has a reservation with us, ignore
				continue;
			}

			// Spots come out in ascending id order, so the first resolved request always gets spot
			// 0; a cancelled spot goes back into the queue and is handed out again before any
			// higher id.
			SortedSpot s = remainingFreeAttachedAgentsPositions.poll();// Take the free spot with the lowest id
			reservedSpotsCount++;
			reservedSpots.put(occ, s);
		}
		// Requests never carry over between updates, whether or not they were served.
		reservations.clear();
	}

	/**
	 * Update the stuckTime of VehicleAgent. This stuckTime is used to check whether VehicleAgent is stuck or not.
	 */
	private void updateStuckTime() {
		if (d_nextLoc != null) {
			// Only counted once a next location exists; any step that is not stuck resets the
			// count to zero.
			stuckTime = isStuckOrient() ? stuckTime + 1 : 0;
		}
	}

	/**
	 * Initialize method which sets up the free attach spots and runs a first update.
	 */
	@Override
	public boolean init(KB kb, Param params) {
		if (!super.init(kb, params)) {
			return false;
		}
		// The free spot queue is created here, not in the constructor, so resolveReservations and
		// cancelReservation need this init to have run.
		remainingFreeAttachedAgentsPositions = new PriorityQueue<SortedSpot>();
		updateAttachedAgentsPositions(d_occ.loc, d_occ.orient);
		int i = 0;
		for (Point3d p : attachedAgentsPositions) {
			// Spot ids follow the order of the static attach positions, which fixes the order
			// spots are handed out.
			remainingFreeAttachedAgentsPositions.add(new SortedSpot(p, i));
			i++;
		}
		// A first update at time zero so points, spots and the body shape match the start state.
		update(kb, params, 0);
		return true;
	}

	/**
	 * Returns the static points of the body (inner or outer) translated to the given position
	 * and rotated to the given orientation.
	 *
	 * @param loc New position
	 * @param dir New orientation
	 * @return
	 */
	public Point3d[] getUpdatedPoints(Point3d loc, Vector3d dir) {
		Point3d[] pnts = useInnerPoints && body.getStaticInnerPoints() != null ? body.getStaticInnerPoints() :  body.getStaticPoints();

		Point3d[] updatedPnts = new Point3d[pnts.length];
		Point3d pivot = new Point3d(body.getPivot());
		pivot.add(loc);
		for (int i = 0; i < updatedPnts.length; i++) {
			Point3d cpy = new Point3d(pnts[i]);
			cpy.add(loc);
			// The angle is measured from the body-frame forward axis (1,0,...) to the heading, so
			// a vehicle facing +y turns its static points by a quarter turn about the pivot. Inner
			// and outer points share this transform, so switching useInnerPoints takes effect on
			// the next call.
			rotate(cpy, pivot, Inter.angle(new Vector3d(1, 0, loc.z), dir));
			updatedPnts[i] = cpy;
		}
		return updatedPnts;
	}

	/**
	 * Recomputes the world positions of the attach spots from the given position and orientation.
	 *
	 * @param loc
	 * @param dir
	 */
	private void updateAttachedAgentsPositions(Point3d loc, Vector3d dir) {
		Point3d pivot = new Point3d(body.getPivot());
		pivot.add(loc);
		this.attachedAgentsPositions.clear();
		for (Point3d pnt : body.getStaticAttachedAgentsPositions()) {
			Point3d cpy = new Point3d(pnt);
			cpy.add(loc);
			rotate(cpy, pivot, Inter.angle(new Vector3d(1, 0, loc.z), dir));
			this.attachedAgentsPositions.add(cpy);
		}
	}


	/**
	 * Rotates point x in the xy plane about point p by rotangle radians
	 *
	 * @param x
	 * @param p
	 * @param rotangle
	 */
	private void rotate(Point3d x, Point3d p, double rotangle) {
		double x1 = p.x + (x.x - p.x) * Math.cos(rotangle) - (x.y - p.y)
				* Math.sin(rotangle);
		double y1 = p.y + (x.x - p.x) * Math.sin(rotangle) + (x.y - p.y)
				* Math.cos(rotangle);

		x.x = x1;
		x.y = y1;
	}

	public VehicleBody getBody() {
		return body;
	}

	public double getStuckCost() {
		return stuckTime;
	}

	public boolean getFreePass() {
		return freePass;
	}

	public void setFreePass(boolean freePass) {
		this.freePass = freePass;
	}

	/**
	 * isStuckOrient returns true if the orientation changed by less than the threshold, the vehicle is not
	 * done, not waiting, not idle and its velocity along the seek direction is small.
	 * @return
	 */
	public boolean isStuckOrient() {
		// Stuck means the heading turned by less than 9 degrees and the speed along the seek
		// direction is at most 0.5.
		return Inter.angle(prevOrient, occ.orient) < Math.PI / 20 && !isDone() && !d_occ.waiting
				&& !(getCurrentGoal() instanceof IIdleGoal) && theUtil.le0(getVel().dot(getSeekDir()), .5);
	}

	/**
	 * Check if agent is stuck or utterly stuck.
	 * @param time
	 * @return
	 */
	public boolean isStuckForAtLeast(int time) {
		// Requires the count to reach the threshold and the current state to still be stuck.
		return stuckTime >= time && isStuckOrient();
	}

	/**
	 * An attach method which marks in an array which agent has attach to which position of the Vehicle Agent's body position
	 * @param occ OccAgent
	 * @param pos Position of this agent should be in previously computed
	 * @return
	 */
	public synchronized boolean attachAgent(OccAgent occ, Point3d pos) {
		//A quick check if they are really attached at the correct spots, this is a double check
		int index = attachedAgentsPositions.indexOf(pos);
		assert(index != -1);
		attachedAgents[index] = occ;
		indexMap.put(occ, index);
		// Attached agents are made passive so the vehicle carries them.
		occ.getOcc().isPassive = true;
		attachedAgentsCount++;

		/**
		 * Toggle Fully occupied flag and switch back to the outer points
		 */
		if (attachedAgentsCount == requiredAttachedAgentsCount) {
			isFullyOccupied = true;
			useInnerPoints = false;
		}
		return true;
	}

	/**
	 * Just a simple getter fucntion for whether the Vehicle is fully occupied.
	 * @return
	 */
	public boolean isFullyOccupied() {
		return isFullyOccupied;
	}

	/**
	 * Returns should detach flag
	 * @return
	 */
	public boolean shouldDetach() {
		return isCloseToGoal;
	}

	/**
	 * Basic detach of agent from vehicle.
	 * @param occ
	 */
	public synchronized void detachAgent(OccAgent occ) {
		for (int i = 0; i < attachedAgents.length; i++) {
			if (attachedAgents[i] != null && attachedAgents[i].equals(occ)) {
				attachedAgents[i] = null;
				attachedAgentsCount--;
				// Detaching also frees the reservation: the spot goes back to the free queue. The
				// entry in indexMap is kept.
				cancelReservation(occ);
				break;
			}
		}
	}

	/**
	 * Queues a reservation request for the agent if not all spots are reserved yet.
	 * The request is resolved on the next update.
	 * @param occ
	 */
	public synchronized void reserveSpot(OccAgent occ) {
		if (reservedSpotsCount < requiredAttachedAgentsCount)
			reservations.add(occ);
	}

	/**
	 * Methods which will be called from an agent who wants to get out of a reservation
	 * @param occ
	 * @return
	 */
	public synchronized boolean cancelReservation(OccAgent occ) {
		SortedSpot s = this.reservedSpots.get(occ);

		if (s != null) {
			// The spot returns to the free queue so a later request can reuse its id.
			this.reservedSpots.remove(occ);
			reservedSpotsCount--;
			remainingFreeAttachedAgentsPositions.add(s);
			return true;
		}

		return false;
	}

	/**
	 * Returns the spot reserved by the agent, or null if it has none
	 */
	public Point3d getReservedSpot(OccAgent occ) {
		SortedSpot s = this.reservedSpots.get(occ);
		if (s == null) {
			return null;
		}
		return attachedAgentsPositions.get(s.id);
	}

	/**
	 * Returns true if the agent is attached to this vehicle.
	 * @param occ
	 * @return
	 */
	public boolean isAttached(OccAgent occ) {
		for (int i = 0; i < attachedAgents.length; i++)
			if (attachedAgents[i] != null && attachedAgents[i].equals(occ))
				return true;
		return false;
	}

	/**
	 * Returns reservedSpotsCount > 0
	 * @return
	 */
	public boolean hasReservations() {
		return reservedSpotsCount > 0;
	}

	public Set<OccAgent> getReservedSpots() {
		return this.reservedSpots.keySet();
	}

	/**
	 * Returns true if of reserved spotcount > 0 and < required attached agents count
	 * @return
	 */
	public boolean isPartiallyReserved() {
		return reservedSpotsCount > 0 && reservedSpotsCount < requiredAttachedAgentsCount;
	}

	/**
	 * Returns true if the reserved spots count equals the required attached agents count
	 * @return
	 */
	public boolean isFullyReserved() {
		return reservedSpotsCount == requiredAttachedAgentsCount;
	}

	public int getMissingReservationCount() {
		return requiredAttachedAgentsCount - reservedSpotsCount;
	}

	public int getMissingAttachedAgentsCount() {
		return requiredAttachedAgentsCount - attachedAgentsCount;
	}

	public int getRequiredAttachedAgentsCount() {
		return requiredAttachedAgentsCount;
	}

	/**
	 * Quick query/lookup via an index map to get the absolute Position of the agent
	 * into his correct/reserved spots
	 * @param occ
	 * @return
	 */
	public synchronized Point3d getAttachedAgentsPos(OccAgent occ) {
		Integer i = indexMap.get(occ);
		assert (i != null);
		// Looks up the spot by the index saved at attach time; the agent must be attached first.
		return attachedAgentsPositions.get(i);
	}

	/**
	 * Below is a private inner class that allows a custom comparable between spot indexes
	 * associated with an agent
	 *
	 */
	private class SortedSpot implements Comparable<SortedSpot>, Serializable {
		private int id;
		private Point3d spot;

		public SortedSpot(Point3d d, int i) {
			spot = d;
			id = i;
		}

		@Override
		public int compareTo(SortedSpot o) {
			// Ids are small list indices, so subtraction cannot overflow.
			return this.id - o.id;
		}

	}

	/**
	 * VehicleBody Class, the static shape of a vehicle in its body frame.
	 */
	public class VehicleBody implements Serializable {
		/**
		 * points, point vector representing the outer body of the Vehicle
		 */
		private Point3d[] points;
		/**
		 * inner points representing the inner body of the Vehicle
		 */
		private Point3d[] innerPoints;
		/**
		 * bodyFrameOrigin is zero
		 */
		private Point3d bodyFrameOrigin;
		/**
		 * Axis-aligned bounding box of the static points
		 */
		private AABox boundingBox;
		/**
		 * Width, Length and EnclosingRadius
		 */
		private double width;
		private double length;
		private double enclosingRadius;

		/**
		 * Pivot of rotation, at the body frame origin
		 */
		private Point3d pivot;
		/**
		 * MinWidth
		 */
		private double minWidth;

		/**
		 * Forward direction in the body frame.
		 */
		private Vector3d staticDir;
		/**
		 * Positions of the attach spots in the body frame.
		 */
		private ArrayList<Point3d> staticAttachedAgentsPositions= new ArrayList<Point3d>();
		/**
		 * Body type whose outline is used as the inner points.
		 */
		private BodyType innerBodyType;

		/**
		 * Constructor for Vehicle Body which sets up the dimensions, points and attach spots for the given type.
		 * @param type
		 */
		public VehicleBody(BodyType type) {

			this.pivot = new Point3d(0, 0, 0);
			this.staticDir = new Vector3d(1, 0, 0);

			boolean populatePoints = true;

			// Dimensions are relative to the body frame origin.
			switch (type) {
			case SMALL:
				this.width = 0.5;
				this.length = 1;
				break;
			case BIG:
				this.width = 1;
				this.length = 2;
				break;
			case SQUARE:
				this.width = 0.5;
				this.length = 0.5;
				break;
			case COUPLE:
				this.width = 1;
				this.length = 0.5;
				break;
			case LONG:
				this.width = 0.5;
				this.length = 2;
				break;
			case WHEELCHAIR_SINGLE:
				this.width = 0.76;
				this.length = 1.32;
				break;
			case WHEELCHAIR_PUSHED:
				this.width = 0.76;
				this.length = 1.72;
				// One pusher spot 0.15 inside the rear edge: -(0.86 - 0.15) = -0.71.
				this.staticAttachedAgentsPositions.add(new Point3d(-(length / 2 - 0.15), 0, 0));
				this.innerBodyType = BodyType.WHEELCHAIR_SINGLE;
				break;
			case BED:
				this.width = 1;
				this.length = 2.15;
				break;
			case BED_WITH_2_NURSES:
				this.width = 1;
				this.length = 2.75;
				// Spots at each end 0.15 inside the edge: 2.75/2 - 0.15 = 1.225.
				double endOffset2 = (length / 2 - 0.15);
				this.staticAttachedAgentsPositions.add(new Point3d(endOffset2, 0, 0));
				this.staticAttachedAgentsPositions.add(new Point3d(-endOffset2, 0, 0));
				innerBodyType = BodyType.BED;
				break;
			case BED_WITH_3_NURSES:
				this.width = 1;
				this.length = 2.75;
				double endOffset3 = (length / 2 - 0.15);
				this.staticAttachedAgentsPositions.add(new Point3d(endOffset3, 0, 0));
				this.staticAttachedAgentsPositions.add(new Point3d(-endOffset3, 0, 0));
				// The third spot sits on the side, 0.5 from the centre line.
				this.staticAttachedAgentsPositions.add(new Point3d(0, 0.5, 0));
				innerBodyType = BodyType.BED;
				break;
			case TRIANGLE:
				populatePoints = false;
				this.points = new Point3d[3];
				points[0] = new Point3d(0.25, 0, 0);
				points[1] = new Point3d(-0.25, -0.25, 0);
				points[2] = new Point3d(-0.25, 0.25, 0);
				this.width = .5;
				this.length = .5;
				break;

			case TANK:
				populatePoints = false;
				this.points = new Point3d[5];
				this.points[0] = new Point3d(-0.5, -0.25, 0);
				this.points[1] = new Point3d(0.5, -0.25, 0);
				this.points[2] = new Point3d(0.75, 0, 0);
				this.points[3] = new Point3d(0.5, +0.25, 0);
				this.points[4] = new Point3d(-0.5, 0.25, 0);
				this.width = 1;
				this.length = 1.25;
				break;

			}

			// Types that do not set their own outline get a rectangle centred on the origin,
			// listed counter-clockwise.
			if (populatePoints) {
				int k = 0;
				this.points = new Point3d[4];
				points[k++] = new Point3d(-length / 2, -width / 2, 0);
				points[k++] = new Point3d(length / 2, -width / 2, 0);
				points[k++] = new Point3d(length / 2, width / 2, 0);
				points[k++] = new Point3d(-length / 2, width / 2, 0);
			}

			// Half the diagonal of the width by length rectangle, e.g. 0.5 * sqrt(1 + 7.5625) ≈
			// 1.46 for a 2.75 bed.
			enclosingRadius = Math.sqrt(width * width + length * length) / 2;
			boundingBox = new AABox(this.points);
			bodyFrameOrigin = new Point3d(0, 0, 0);
			computeMinWidth();

			// If there are inner points with specific innerBodyType specified in constructor, generate them
			if (innerBodyType != null) {
				generateInnerPoints();
			}
		}

		/**
		 * Generates the inner points from the static points of the inner body type.
		 */
		private void generateInnerPoints() {
			// Builds a separate body of the inner type and keeps only its outline. The inner type
			// must have no inner type of its own, or this would recurse.
			innerPoints = new VehicleBody(innerBodyType).getStaticPoints();
		}

		public int getRequiredAttachedAgentsCount() {
			// The number of required agents is the number of attach spots, so types with no spots
			// need none.
			return this.staticAttachedAgentsPositions.size();
		}

		/**
		 * Computes the width through the pivot, perpendicular to the static direction
		 */
		private void computeMinWidth() {
			// The vector perpendicular to the forward direction in the xy plane; rays both ways
			// from the pivot give the full width across the body.
			Vector3d u = new Vector3d(-staticDir.y, staticDir.x, staticDir.z);
			Point3d hit1 = Inter.rayPolygonIntersectClosest(pivot, u, points);
			u.negate();
			Point3d hit2 = Inter.rayPolygonIntersectClosest(pivot, u, points);
			this.minWidth = hit1.distance(pivot) + hit2.distance(pivot);
		}

		/**
		 * Return minWidth
		 * @return
		 */
		public double getMinWidth() {
			return this.minWidth;
		}
		/**
		 * Get static points
		 * @return
		 */
		public Point3d[] getStaticPoints() {
			return this.points;
		}
		/**
		 * Gets body frame origin
		 * @return
		 */
		public Point3d getBodyFrameOrigin() {
			return this.bodyFrameOrigin;
		}
		/**
		 * Gets the boundingbox of the agent
		 * @return
		 */
		public AABox getStaticBoundingBox() {
			return boundingBox;
		}
		/**
		 * Gets width of the agent
		 * @return
		 */
		public double getWidth() {
			return width;
		}
		/**
		 * Gets length of the agent
		 * @return
		 */
		public double getLength() {
			return length;
		}

		public double getEnclosingRadius() {
			return enclosingRadius;
		}

		public Point3d getPivot() {
			return pivot;
		}
		/**
		 * Gets the innerpoints
		 * @return
		 */
		public Point3d[] getStaticInnerPoints() {
			return innerPoints;
		}

		public ArrayList<Point3d> getStaticAttachedAgentsPositions() {
			return this.staticAttachedAgentsPositions;
		}
	}
}
