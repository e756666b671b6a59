package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

/**
 * Abstraction for determining roles in a lane. Agents can be: <br>
 * 1) Counter-flow agents: traveling anti-parallel to this agent<br>
 * 2) Occupants in front of this agent, not in counter-flow<br>
 * An agent in counter-flow with no occupants in front is a leader.
 * 
 * This class is not thread-safe
 */
public class LaneBehavior implements Serializable {

	// ---------------------------------------------------------------
	// CONSTANTS -----------------------------------------------------
	// ---------------------------------------------------------------

	// filter IDs for Sensors filters used by this class
	public static final int FILTERID_SHORTRANGE = -1348979970;
	/**
	 * Sensor filter keys. The long-range filter finds counter-flow candidates and the short-range
	 * filter finds occupants in front.
	 */
	public static final int FILTERID_LONGRANGE = 306155503;

	// ---------------------------------------------------------------
	// FIELDS --------------------------------------------------------
	// ---------------------------------------------------------------

	// local agent state =========
	/** local agent, traveling either with or against agents in lane */
	private OccInfo oi;

	private OccAgent agent;

	/** local agent's lane direction */
	private Vector3d dir;

	// derived state =========
	/** agents in front of agent that determine if agent is a leader */
	private Collection<OccAgent> occupantsInFront;

	/**
	 * offset from the agent to the center of occupantsInFront, set when the
	 * agent is in counter-flow
	 */
	private Vector3d center;

	/** lane contains counter-flow agents */
	private boolean isInCounterFlow;

	// PARAMETERS ===========================
	// determinant tolerances
	/**
	 * tolerance to determine occupants in agent's front:
	 * <tt>dot(agent, dir to occupant)>eps</tt>. Larger=more exclusive,
	 * <tt>range:[-1,1]</tt>
	 */
	private static final double EPS_INFRONT = toDotTol(60);

	/**
	 * tolerance to attract occupants in agent's rear via <tt>isInFront()</tt>:
	 * <tt>rear occupant tested against dot(occupant,agent)>eps</tt>.
	 * Larger=stricter ordering. For rear followers.
	 */
	private static final double EPS_SEARCH = toDotTol(90);

	/**
	 * tolerance for counter-flow agent's line of motion intersecting another
	 * occupant
	 */
	private static final double EPS_COUNTERFLOW = toDotTol(36);

	// averaging tools
	private static final double AVGSPEED_MULT = 1.0; // mult to max speed for
														// leaders,
														// <tt>range:[0,inf]</tt>
	private static final boolean CONSIDER_SPLITTING = false; // false will
																// disable
																// spacing and
																// splitting
																// considerations
	private static final double SPLIT_ANGLE = Math.PI / 3; // 60deg

	// outputs =========
	/** true if no occupants in front */
	private boolean isLeader = false;
	/** speed reported by getCost() */
	private double desiredSpeed;
	/** give right of way to this agent in collision events */
	private boolean raisedPriority = false;
	/**
	 * Rebuilt on every determineCounterFlow call. Other code reads it for cost and for high-cost
	 * occupants.
	 */
	private ArrayList<OccAgent> counterFlowAgents = new ArrayList<>();

	// local state =========
	private boolean reportCost;

	// ////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////

	/**
	 * @param reportCost
	 *            : an arg that dictates if getCost() won't return null.
	 */
	public LaneBehavior(KB kb, OccInfo oi, Senses senses, SeekInfo seekInfo, boolean reportCost) {

		this.oi = oi;
		this.reportCost = reportCost;
		agent = oi.oa;
		dir = seekInfo.seekDir;

		// find counter-flow agents
		determineCounterFlow(kb, senses, seekInfo);

		// Without reportCost, occupantsInFront and center stay null. getCost returns null before
		// it would touch them.
		if (reportCost) {
			findOccupantsInFront(senses);

			if (isInCounterFlow) {
				calculateCenter();
			}
		}
	}

	public static Senses.AgentFilter getAgentFilter(OccInfo info, SeekInfo seekInfo) {
		if (seekInfo.seekDir == null) {
			return null;
		}

		// The long-range sensor keeps only agents within 90 degrees of the seek direction, so dot
		// >= 0. It is created with radius sqrt(5) and angle pi.
		return new Senses.AgentFilter(FILTERID_LONGRANGE, new InFrontOfAgentFilter(info.oa.getPos(), seekInfo.seekDir, EPS_SEARCH), Math.sqrt(5),
				Math.PI);
	}

	private void considerSplitting() {
		// center is non-null here because calculateCenter runs only when in counter-flow.
		// CONSIDER_SPLITTING is false, so this method is not reached.
		if (dir.angle(center) > SPLIT_ANGLE) {
			isLeader = true;
			raisedPriority = true;
		} else if (!occupantsInFront.isEmpty()) {
			isLeader = false;
			raisedPriority = false;
		}
	}

	private void determineCounterFlow(KB kb, Senses senses, SeekInfo seekInfo) {
		Collection<OccAgent> near = senses.getNearOccs(FILTERID_LONGRANGE, oi);

		counterFlowAgents.clear();

		for (OccAgent neighbor : near) {
			if (isInCounterflow(kb, agent, senses, seekInfo, neighbor)) {
				// add as counter flow agent:
				counterFlowAgents.add(neighbor);
			}
		}

		isInCounterFlow = !counterFlowAgents.isEmpty();
	}

	/**
	 * whether agent <tt>b</tt> counts as counter-flow for agent <tt>a</tt>.
	 */
	private static boolean isInCounterflow(KB kb, OccAgent a, Senses senses, SeekInfo aSeek, OccAgent b) {
		// A waiting agent that this agent would yield to is not counted as counter-flow.
		if (b.isWaiting() && InvSteerUtil.getYieldToIdler(kb, a, b)) {
			return false;
		}

		final Vector3d dirB = senses.getSeekDir(b);
		// Without a known seek direction for b, b counts as counter-flow by default.
		if (dirB != null && !senses.getCounterflowStatus(kb, a, aSeek, b, dirB)) {
			return false;
		}

		return true;
	}

