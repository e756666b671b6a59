/*
 * Scores candidate steering directions against nearby occs, each score being a pair of cost and
 * allowed speed, and decides which of two occs yields in congestion. The constructor fixes, once
 * per instance, whether the occ seeks with top priority. getCost reads that flag, runs a rotation
 * check for vehicles, asks senses for the nearest occ hits along the direction and turns the
 * nearest one into a cost through getTransientCost and getCost1, optionally collecting blockers
 * into the caller's list. getFreePass walks a blocker array through OccPriority and the private
 * compare and compareSeekingOccs chain to grant or refuse a free pass.
 */
package inferno.sim.steering.inverse;

import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.Inter;
import inferno.geom.Util;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AvoidOccs implements Serializable
{
	/**
	 * Passed as the filter id to each senses query in this class.
	 */
	public static final int FILTERID = -1348979970;
	private static final boolean USE_INACCURATE_COST = true;
	/**
	 * Set only in the constructor; when true, a null direction costs .75 or 1 in getCost, and in
	 * getTransientCost a sensed direction against the seek tangent costs 1.
	 */
	private final boolean d_highestPriorityForSeek;
	/**
	 * When false, getTransientCost returns null for any direction with positive cost, and getCost
	 * passes that null on.
	 */
	private boolean d_reportCost;
	/**
	 * Selects the vehicle-only paths: cost .75 rather than 1 for a null direction, and the
	 * rotation collision test.
	 */
	private boolean isVehicle;

	static final long serialVersionUID = 1L;
	/**
	 * Decides once, when built, whether this occ may seek with top priority. Any near occ ahead of
	 * the seek direction that is within separation distance and does not rank below this one
	 * (compare >= 0) clears the flag; an occ that does not seek (idle) never has it.
	 */
	public AvoidOccs(KB kb, OccInfo oi, Senses senses, SeekInfo si, double sepScale, boolean reportCost)
	{
		d_reportCost = reportCost;
		OccAgent oa = oi.oa;
		isVehicle = oa instanceof VehicleAgent;
		
		// not highest priority if a near occ ahead, within separation distance, does not yield
		boolean highestPriorityForSeek; 
		// With no seek direction the flag stays false.
		if (si.seekDir != null)
		{
			Vector3d seekDir = si.seekDir;
			highestPriorityForSeek = true;
			Vector3d d = new Vector3d();
			for (OccAgent oa2 : senses.getNearOccs(FILTERID, oi))
			{
				d.sub(oa2.getPos(), oa.getPos());
				// The gap is centre distance minus both radii, e.g. occs 2 apart with radii 0.3
				// and 0.25 leave a gap of 1.45, which must be below the separation distance.
				if ((d.dot(seekDir) > 0
						&& oa2.getPos().distance(oa.getPos()) - oi.radius - oa2.getCollisionRadius() < IdleSeparation.getSepDist(kb, oi, si, oa2, sepScale)
						&& InvSteerUtil.compare(kb, oi, oa2) >= 0))
				{
					highestPriorityForSeek = false;
					break;
				}
			}
		}
		else
			highestPriorityForSeek = false;
		
		d_highestPriorityForSeek = highestPriorityForSeek;
	}
	
	/**
	 * Appends, for each near occ already touching (2d distance within both radii plus 0.01), the
	 * direction perpendicular to the line between the centres, turned to the side that agrees with
	 * seekDir. Example: other on +x gives r (1,0), turned to (0,1), negated to (0,-1) if seekDir
	 * points toward -y.
	 */
	public void getAdditionalDirs(KB kb, OccInfo oi, SeekInfo si, Senses senses, List<Vector3d> dirs)
	{
		if (!si.seeking)
			return;
		OccAgent oa = oi.oa;
		Point3d pos = oa.getPos();
		for (OccAgent other : senses.getNearOccs(FILTERID, oi))
		{
			double dist = Util.dist2d(pos, other.getPos());
			if (dist > oi.radius + other.getCollisionRadius() + .01)
				continue;
			Vector3d r = Util.vector2d(pos, other.getPos());
			// Coincident centres give no line to turn, so they are skipped.
			if (Util3D.safeNormalize(r, 1e-6) == 0)
				continue;
			r.set(-r.y, r.x, 0);
			if (Util.dot2d(r, si.seekDir) < 0)
				r.negate();
			dirs.add(r);
		}
	}
	
	/**
	 * Own radius, plus separation and stop distance at current speed, plus the larger of the stop
	 * distance at top total speed and current speed times collisionResponseTime. Example: radius
	 * 0.25, sepDist 0.5, stop 0.2, top stop 0.6, reaction 0.8 gives 1.75.
	 */
	public static double getSensingRadius(KB kb, OccInfo oi, double sepDist)
	{
		double vel = oi.cache.currVel;
		double minHitDist = oi.radius + getMinHitDist(kb, oi.oa, vel, true, sepDist);
		double vel2 = OccAgent.getTotalMaxVel(kb, oi.oa.getOcc());
		return minHitDist + getMaxHitDist(kb, oi.oa, vel, vel2);
	}
	
	private static double getMinHitDist(KB kb, OccAgent oa, double vel, boolean sep, double sepDist)
	{
		return (sep ? sepDist : 0) + OccAgent.calcStopDist(vel, oa.getMaxStopAccel(kb));
	}
	
	private static double getMaxHitDist(KB kb, OccAgent oa, double vel, double vel2)
	{
		return Math.max(OccAgent.calcStopDist(vel2, oa.getMaxStopAccel(kb)), vel * oa.getOcc().collisionResponseTime);
	}
	
	/**
	 * Returns {cost, max speed}, or null when getTransientCost declines to report a blocked
	 * direction.
	 */
	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo si, Vector3d dir, boolean sep, double sepDist, List<OccAgent> blockingOccs)
	{
		if (dir == null && d_highestPriorityForSeek)
		{
			if (isVehicle )
			{
				return new double[]{.75, 0};
			}
			else
			{
				return new double[]{1, 0};
			}
		}
		
		if (isVehicle)
		{
			// An exact reversal (angle PI) skips the rotation test; findRotationCollision returns
			// false for a null dir, so such a dir falls through.
			if ((dir == null || Inter.angleAbs(oi.oa.getDirFacing(), dir) != Math.PI) && findRotationCollision(kb,oi, dir, 0, 5))
				return new double[]{1,0};
		}
		
		List<Pair<OccAgent, Double>> out = new ArrayList<Pair<OccAgent, Double>>(2);
		senses.senseNearestOccHits(kb, FILTERID, oi, dir, out, null);
		
		
		double[] locCost = getTransientCost(kb, oi, si, dir, out, sep, sepDist, blockingOccs);
		if (locCost == null)
			return null;
		// Zero path cost with cache.maxVel as cap: summing leaves locCost's cost as is, and the
		// min caps its speed at maxVel.
		double[] pathCost = new double[]{0, oi.cache.maxVel};
		
		double[] cost = {pathCost[0]+locCost[0],
				Math.min(locCost[1], pathCost[1])};		
		
		return cost;
	}
	
	private static double[] getCost(KB kb, OccInfo oi, SeekInfo si, OccAgent other, double otherDist)
	{
		// Cost falls as the other occ's speed approaches the distance: speed 1 at distance 4 gives
		// 0.75 before clamping.
		double cost = 1-(other.getOcc().vel.length()/otherDist);
		cost = InvSteerUtil.clampCost(cost);
		return new double[]{cost, oi.cache.maxVel};
	}
	
	/**
	 * Only the first hit sets the cost; later hits matter only for blocker collection.
	 */
	private double[] getTransientCost(KB kb, OccInfo oi, SeekInfo si, Vector3d dir,
			List<Pair<OccAgent, Double>> hits, boolean sep, double sepScale, List<OccAgent> blockingOccs)
	{
		if (hits.isEmpty())
			return new double[]{0, oi.cache.maxVel};
		Pair<OccAgent, Double> nearest = hits.get(0);
		double hitDist = getHitDist(kb, oi, dir, nearest.v1, nearest.v2);
		Vector3d tangent = si.seekCurve.getTangent(0);
		// Speed cap for this direction, handed to getCost as the top speed for the ramp's far end.
		double maxVel = OccAgent.getMaxVel(kb, oi.oa.getOcc(), dir);
		double[] cost = getCost(kb, oi, si, nearest.v1, hitDist, sep, sepScale, maxVel);
		// Checked before the zero-cost return, so even a sensed hit giving zero cost still costs 1
		// against the tangent.
		if (d_highestPriorityForSeek && tangent.dot(dir) < 0)
			return new double[]{1, cost[1]};
		// Occs that add no cost are never recorded as blockers.
		if (cost[0] == 0)
			return cost;
		// Null skips collection; the contains checks keep the list free of duplicates.
		if (blockingOccs != null)
		{
			if (!blockingOccs.contains(nearest.v1))
				blockingOccs.add(nearest.v1);
			if (cost[0] >= 1)
			{
				// also collect the following occs as long as they block completely
				for (int i = 1; i < hits.size(); i++)
				{
					Pair<OccAgent, Double> hit = hits.get(i);
					if (blockingOccs.contains(hit.v1))
						continue;
					double hitDist2 = getHitDist(kb, oi, dir, hit.v1, hit.v2);
					if (!(getCost(kb, oi, si, hit.v1, hitDist2, sep, sepScale, maxVel)[0] >= 1))
						break;
					blockingOccs.add(hit.v1);
				}
			}
		}
		if (!d_reportCost)
			return null;
		return cost;
	}
	
	public static double[] getCost(KB kb, OccInfo oi, SeekInfo si, OccAgent blocker, double blockerDist,
			boolean sep, double sepScale, double vel)
	{
		return getCost1(kb, oi, si, blocker, blockerDist, sep, sepScale, vel);
	}
	
	private static double[] getCost1(KB kb, OccInfo oi, SeekInfo si, OccAgent blocker, double blockerDist,
			boolean sep, double sepScale, double vel)
	{
		// A blocker at zero distance blocks fully with speed 0.
		if (theUtil.eq0(blockerDist, 1e-6))
			return new double[]{1, 0};
		// Separation only applies when this occ does not outrank the blocker.
		sep = sep && InvSteerUtil.compare(kb, oi, blocker) >= 0;
		
		double vel2 = oi.cache.currVel;
		if (sep)
		{
			double sepDist = IdleSeparation.getSepDist(kb, oi, si, blocker, sepScale);
			double minHitDist = getMinHitDist(kb, oi.oa, vel2, sep, sepDist);
			// Cost is 1 at minHitDist and 0 at minHitDist plus the max hit distance, interpolated
			// by KnownFuncs.linInterp at blockerDist.
			double cost = KnownFuncs.linInterp(minHitDist, 1, minHitDist + getMaxHitDist(kb, oi.oa, vel2, vel), 0, blockerDist);
			cost = InvSteerUtil.clampCost(cost);
			
			double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, Math.max(0, blockerDist-minHitDist));
			return new double[]{cost, maxVel};
		}
		// Cost is own stop distance over blocker distance: stop 0.5 at distance 2 gives 0.25; the
		// 1e-6 floor keeps the speed passed in above zero.
		double cost = OccAgent.calcStopDist(Math.max(1e-6, oi.cache.currVel), oi.oa.getMaxStopAccel(kb)) / blockerDist;
		cost = InvSteerUtil.clampCost(cost);
		double maxVel = InvSteerUtil.getMaxVelToStop(kb, oi, blockerDist);
		return new double[]{cost, maxVel};
	}
	
	private static double[] getCost2(KB kb, OccInfo oi, SeekInfo si, OccAgent blocker, double blockerDist,
			boolean sep, double sepScale, double vel)
	{
		if (theUtil.eq0(blockerDist, 1e-6))
			return new double[]{1, 0};
		sep = sep && InvSteerUtil.compare(kb, oi, blocker) >= 0;
		
		if (sep)
		{
			double sepDist = IdleSeparation.getSepDist(kb, oi, si, blocker, sepScale);
			// Separation shortens the distance handed to InvSteerUtil.getCost, floored at 0.
			blockerDist = Math.max(0, blockerDist-sepDist);
		}
		return InvSteerUtil.getCost(kb, oi, blockerDist);
	}
	
	/**
	 * Non-positive distance gives 0; a null dir gives infinity; otherwise otherDist times
	 * cache.maxVel, floored at 0.
	 */
	public static double getHitDist(KB kb, OccInfo oi, Vector3d dir, OccAgent other, double otherDist)
	{
		if (otherDist <= 0)
			return 0;
		if (dir == null)
			return Double.POSITIVE_INFINITY;
		return Math.max(0, oi.cache.maxVel*otherDist);
	}
	
	/**
	 * Refuses a pass at the first blocker that either compares above this occ by OccPriority or
	 * ties it and wins compare; otherwise passes.
	 */
	public static FreePassResult getFreePass(KB kb, OccAgent oa, Senses senses, OccAgent[] blocker, SeekInfo si,
			boolean ignoreCongestion)
	{
		if (ignoreCongestion)
			return FreePassResult.pass();
		if (blocker.length == 0)
			return FreePassResult.pass();
		double pri = oa.getOcc().priority;
		Predicate prip = InvSteerUtil.getRaisedPriorityFilter(oa);
		for (int i = 0; i < blocker.length; i++)
		{
			OccAgent other = blocker[i];
			Predicate otherp = InvSteerUtil.getRaisedPriorityFilter(other);
			int cmp = OccPriority.compare(oa, pri, prip, other, other.getPriority(kb), otherp);
			if (cmp > 0)
				return FreePassResult.noPass(other);
			if (cmp >= 0 && compare(kb, oa, senses, si, other) >= 0)
				return FreePassResult.noPass(other);
		}
		return FreePassResult.pass();
	}
	
	/**
	 * A waiting occ a always yields; a waiting b yields to a only when getYieldToIdler is false;
	 * seeking order comes next, strict priority breaks ties.
	 */
	private static int compare(KB kb, OccAgent a, Senses senses, SeekInfo si, OccAgent b)
	{
		if (a.isWaiting())
			return 1;
		if (b.isWaiting())
			return (InvSteerUtil.getYieldToIdler(kb, a, b) ? 1 : -1);

		int cmp = compareSeekingOccs(kb, a, senses, si, b);
		if (cmp == 0)
		{
			double apri = a.getPriority(kb);
			double bpri = b.getPriority(kb);
			cmp = OccPriority.compareStrict(apri, bpri);
		}
		return cmp;
	}
	
	/**
	 * Positive means other goes first (oa yields), as getFreePass reads it. Leaving the goal space
	 * wins first, then having a seek direction, then counterflow and raised priority, and finally
	 * who reaches the crossing of the two seek lines sooner.
	 */
	private static int compareSeekingOccs(KB kb, OccAgent oa, Senses senses, SeekInfo si, OccAgent other)
	{
		boolean oaLeaving = InvSteerUtil.isLeavingGoalSpace(kb, oa, other);
		boolean otherLeaving = InvSteerUtil.isLeavingGoalSpace(kb, other, oa);
		if (oaLeaving && !otherLeaving)
			return 1;
		if (otherLeaving && !oaLeaving)
			return -1;
		
		Vector3d oaDir = si.seekDir;
		Vector3d otherDir = senses.getSeekDir(other);
		
		if (oaDir == null && otherDir == null)
			return 0;
		if (oaDir == null)
			return 1;
		if (otherDir == null)
			return -1;
		
		// Other's raised priority holds while its start time lies after the current sim time.
		boolean otherRaise = InvSteerUtil.getSteerMeta(other).tRaisedPriorityBegin > kb.getCurrentSimTime();
		boolean counterflow = senses.getCounterflowStatus(kb, oa, si, other, otherDir);
		if (counterflow)
		{
			if (otherRaise)
				return -1;
			boolean oaMoving = theUtil.gt0(oa.getVel().lengthSquared(), 1e-12);
			boolean otherMoving = theUtil.gt0(other.getVel().lengthSquared(), 1e-12);
			if (oaMoving && !otherMoving)
				return -1;
			if (!oaMoving && otherMoving)
				return 1;
			// If neither occ moves in counterflow, oa goes first, so both sides do not wait for
			// each other.
			if (!oaMoving && !otherMoving)
				return -1;
		}
		
		// ts hold each seek line's parameter at closest approach; both positive means the crossing
		// is ahead of both, and the larger parameter yields.
		double[] ts = Inter3D.lineLineProximityT(oa.getPos(), oaDir, other.getPos(), otherDir, 1e-6);
		if (ts != null && ts[0] > 0 && ts[1] > 0)
		{
			if (otherRaise)
				return -1;
			return Double.compare(ts[0], ts[1]);
		}
		
		// oad measures how far oa's seek points at other, otherd how far other's points back at
		// oa; e.g. 0.8 and 0.5 give a positive result, so oa yields.
		Vector3d r = Util3D.vectorN(oa.getPos(), other.getPos());
		if (counterflow)
		{
			if (otherRaise)
				return -1;
			double oad = r.dot(oaDir);
			if (oad > 0)
			{
				double otherd = -r.dot(otherDir);
				return Double.compare(oad, otherd);
			}
			else
				return -1;
		}
		else
		{
			double oad = r.dot(oaDir), otherd = -r.dot(otherDir);
			if (oad > 0 && otherd > 0)
				return Double.compare(oad, otherd);
			else
				return (int)Math.signum(oad);
		}
	}
	
	private static Object getGoal(OccAgent oa)
	{
		List goal = oa.getOcc().goal;
		int ix = oa.getGoalIx();
		// Out-of-range goal index gives null.
		return (ix >= 0 && ix < goal.size() ? goal.get(ix) : null);
	}
	
	/**
	 * A pass carries a null avoidOcc; a refusal names the occ to avoid.
	 */
	public static class FreePassResult
	{
		public final boolean freePass;
		public final OccAgent avoidOcc;
		
		private FreePassResult(boolean p, OccAgent o)
		{
			freePass = p;
			avoidOcc = o;
		}
		
		public static FreePassResult noPass(OccAgent oa)
		{
			return new FreePassResult(false, oa);
		}
		
		public static FreePassResult pass()
		{
			return new FreePassResult(true, null);
		}
	}
	
	/**
	 * Turns the body polygon from the current facing toward dir in PI/20 steps, shifting it by dir
	 * times rampLength each step, and reports the first pose that hits an occ. With rampLength 0
	 * no displacement builds up, so a PI/2 turn tests 9 poses and stops when PI/20 remains.
	 */
	private boolean findRotationCollision(KB kb, OccInfo oi, Vector3d dir, double rampLength, double maxDisplacement) {
		OccAgent oa  = oi.oa;
			
		Vector3d oriFacing = new Vector3d(oa.getDirFacing());
		if (oriFacing == null || dir == null)
			return false;

		double turnAngle = Inter.angle(oriFacing, dir);

				PolygonShape rotShape = new PolygonShape(oa.getOcc().bodyShape.getCenter(),
						((VehicleAgent) oa).getUpdatedPoints(oa.getPos(), oriFacing), oriFacing, oa.getId(),
						((PolygonShape) oa.getOcc().bodyShape).getHeight());

		double nominalAngle  = Math.PI / 20;
		double deltaRotate = turnAngle > 0 ? nominalAngle : -nominalAngle;

				Vector3d deltaSeek = new Vector3d(dir);
				deltaSeek.scale(rampLength);
				double actualDisplacement = 0;
				while (Math.abs(turnAngle) > Math.abs(deltaRotate) && actualDisplacement < maxDisplacement) {

					Point3d pos = new Point3d(rotShape.getCenter());
					pos.add(deltaSeek);
					actualDisplacement += pos.distance(rotShape.getCenter());
					rotShape = rotShape.translateToAndRotate(pos, deltaRotate);

					Vector3d rotDir = rotShape.getDir();
					// Cross and dot of the rotated facing with dir give the signed remaining turn
					// through atan2.
					double dx = rotDir.x * dir.y - rotDir.y * dir.x;
					double dy = rotDir.x * dir.x + rotDir.y * dir.y;
					turnAngle = Math.atan2(dx, dy);

					// A vehicle with a free pass tests only against the raised-priority filter.
					Predicate collisionFilter = ((VehicleAgent) oa).getFreePass() ? oi.raisedPriorityFilter
							: oi.collisionFilter;
					if (rotShape.testCollisionOccs(kb, rotShape.getEnclosingRadius() / 10, collisionFilter, oi.oa)) {
						return true;
					}

				}
		return false;
	}

}
