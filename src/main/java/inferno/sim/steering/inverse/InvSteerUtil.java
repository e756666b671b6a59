/*
 * Static helpers for the inverse-steering layer. They build candidate headings by rotating a
 * direction about the agent's floor normal, and they build a three-point curve from the agent to
 * the path's seek point. They also turn braking distance and reaction time into speed limits and
 * costs. The rest compare agent priorities and goal spaces and estimate Fruin density from
 * neighbors and from walls. Speed and cost helpers read the snapshot speeds in OccInfo.cache, so
 * they describe the state at the moment that snapshot was taken.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.GoalUtil;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.geom.Inter;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix3d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class InvSteerUtil {

	/**
	 * Limits a cost to [0,1]; a NaN fails both tests and comes back unchanged.
	 */
	public static double clampCost(double cost) {
		if (cost > 1) {
			cost = 1;
		} else if (cost < 0) {
			cost = 0;
		}
		return cost;
	}

	/**
	 * Builds one heading per entry in angles by rotating baseDir, after Util.projectAlongZ onto
	 * the current triangle's plane, about that triangle's normal. A NaN angle yields a null slot.
	 * An angle of 0 reuses the projected vector itself, so every zero slot shares that one
	 * instance.
	 */
	public static Vector3d[] generateSampleDirs(KB kb, OccAgent agent, Vector3d baseDir, double[] angles) {
		TriPoint loc = agent.getLoc();
		Vector3d seekDir2 = Util.projectAlongZ(loc.tri.plane, baseDir);

		// One axis-angle and one matrix serve as scratch for every rotation in the loop.
		AxisAngle4d aa = new AxisAngle4d();
		Matrix3d rot = new Matrix3d();
		Vector3d[] out = new Vector3d[angles.length];
		for (int i = 0; i < angles.length; i++) {
			double angle = angles[i];
			if (Double.isNaN(angle)) {
				out[i] = null;
			} else if (angle == 0) {
				out[i] = seekDir2;
			} else {
				out[i] = rotateVec(seekDir2, loc.tri.normal, angle, aa, rot);
			}
		}
		return out;
	}

	/**
	 * The axis-angle and matrix arguments are overwritten as scratch. The input vector is left as
	 * is and the rotated result is a new object; the angle is in radians about axis, as vecmath
	 * defines it.
	 */
	public static Vector3d rotateVec(Vector3d vec, Vector3d axis, double angle, AxisAngle4d outAA, Matrix3d outRot) {
		outAA.set(axis, angle);
		outRot.set(outAA);

		Vector3d out = new Vector3d();
		outRot.transform(vec, out);
		return out;
	}

	public static SeekCurve generateSeekCurve(KB kb, OccAgent agent, PathFollow goal) throws LostException {
		// Planning runs first so that the planner, its edge filter and the seek point read below
		// reflect the current path.
		goal.planPath(kb, agent);

		Predicate<WingedEdge> pred = goal.getPathPlanner().getTransientEdgeFilter(kb, agent);

		TriPoint loc = agent.getLoc();
		TriPoint seekPt = goal.getSeekPt();
		// The seek point is moved to the agent's height so the whole curve lies in one horizontal
		// plane, which the assertion below checks.
		Point3d seekPt2 = new Point3d(seekPt.p.x, seekPt.p.y, loc.p.z);
		Vector3d seekDir = SteerUtil.getPredictDir(kb, agent, goal);
		seekDir.z = 0;
		Util.safeNormalize(seekDir, 1e-9);

		final double EPS = 1e-6;

		// Polygon bodies get a looser arrival tolerance of 0.1 per coordinate; other bodies use
		// 1e-6.
		double margin = 1e-6;
		if (agent.getOcc().bodyShape instanceof PolygonShape) {
			margin = 1e-1;
		}

		// Already at the seek point: a unit straight segment along the predicted direction
		// replaces the curve.
		if (loc.p.epsilonEquals(seekPt2, margin)) {
			return Util.generateSeekCurve(kb, agent, new LineSeg3D(loc.p, Util3D.add(loc.p, seekDir)), pred);
		} else {
			final double d = 0.391;

			final double dist = seekPt2.distance(loc.p);
			// For non-polygon bodies the control point sits behind the seek point along seekDir by
			// 0.391 of the distance, capped at two radii; e.g. dist 10 and radius 0.25 give
			// min(3.91, 0.5) = 0.5.
			double distFromSeekPt = Math.min(d * dist, agent.getRadius() * 2);
			Point3d p0 = loc.p;
			Point3d p2 = seekPt2;
			Point3d p1 = null;
			if (agent.getOcc().bodyShape instanceof PolygonShape) {
				// Within one body length the control point collapses onto the seek point, so the
				// curve has no bend.
				if (p0.distance(p2) <= agent.getOcc().bodyShape.getLength()) { // dist not enough
					p1 = p2;
				} else {
					boolean done = false;
					double reachBackFactor = 1.5;
					// The direction predicted two body lengths ahead, flattened and normalized,
					// orients the body at the control point.
					final Vector3d pivotEigenVector = SteerUtil.getPredictDir(kb, agent, goal, 2 * agent.getOcc().bodyShape.getLength());
					pivotEigenVector.z = 0;
					Util.safeNormalize(pivotEigenVector, 1e-9);
					Vector3d invPivotEigenVector = new Vector3d(pivotEigenVector);
					// The control point lies 1.5 body lengths back from the seek point.
					p1 = Util3D.sub(p2, Util3D.scale(pivotEigenVector, reachBackFactor * agent.getOcc().bodyShape.getLength()));

					// If the agent is nearer the seek point than the control point is, the long
					// reach-back is dropped; e.g. length 2 puts p1 3 away, so an agent 2.5 away
					// falls back.
					if (p0.distance(p2) < p1.distance(p2)) {// still not
															// enough
						done = true;
					} else {// max distance agent should get is the its length

						// The body is placed at p1, turned from its facing to the pivot direction,
						// and tested against walls with a tolerance of a fifth of its enclosing
						// radius; a hit also drops the long reach-back.
						final double rotAngle = Inter.angle(((PolygonShape) agent.getOcc().bodyShape).getDir(), invPivotEigenVector);
						if (((PolygonShape) agent.getOcc().bodyShape).translateToAndRotate(p1, rotAngle)
								.testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
							done = true;
						}
					}

					// The fallback puts the control point one unit back along the pivot direction;
					// if the body still hits walls there, the point collapses onto the seek point.
					if (done) {// test to see if we still cannot reach
								// backward towards seek pt
						p1 = Util3D.sub(p2, invPivotEigenVector);

						final double rotAngle = Inter.angle(((PolygonShape) agent.getOcc().bodyShape).getDir(), invPivotEigenVector);
						if (((PolygonShape) agent.getOcc().bodyShape).translateToAndRotate(p1, rotAngle)
								.testCollisionWalls(kb, agent.getOcc().bodyShape.getEnclosingRadius() / 5.0)) {
							p1 = p2;
						}
					}
				}
			} else {
				p1 = Util3D.sub(p2, Util3D.scale(seekDir, distFromSeekPt));
			}

			assert (theUtil.eq(p0.z, p1.z, EPS) && theUtil.eq(p0.z, p1.z, EPS) && theUtil.eq(p0.z, p2.z, EPS));
			return Util.generateSeekCurve(kb, agent, Util.newCurve(p0, p1, p2), pred);
		}

	}

	/**
	 * Shared default meta for agents whose last steer carried no InvSteerMeta; every such agent
	 * gets this same instance.
	 */
	private static final InvSteerMeta DEF_META = new InvSteerMeta(0, 0, Filters.rejectAll(), null, InvSteerMeta.Memento.DEFAULT);

	public static InvSteerMeta getSteerMeta(OccAgent oa) {
		Steer prev = oa.getLastSteer();
		if ((prev == null) || !(prev.meta instanceof InvSteerMeta)) {
			return DEF_META;
		}
		return (InvSteerMeta) prev.meta;
	}

	public static double getMaxVelToStop(KB kb, OccInfo neighbor, double dist) {
		return getMaxVelToStop(kb, neighbor, dist, neighbor.cache.currVel);
	}

	/**
	 * a, b and c make a root t the acceleration held over reacTime after which braking at the
	 * maximum stop acceleration A ends exactly at dist: currVel*r + 0.5*t*r² + (currVel +
	 * t*r)²/(2A) = dist. With reacTime 0 the leading coefficient is zero, solveQuadratic fails and
	 * 0 is returned. Example: A 1, r 1, currVel 0, dist 1 give a 0.5, b 0.5, c -1 and roots 1 and
	 * -2. So t is 1, and if start acceleration exceeds 1, v is 1 before the cap.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo neighbor, double dist, double currVel, double reacTime) {
		if (dist == 0) {
			return 0;
		}

		final double acc1 = neighbor.oa.getMaxStopAccel(kb);
		final double k = 0.5 * reacTime * reacTime;
		final double a = k / acc1;
		final double b = currVel * reacTime / acc1 + k;
		final double c = currVel * reacTime + 0.5 * currVel * currVel / acc1 - dist;

		final double EPS = 1e-9;

		double[] roots = solveQuadratic(a, b, c, EPS);
		if (roots == null) {
			return 0;
		}

		double maxT;
		{
			maxT = Math.max(roots[0], roots[1]);
		}

		// A zero root means the current speed, unaccelerated, leaves exactly enough room to stop.
		if (maxT == 0) {
			return currVel;
		}

		final double acc2 = neighbor.oa.getMaxStartAccel(kb);
		// A needed acceleration at or above the start acceleration returns the cached maximum
		// speed directly.
		if (maxT >= acc2) {
			return neighbor.cache.maxVel;
		}

		// Speed after accelerating at maxT for the reaction time, clamped to [0, cached maximum].
		double v = currVel + maxT * reacTime;
		if (v <= 0) {
			return 0;
		} else if (v >= neighbor.cache.maxVel) {
			return neighbor.cache.maxVel;
		}
		return v;
	}

	/**
	 * Allocating variant that returns null where the other overload returns false.
	 */
	public static double[] solveQuadratic(double a, double b, double c, double EPS) {
		double[] roots = new double[2];
		return solveQuadratic(a, b, c, EPS, roots) ? roots : null;
	}

	/**
	 * Fills roots with both solutions of a*x² + b*x + c = 0. It returns false when a is within EPS
	 * of zero, so the linear case is not solved, or when the discriminant is below -EPS. A
	 * slightly negative discriminant is treated as zero, giving a double root. roots[0] takes
	 * +sqrt, so it is the larger root when a > 0; roots needs at least two slots.
	 */
	public static boolean solveQuadratic(double a, double b, double c, double EPS, double[] roots) {
		if (theUtil.eq0(a, EPS)) {
			return false;
		}
		double disc = b * b - 4 * a * c;
		if (theUtil.lt0(disc, EPS)) {
			return false;
		}
		if (disc < 0) {
			disc = 0;
		}
		final double ihalfA = 0.5 / a;
		disc = Math.sqrt(disc);
		roots[0] = (-b + disc) * ihalfA;
		roots[1] = (-b - disc) * ihalfA;
		return true;
	}

	/**
	 * If the speed that still allows a stop within dist is below the current speed, the agent is
	 * already too fast and 0 is returned; otherwise the result is capped at the cached maximum.
	 */
	public static double getMaxVelToStop(KB kb, OccInfo neighbor, double dist, double currVel) {
		if (dist == 0) {
			return 0;
		}

		double v = OccAgent.calcMaxVelToStop(currVel, neighbor.oa.getMaxStopAccel(kb), dist);
		if (v < currVel) {
			return 0;
		}
		return Math.min(v, neighbor.cache.maxVel);
	}

	// -----------------------------------------------------------------------------
	public static double getMaxVel(KB kb, OccInfo neighbor, double maxVel, double currVel, double dist) {
		if (dist == 0) {
			return 0;
		}

		final double startAccel = neighbor.oa.getMaxStartAccel(kb);
		final double stopAccel = neighbor.oa.getMaxStopAccel(kb);
		// Starting from rest with equal start and stop accelerations defers to the stop limit,
		// which reads the cached current speed rather than the currVel argument.
		if (currVel == 0 && startAccel == stopAccel) {
			return getMaxVelToStop(kb, neighbor, dist);
		}

		double v = OccAgent.calcMaxVel(maxVel, currVel, startAccel, stopAccel, dist);
		// If the computed limit falls below either the requested maximum or the current speed, the
		// lower of the limit and the current speed is kept.
		if ((v < maxVel) || (v < currVel)) {
			return Math.min(v, currVel);
		}
		// Otherwise the cap is the cached maximum, not the maxVel argument.
		return Math.min(v, neighbor.cache.maxVel);
	}

	/**
	 * True when the second agent stands inside the first agent's current seek goal, or when both
	 * agents' current seek goals overlap by GoalUtil.
	 */
	public static boolean isInGoalSpace(KB kb, OccAgent otherA, OccAgent otherB) {
		ISeekGoalInstance seekA = AiUtil.getCurrentSeek(otherA);
		ISeekGoalInstance seekB = AiUtil.getCurrentSeek(otherB);

		if (seekA.contains(otherB.getLoc()) || GoalUtil.overlap(kb, otherA, seekA, otherB, seekB)) {
			return true;
		}

		return false;
	}

	/**
	 * The same overlap test, but against the second agent's previous seek goal, which must exist.
	 */
	public static boolean isLeavingGoalSpace(KB kb, OccAgent otherA, OccAgent otherB) {
		ISeekGoalInstance seekA = AiUtil.getCurrentSeek(otherA);
		ISeekGoalInstance seekB = AiUtil.getPreviousSeek(otherB);

		assert seekB != null;

		if (GoalUtil.overlap(kb, otherA, seekA, otherB, seekB)) {
			return true;
		}

		return false;
	}

	public static boolean getYieldToIdler(KB kb, OccAgent otherA, OccAgent other) {
		return isInGoalSpace(kb, otherA, other) && !isGoalUrgent(kb, otherA); // otherA will yield to other agent
	}

	/**
	 * Orders the occupant in info against agent b by priority and raised-priority filter. b's
	 * filter comes from its last steer meta, so an agent without one uses the filter of DEF_META.
	 */
	public static int compare(KB kb, OccInfo a, OccAgent b) {
		return OccPriority.compare(a.oa, a.priority, a.raisedPriorityFilter, b, b.getPriority(kb), getRaisedPriorityFilter(b));
	}

	public static Predicate<OccAgent> getRaisedPriorityFilter(OccAgent oa) {
		return getSteerMeta(oa).raisedPriorityFilter;
	}

	/**
	 * Scans neighbors at the given positions (entry.v2), skipping those for which compare is
	 * negative and those behind the seek direction. Each remaining neighbor is mapped into Fruin
	 * space relative to pos and seekDir. The largest density and its neighbor are kept, and ties
	 * keep the first; with no qualifying neighbor the result is 0 and null.
	 */
	public static DensityResult getDensityFromSpacing(KB kb, OccInfo info, Point3d pos, Vector2d seekDir, List<Pair<OccAgent, Point3d>> near) {

		DensityResult dr = new DensityResult();

		Point2d fruinPos = new Point2d();
		Vector3d tmpNear = new Vector3d();
		for (int i = 0, size = near.size(); i < size; i++) {
			Pair<OccAgent, Point3d> entry = near.get(i);

			if (compare(kb, info, entry.v1) < 0) {
				continue;
			}

			Point3d posB = entry.v2;
			tmpNear.sub(posB, pos);
			tmpNear.z = 0;
			Util3D.safeNormalize(tmpNear, 1e-6);

			// skip neighbors behind the seek direction
			if (tmpNear.x * seekDir.x + tmpNear.y * seekDir.y < -1e-6) {
				continue;
			}

			KnownFuncs.toFruinSpace(pos, seekDir, posB, fruinPos);

			final double newDensVal = KnownFuncs.getFruinDensity(fruinPos.x, fruinPos.y);

			if (newDensVal > dr.density) {
				dr.density = newDensVal;
				dr.occ = entry.v1;
			}
		}

		return dr;
	}

	/**
	 * Mutable result pair; the no-argument form starts at density 0 and no occupant.
	 */
	public static class DensityResult {

		public double density;
		public OccAgent occ;

		public DensityResult() {
			this(0, null);
		}

		public DensityResult(double density, OccAgent occ) {
			this.density = density;
			this.occ = occ;
		}
	}

	/**
	 * Waiting agents report the shared zero vector, so callers must not modify the result; other
	 * agents report their velocity.
	 */
	public static Vector3d getCollisionVel(OccAgent oa) {
		return oa.getOcc().waiting ? GeomConstants.VEC3D_ZERO : oa.getVel();
	}
	
	public static double getBoundaryLayer(KB kb, OccInfo neighbor) {
		return neighbor.oa.getOcc().boundaryLayer;
	}

	/**
	 * Returns the highest Fruin density over walls within reach, or 0 when no wall qualifies.
	 */
	public static double getDensityFromWalls(KB kb, OccInfo info, Point3d pos, Vector2d seekDir, List<WingedEdge> walls) {
		double gotDens = 0;

		// Comparing squared distances lets a wall be rejected without a square root; e.g. boundary
		// layer 0.5 and radius 0.25 give range 0.75 and range2 0.5625, so a wall 0.8 away (0.64)
		// is skipped.
		final double range = getBoundaryLayer(kb, info) + info.oa.getRadius();
		/**
		 * distance from wall beyond which density cannot be more than 0 even if
		 * the part of wall in frontal area....note that side distance is not
		 * counted, so the density can be a little different, may be more or less
		 * than the exact wall density....but hopefully it should be as accurate
		 * as respective RVO wall constraint be
		 */

		final double range2 = range * range;
		Point2d pos2 = new Point2d();
		Vector3d tmpNear = new Vector3d();
		for (int i = 0, size = walls.size(); i < size; i++) {
			final WingedEdge wall = walls.get(i);

			final Point3d v1 = wall.v1().p;
			final Point3d v2 = wall.v2().p;

			double smallestDist2 = Inter2D.distSqToNearestPtOnLineSeg(v1.x, v1.y, v2.x, v2.y, pos.x, pos.y);
			if (smallestDist2 > range2) { 
				continue;
			}

			double perpt = Inter2D.nearestTOnLineSeg(pos.x, pos.y, v1.x, v1.y, v2.x, v2.y);
			Point3d nearestPoint = Util3D.linesegPoint(v1, v2, perpt);

			tmpNear.sub(nearestPoint, pos);

			if (tmpNear.x * seekDir.x + tmpNear.y * seekDir.y < -1e-6) {
				continue;
			}

			/**
			 * important: as nearestPoint can be a vertex which may have corner
			 * and stuff, so taking nearest from center of agent (the lane
			 * center) tends to put nearestPoint near the corner, so moving it
			 * along the tmpVec by distance of distance to the agent give the
			 * approximate wall point on near side.
			 */
			tmpNear.sub(nearestPoint, pos);
			// tmpNear is rebuilt, normalized and rescaled to its own length d, so nearestPoint
			// moves to pos + 2*(nearestPoint - pos); e.g. pos (0,0) and nearest (0.3,0) give
			// (0.6,0).
			final double d = pos.distance(nearestPoint);
			tmpNear.normalize();
			tmpNear.scale(d);
			nearestPoint.add(tmpNear);

			KnownFuncs.toFruinSpace(pos, seekDir, nearestPoint, pos2);

			final double densVal = KnownFuncs.getFruinDensity(pos2.x, pos2.y);

			if (densVal > gotDens) {
				gotDens = densVal;
			}
		}

		return gotDens;
	}


	/**
	 * The cost is the share of maximum speed the occupant must give up to stop within dist, given
	 * its reaction time; e.g. maxVel 1.2 and desired 0.3 give 0.75. A distance within 1e-6 of zero
	 * gives full cost 1 and speed 0. The result is not clamped here.
	 */
	public static double[] getCost(KB kb, OccInfo info, double dist) {
		if (theUtil.eq0(dist, 1e-6)) {
			return new double[] { 1, 0 };
		}

		double desiredVel = getMaxVelToStop(kb, info, dist, info.cache.currVel, info.oa.getOcc().reacTime);

		final double cost = (1 - (desiredVel / info.cache.maxVel));
		return new double[] { cost, desiredVel };
	}

	public static boolean isGoalUrgent(KB kb, OccAgent agentA) {
		final ISeekGoalInstance goal = AiUtil.getCurrentSeek(agentA);

		return goal.isUrgent(kb, agentA);
	}

}