	private void findOccupantsInFront(Senses senses) {
		// Leader and priority are set only when in counter-flow. raisedPriority is never reset
		// here.
		isLeader = false;

		if (isInCounterFlow) {
			Collection<OccAgent> near = senses.getNearOccs(FILTERID_SHORTRANGE, oi);

			Point3d pos = this.agent.getPos();

			occupantsInFront = new ArrayList<>();
			for (OccAgent nei : near) {
				if (counterFlowAgents.contains(nei)) {
					continue;
				}

				// Occupants in front must lie within 60 degrees of the lane direction, so dot >=
				// 0.5.
				if (isInFront(pos, dir, nei.getPos(), EPS_INFRONT)) {
					occupantsInFront.add(nei);
				}
			}

			if (occupantsInFront.isEmpty()) {
				raisedPriority = true;
				isLeader = true;
			} else if (CONSIDER_SPLITTING) {
				considerSplitting();
			}
		}
	}

	// /////////////////////////// PRIVATE
	// ////////////////////////////////////////////////////////////////

	private static double toDotTol(double deg) {
		// Converts an angle to a cosine threshold for dot tests; for example 60 gives 0.5 and 90
		// gives about 0.
		return Math.cos(Math.toRadians(deg));
	}

	/**
	 * calculates a centroid direction for a counterflow agent's actions
	 * (dirVar)
	 */
	private void calculateCenter() {

		Vector3d avg = new Vector3d(0, 0, 0);
		Collection<OccAgent> successors = occupantsInFront;

		// With no occupants in front, center stays the zero vector, and angle() against it is NaN.
		if (!successors.isEmpty()) {
			for (OccAgent nei : successors) {
				avg.add(nei.getPos());
			}
			avg.scale(1.0 / successors.size());
			avg.sub(agent.getPos());
		}
		center = avg;
	}

	/**
	 * Cost of <b>not</b> traveling along the given heading. Takes in the
	 * command input for this specific behavior type (e.g. counterflow). <br>
	 * 
	 * @param heading
	 *            Can be null.
	 * @return null if <tt>!reportCost</tt>. else:<br>
	 *         <i>cost</i>: angle between heading and the center of occupants
	 *         in front if the heading leads towards a counter-flow agent, else
	 *         0 <br>
	 *         <i>desired speed</i>: desired speed of this agents, which are
	 *         defined as: <ul>
	 *         <li>leader: max speed times adjustment factor (see
	 *         {@link LaneBehavior#AVGSPEED_MULT} ) <li>else: at max speed
	 *         </ul>
	 */
	public double[] getCost(Vector3d heading) {
		if (!reportCost) {
			return null;
		}
		desiredSpeed = isLeader ? (oi.cache.maxVel * AVGSPEED_MULT) : oi.cache.maxVel;

		if (isInCounterFlow) {
			if (heading == null) {
				return new double[] { 0, desiredSpeed };
			}

			if (isLeader) {
				return new double[] { 0, desiredSpeed };
			}

			if (leadsTowardsCounterFlow(heading)) {// will intersect agent's
													// line of fire
				return new double[] { heading.angle(center), desiredSpeed };
			}

		}
		return new double[] { 0, desiredSpeed };
	}

	private boolean leadsTowardsCounterFlow(Vector3d heading) {
		Point3d pos = this.agent.getPos();

		for (OccAgent counterFlowAgent : counterFlowAgents) {
			// A heading counts as leading toward a counter-flow agent when it is within 36 degrees
			// of that agent, so dot >= cos 36, about 0.809.
			if (isInFront(pos, heading, counterFlowAgent.getPos(), EPS_COUNTERFLOW)) {
				return true;
			}
		}
		return false;
	}

	private static boolean isSameDir(Vector3d dirA, Vector3d dirB) {
		final double dot = Util.dot2d(dirA, dirB);
		return theUtil.ge0(dot, 1e-6);
	}

	/**
	 * dir should be normalized.
	 */
	private static boolean isInFront(Point3d pos, Vector3d dir, Point3d neiPos, double dotTol) {
		Vector3d neiVec = Util3D.vector(pos, neiPos);
		final double l = Util3D.safeNormalize(neiVec, 1e-6);
		// A coincident neighbour has no direction, so it is never considered in front.
		if (l == 0) {
			return false;
		}
		// Only x and y enter the dot product, so height differences do not matter.
		final double dot = Util.dot2d(dir, neiVec);
		return dot >= dotTol;
	}

	public boolean isRaisedPriority() {
		return raisedPriority;
	}

	public void updateHighCostOccupants(List<OccAgent> out) {
		if (out != null) {
			for (OccAgent nei : counterFlowAgents) {
				// Adds without duplicates; a null list is ignored.
				if (!out.contains(nei)) {
					out.add(nei);
				}
			}
		}
	}

	public boolean isInCounterFlow() {
		return isInCounterFlow;
	}

	public boolean isReportCost() {
		return reportCost;
	}

	// ----------------------------------------------------------
	private static class InFrontOfAgentFilter implements Predicate<OccAgent> {

		private final Point3d pos;
		private final Vector3d dir;

		private final double dotTol;

		public InFrontOfAgentFilter(Point3d pos, Vector3d dir, double dotTol) {
			this.pos = pos;
			this.dir = dir;

			this.dotTol = dotTol;
		}

		@Override
		public boolean test(OccAgent t) {
			return isInFront(pos, dir, t.getPos(), dotTol);
		}
	}
}
