/*
 * Chooses each tick's velocity and facing for an occupant agent by trying candidate directions and
 * summing weighted costs from several steering behaviors. steer reuses the last Steer until the
 * reaction-time update is due, then calls the outer getLowestCostDir. That method builds the
 * occupant info, senses and idle separation, runs the inner cost search, and may search again with
 * raised priority and a looser collision filter. In the inner search a CostAccum adds each
 * behavior's weighted cost to the current candidate and drops it once the total stops beating the
 * best. The seek calc in d_seek is shared by every step, and d_seek.init is called before any
 * query about separation or seek info.
 */
package inferno.sim.steering.inverse;

import inferno.data2.NavigateMeshData;
import inferno.data2.OccPriority;
import inferno.data2.PolygonShape;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.VehicleAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class NavigateMesh implements ISteeringBehavior, Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * A candidate whose total cost is at or below this stops the search, so the order of the
	 * candidate directions decides ties among cheap moves.
	 */
	private static final double LOWCOST_THRESHHOLD = .01;
	/**
	 * Here it is used only as the initial capacity of the high-cost occupant list.
	 */
	private static final int HIGH_PRIORITY_GHOST_THRESHOLD = 2;

	/**
	 * Supplies the seek cost, weights, candidate directions and field of view, and receives the
	 * door and path calls this behavior passes on.
	 */
	private ISeekCalc d_seek;
	/**
	 * Extra cost terms checked after the built-in behaviors, each with weight 1; they may also
	 * widen the occupant sensing radius.
	 */
	private ICostCalc[] d_additionalCalcs;
	/**
	 * Cached result that steer returns until d_nextSteerTime is reached.
	 */
	private Steer d_lastSteer = null;
	private double d_nextSteerTime = 0;
	
	/**
	 * additionalCalcs may be empty; the seek calc is used without a null check.
	 */
	public NavigateMesh(ISeekCalc sc, ICostCalc... additionalCalcs)
	{
		d_seek = sc;
		d_additionalCalcs = additionalCalcs;
	}
	
	/**
	 * doorCrossed, generateSeekCurve and getPathFollow all pass straight through to the current
	 * seek calc.
	 */
	@Override
	public void doorCrossed(double t, OccAgent oa, DoorQueue dq)
	{
		d_seek.doorCrossed(t, oa, dq);
	}
	
	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		return d_seek.generateSeekCurve(kb, oa);
	}
	
	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
		return d_seek.getPathFollow(oa);
	}
	
	public String getName()
	{
		return "Inverse-steering Mesh Navigation";
	}

	/**
	 * Replacing the seek calc leaves d_lastSteer cached, so the new calc first takes effect at the
	 * next scheduled recompute.
	 */
	public void setSeekCostCalc(ISeekCalc sc)
	{
		d_seek = sc;
	}

	/**
	 * Dirty when nothing has been computed yet or the sim time has reached d_nextSteerTime, within
	 * a 1.e-6 tolerance.
	 */
	private boolean isSteeringDirty(KB kb)
	{
		return d_lastSteer == null || theUtil.ge(kb.getCurrentSimTime(), d_nextSteerTime, 1.e-6);
	}

	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> classRestrictionFilter)
	{
		if (!isSteeringDirty(kb))
		{
			return d_lastSteer;
		}

		// Velocity is the chosen unit direction times the chosen speed; when no candidate passed,
		// the direction is the zero vector, so the velocity is zero.
		Dir d = getLowestCostDir(kb, oa, seekCurve, classRestrictionFilter);
		Vector3d vel = Util3D.scale(d.dir, d.speed);
		assert Util.isValid(vel);
		Vector3d goalOrient;
		// A waiting occupant faces along its motion, or keeps its current facing if it is not
		// moving.
		if (oa.isWaiting())
			goalOrient = vel.lengthSquared() == 0 ? oa.getDirFacing() : Util3D.normalize(vel);
		else
		{
			// The seek curve's tangent at its start is the reference for facing while moving.
			Vector3d seekOrient = seekCurve.curve.getTangent(0);
			if (d.orient != null)	// If behavior yielded goal orient, e.g., AvoidWalls
				goalOrient = d.orient;
			else if (false && oa.getOcc().bodyShape instanceof PolygonShape && vel.lengthSquared() == 0)
				goalOrient = oa.getDirFacing(); // polygon bodies that want to stand still retain existing orientation
			else
			{
				// Standing still faces along the seek curve; moving against it, for example vel
				// (-0.5,0,0) with tangent (1,0,0), gives goalOrient (0.5,0,0), which normalizes to
				// (1,0,0), so the occupant backs up while still facing forward.
				if (vel.lengthSquared() == 0)
					goalOrient = seekOrient;
				else
				{
					// Face along the velocity, flipped if it points against the seek curve.
					if (vel.dot(seekOrient) < 0.f)
						goalOrient = Util3D.negate(vel);
					else
						goalOrient = new Vector3d(vel);
				}
			}
			// The vector is normalized in place, so when d.orient was chosen, that same object is
			// normalized too.
			goalOrient.normalize();
		}
		// Meta that fails isValidMeta for this KB is dropped instead of being carried into the
		// Steer.
		InvSteerMeta meta = d.meta.isValidMeta(kb) ? d.meta : null;
		// Only the first avoid occ is passed on.
		d_lastSteer = new Steer(meta, vel, goalOrient, d.priority, d.squeezeFactor, d.collisionFilter,
							new OccAgent[]{d.avoidOccs.length == 0 ? null : d.avoidOccs[0]});
		// The next recompute time comes from the occupant's reaction time, which sets how long the
		// cached steer is reused.
		d_nextSteerTime = oa.calcNextUpdate(kb, oa.getOcc().reacTime);
		return d_lastSteer;
	}

	private Dir getLowestCostDir(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> classRestrictionFilter)
	{
		if (KB.DEBUG_STEERING && oa.isSelected())
			System.out.printf("Selected Agent (t=%s):%n", kb.getCurrentSimTime());

		// The first search runs at lowered priority with no collision filtering, and uses the
		// raised-priority filter stored in the agent's current meta.
		OccInfo oi = new OccInfo(oa, oa.getRadius(), OccPriority.lower(oa.getOcc().priority), Filters.acceptAll(),
				InvSteerUtil.getSteerMeta(oa).raisedPriorityFilter, new OccInfo.CachedData(kb, oa));
		d_seek.init(kb, oi, seekCurve.curve);
		IdleSeparation idleSep = d_seek.getSeparation(kb, oa);
		SeekInfo seekInfo = d_seek.getSeekInfo(kb, oi, seekCurve);
		// Worked example for a polygon body: enclosing radius 2.0 gives a minimum sensing distance
		// of 2*2.0*1.1 = 4.4.
		double minSenseDist = idleSep.getSensingRadius(kb, oi);
		// Polygon bodies sense based on their enclosing radius.
		if (oi.oa.getOcc().bodyShape instanceof PolygonShape)
			minSenseDist = 2 * oi.oa.getOcc().bodyShape.getEnclosingRadius() * 1.1;
		// The occupant sensing distance is never below the minimum, and any additional calc asking
		// for more widens it.
		double maxSenseDist = Math.max(minSenseDist, AvoidOccs.getSensingRadius(kb, oi, idleSep.getSepDist()));

		for (ICostCalc additional : d_additionalCalcs)
		{
			double sensingRadius = additional.getOccSensingRadius(kb, oa);
			if (sensingRadius > maxSenseDist)
				maxSenseDist = sensingRadius;
		}
		double maxSenseAngle = d_seek.getSensingFOV(kb, oi);
		double wallSensingRadius = SeekWallSeparation.getWallSensingRadius(kb, oi, maxSenseAngle);
		// The occupant filter's id must match the one getSpeedFromDensity reads neighbors with, so
		// density and avoidance see the same occupants.
		List<Senses.AgentFilter> filters = new ArrayList<>();
		// Same sense id as used in getSpeedFromDensity.
		filters.add(new Senses.AgentFilter(AvoidOccs.FILTERID, classRestrictionFilter, maxSenseDist, maxSenseAngle));
		Senses.AgentFilter laneBehaviorFilter = LaneBehavior.getAgentFilter(oi, seekInfo);
		if (laneBehaviorFilter != null)
			filters.add(laneBehaviorFilter);

		InvSteerMeta meta = InvSteerUtil.getSteerMeta(oa);
		// Sense memory stored in the meta is reused across ticks; a fresh one is made when none
		// exists.
		Senses senses = new Senses(kb, meta.senseMemory != null ? meta.senseMemory : new Senses.Memory(), oa, seekCurve.curve, seekCurve.wallSlider, wallSensingRadius, filters);
		idleSep.init(kb, seekCurve.wallSlider, oi, seekInfo, senses);

		// The first search is done at the lowered priority set up above.
		Vector3d[] seekDirs = d_seek.getSeekDirs(kb, oi, seekInfo, idleSep);
		Dir dir = getLowestCostDir(kb, oi, seekInfo, seekDirs, senses, idleSep);

		// The meta is fetched again after the first search and read for the raised-priority times
		// below.
		meta = InvSteerUtil.getSteerMeta(oa);
		// A vehicle stuck long enough forces a free pass attempt, unless its raised-priority
		// window has already ended.
		boolean forceFreePass = oi.oa instanceof VehicleAgent && ((VehicleAgent)oi.oa).isStuckForAtLeast(10);
		if (meta.tRaisedPriorityEnd != 0 && kb.getCurrentSimTime() > meta.tRaisedPriorityEnd)
			forceFreePass = false;
		// The free pass flag is cleared here, after the first search already read it, so that
		// search sees the previous tick's flag and the retries below see the new one.
		if (oa instanceof VehicleAgent)
			((VehicleAgent)oa).setFreePass(false);
		// A free pass is tried only while seeking, when the first result stalls, does not advance
		// along the seek direction, or leads a lane, once the raised-priority begin time is
		// reached, and only if there are occupants to get past or the pass is forced.
		if (seekInfo.seeking && (forceFreePass || dir.speed == 0 || theUtil.le0(dir.dir.dot(seekInfo.seekDir), 1.e-9) || dir.isLaneLeader) &&
			kb.getCurrentSimTime() >= meta.tRaisedPriorityBegin && (forceFreePass || dir.avoidOccs.length > 0))
		{
			AvoidOccs.FreePassResult result;
			// An agent picked to break a deadlock cycle that includes any of the blocking
			// occupants gets the pass without the normal test.
			if (kb.getCycleBreaker().isCycleBreaker(oa) && containsAny(kb.getCycleBreaker().getCycleToBreak(oa), Arrays.asList(dir.avoidOccs)))
				result = AvoidOccs.FreePassResult.pass();
			else
				result = AvoidOccs.getFreePass(kb, oa, senses, dir.avoidOccs, seekInfo, dir.isLaneLeader);
			if (oa instanceof VehicleAgent)
				((VehicleAgent)oa).setFreePass(result.freePass);
			// Retry loop: raised priority, the collision radius at the minimum squeeze factor, and
			// the previous steer's collision filter are used for each new search.
			if (result.freePass)
			{
				double raisedPriority = OccPriority.raise(oi.priority);
				Predicate<OccAgent> collisionFilter = oa.getLastSteer() != null ?
						oa.getLastSteer().collisionFilter :
						Filters.acceptAll();
				OccInfo oi2 = oi;
				Predicate<OccAgent> raisedPriorityFilter = getRaisedPriorityFilter(meta, dir.avoidOccs);
				while (true)
				{
					// oi2 keeps the occupant info the retry was built from; the loop compares
					// against the occupant's own priority to see whether raising changed anything.
					oi = new OccInfo(oi2.oa, oi2.oa.getOcc().getCollisionRadius(oi2.oa.getOcc().minSqueezeFactor), raisedPriority, collisionFilter, raisedPriorityFilter, oi2.cache);
					idleSep.init(kb, seekCurve.wallSlider, oi, seekInfo, senses);
					seekDirs = d_seek.getSeekDirs(kb, oi, seekInfo, idleSep);
					Dir dir2 = getLowestCostDir(kb, oi, seekInfo, seekDirs, senses, idleSep);
					// Vehicles keep both the earlier and the new avoid occs.
					OccAgent[] newAvoidOccs = (oi2.oa instanceof VehicleAgent ?
							Stream.concat(Arrays.stream(dir.avoidOccs), Arrays.stream(dir2.avoidOccs)).
							distinct().toArray(OccAgent[]::new) :
							dir.avoidOccs);

					// Success when raising really changed the priority or the new direction
					// advances along the seek direction at nonzero speed; the meta gets now plus
					// persistTime in the slot the next branch fills from tRaisedPriorityEnd.
					if (oi2.oa.getOcc().priority != oi.priority ||
						(theUtil.gt0(dir2.dir.dot(seekInfo.seekDir), 1.e-9) && dir2.speed > 0))
					{
						return new Dir(dir2.dir, dir2.speed, dir2.priority, dir2.squeezeFactor, dir2.avoidOccs, dir2.collisionFilter,
								new InvSteerMeta(kb.getCurrentSimTime() + oa.getOcc().persistTime, 0, getRaisedPriorityFilter(meta, newAvoidOccs),
										senses.getMemory(), dir2.meta.memento),
								dir2.isLaneLeader,
								dir2.orient);
					}
					else if (oi.oa.getLastSteer() != null && kb.getCurrentSimTime() < meta.tRaisedPriorityEnd)
					{
						// Inside an active raised-priority window the occupant holds still; a
						// polygon body keeps its first-search direction at zero speed, a round one
						// gets the zero vector.
						Vector3d newDir = oi.oa.getOcc().bodyShape instanceof PolygonShape ? dir.dir : new Vector3d(0, 0, 0);
						return new Dir(newDir, 0, dir2.priority, dir2.squeezeFactor, dir2.avoidOccs, dir2.collisionFilter,
								new InvSteerMeta(meta.tRaisedPriorityEnd, 0, getRaisedPriorityFilter(meta, newAvoidOccs),
										senses.getMemory(), dir2.meta.memento),
								dir2.isLaneLeader,
								dir2.orient);
					}
					else if (Filters.alwaysTrue(collisionFilter) && dir.avoidOccs.length > 0)
					{
						// Still stuck: ignore collisions with the avoided occupants and try again.
						if (KB.DEBUG_STEERING)
							System.out.printf("Occupant stuck - becoming non-corporeal: t=%g, occ=%s%n", kb.getCurrentSimTime(), oi2.oa.getOcc().name);
						// This replaces the accept-all filter, and since this branch needs an
						// accept-all filter, it can only run while the filter has not yet been
						// replaced.
						collisionFilter = Filters.reject(dir.avoidOccs);
						oi2 = oi;
					}
					else
					{
						// Giving up returns the first-search result, with now plus persistTime in
						// the slot otherwise filled from tRaisedPriorityBegin, the time that gates
						// the next attempt.
						return new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor, dir.avoidOccs, dir.collisionFilter,
								new InvSteerMeta(0, kb.getCurrentSimTime() + oa.getOcc().persistTime, Filters.rejectAll(), senses.getMemory(),
										dir.meta.memento),
								dir.isLaneLeader,
								dir.orient);
					}
				}
			}
			else
			{
				// Without a pass, only the occupant named by the result is reported as the one to
				// avoid.
				return new Dir(dir.dir, dir.speed, oi.priority, dir.squeezeFactor, new OccAgent[]{result.avoidOcc}, dir.collisionFilter,
						new InvSteerMeta(0, 0, Filters.rejectAll(), senses.getMemory(),
								dir.meta.memento),
						dir.isLaneLeader,
						dir.orient);
			}
		}

		// The usual result carries the raised-priority begin time forward and clears the
		// raised-priority filter.
		dir = new Dir(dir.dir, dir.speed, dir.priority, dir.squeezeFactor, dir.avoidOccs, dir.collisionFilter,
				new InvSteerMeta(0, meta.tRaisedPriorityBegin, Filters.rejectAll(), senses.getMemory(), dir.meta.memento),
				dir.isLaneLeader,
				dir.orient);

		return dir;
	}

	/**
	 * True when any element of c2 is contained in c1; an empty c2 gives false.
	 */
	private static boolean containsAny(Collection<?> c1, Collection<?> c2)
	{
		for (Object o2 : c2)
			if (c1.contains(o2))
				return true;
		return false;
	}

	/**
	 * Rotates about the z axis and keeps z; for example (1,0,0) rotated by π/2 gives about
	 * (0,1,0).
	 */
	private Vector3d rotate(Vector3d v, double angle)
	{
		double x2 = v.x * Math.cos(angle) - v.y * Math.sin(angle);
		double y2 = v.x * Math.sin(angle) + v.y * Math.cos(angle);
		return new Vector3d(x2, y2, v.z);
	}

	/**
	 * Merges the arrays in order without duplicates, then accepts an occupant if it is in that
	 * list or passes the meta's existing raised-priority filter.
	 */
	private static Predicate<OccAgent> getRaisedPriorityFilter(InvSteerMeta meta, OccAgent[]... avoidOccArrays)
	{
		List<OccAgent> avoidOccList = new ArrayList<OccAgent>();
		if (avoidOccArrays.length > 0)
		{
			avoidOccList.addAll(Arrays.asList(avoidOccArrays[0]));
			for (int i=1; i<avoidOccArrays.length; ++i)
				for (OccAgent o : avoidOccArrays[i])
					if (!avoidOccList.contains(o))
						avoidOccList.add(o);
		}
		return Filters.or(Filters.accept(avoidOccList), meta.raisedPriorityFilter);
	}

	/**
	 * Horizontal distance that ignores z.
	 */
	private static double dist2d(Point3d a, Point3d b)
	{
		double dx = a.x - b.x;
		double dy = a.y - b.y;
		
		return Math.sqrt(dx*dx + dy*dy);
	}
	
	/**
	 * Caps speed by how crowded it is ahead in the travel direction, or by the seek tangent when
	 * no direction is given; missing seek direction, no horizontal component or zero density all
	 * return the cached maximum speed.
	 */
	private double getSpeedFromDensity(KB kb, OccInfo oi, Vector3d dir, Senses s, SeekInfo seekInfo)
	{
		if (seekInfo.seekDir == null)			// Without a seek direction, use the maximum speed.
			return oi.cache.maxVel;
		if (dir == null)
			dir = seekInfo.seekCurve.getTangent(0);
		Vector2d dir2 = new Vector2d(dir.x, dir.y);
		if (Util2D.safeNormalize(dir2, 1.e-9) == 0)	// No horizontal component.
			return oi.cache.maxVel;
		Collection<OccAgent> neighbors = s.getNearOccs(AvoidOccs.FILTERID, oi);
		List<Pair<OccAgent, Point3d>> neighbors2 = new ArrayList<>();
		for (OccAgent o : neighbors)
			neighbors2.add(new Pair<>(o,  o.getPos()));
		double density;
		density = InvSteerUtil.getDensityFromSpacing(kb, oi, oi.oa.getPos(), dir2, neighbors2).density;
		return density == 0 ? oi.cache.maxVel : OccAgent.getMaxVel(kb, oi.oa.getOcc(), density, dir);
	}
	
	private Dir getLowestCostDir(KB kb, OccInfo oi, SeekInfo seekInfo, Vector3d[] seekDirs, Senses s, IdleSeparation idleSeparation)
	{
		// While not separating, the speed cap uses the current velocity if moving and the seek
		// tangent if not, and is stored in a replacement cache for this search.
		if (!idleSeparation.isSeparating())	
		{
			double maxVel = getSpeedFromDensity(kb, oi, oi.cache.currVel > 0 ? oi.oa.getVel() : seekInfo.seekCurve.getTangent(0), s, seekInfo);

			oi = new OccInfo(oi.oa, oi.radius, oi.priority, oi.collisionFilter, oi.raisedPriorityFilter, new OccInfo.CachedData(maxVel, oi.cache.currVel));
		}

		CostAccum acc = new CostAccum(oi);
		Vector3d bestDir = null;
		// Shared across all candidates: behaviors add the occupants that make a direction costly,
		// and the list is reported with the result.
		List<OccAgent> highCostOccs = new ArrayList<>(HIGH_PRIORITY_GHOST_THRESHOLD);

		// Additional calcs are initialized once per search, before any candidate is scored.
		for (ICostCalc additional : d_additionalCalcs)
			additional.init(kb, oi, seekInfo, s);

		boolean isLocallyHighest = OccPriority.isLocallyHighest(oi.priority);

		// No seek calc while separating.
		ISeekCalc seekCalc = !idleSeparation.isSeparating() ? d_seek : null;
		// A zero weight switches a behavior off, so it is never built below and costs nothing.
		BehaviorWeights bw = seekCalc != null ? seekCalc.getWeights(kb, oi) : new BehaviorWeights(oi.oa.getOcc().bodyShape);

		LaneBehavior laneBehavior = bw.laneBehavior != 0 && seekInfo.seekDir != null ? new LaneBehavior(kb, oi, s, seekInfo, !idleSeparation.isSeparating()) : null;
		boolean isRaisedPriorityLane = false;
		// No corner behavior while counterflowing.
		CornerBehavior cornerBehavior = bw.cornerBehavior != 0 && (laneBehavior == null || !laneBehavior.isInCounterFlow()) ? new CornerBehavior(kb, oi, seekInfo, s) : null;
		AvoidOccs avoidOccs = bw.avoidOccs != 0 ? new AvoidOccs(kb, oi, s, seekInfo, idleSeparation.getSepDist(), true) : null;
		SeekSeparation seekSeparation = seekInfo.seekDir != null && !idleSeparation.isSeparating() && oi.cache.currVel > 0 && bw.seekSep != 0 ? new SeekSeparation(kb, oi, seekInfo, s) : null;
		SeekWallSeparation seekWallSeparation = seekInfo.seekDir != null && !idleSeparation.isSeparating() && oi.cache.currVel > 0 && !isLocallyHighest && bw.seekWallSep != 0 ? new SeekWallSeparation(kb, oi, seekInfo, s) : null;
		AvoidWalls avoidWalls = bw.avoidWalls != 0 ? new AvoidWalls(kb, oi, s, seekInfo) : null;
		PassBehavior passBehavior = bw.pass != 0 && PassBehavior.isNeeded(kb, oi, seekInfo, s, 
				laneBehavior == null ? false : laneBehavior.isInCounterFlow()) ? 
				new PassBehavior() : null;

		// When separating, the separation move direction is sampled as the second candidate.
		if (seekDirs[0] != null && idleSeparation.isSeparating() && idleSeparation.getMoveVec().lengthSquared() > 0)
		{
			Vector3d[] seekDirs2 = new Vector3d[seekDirs.length+1];
			seekDirs2[0] = seekDirs[0];
			seekDirs2[1] = idleSeparation.getMoveVec();
			Util3D.safeNormalize(seekDirs2[1], 1.e-9);
			for (int i=1; i<seekDirs.length; ++i)
				seekDirs2[i+1] = seekDirs[i];
			seekDirs = seekDirs2;
		}

		// For a polygon body the reverse of its facing is added as a last candidate.
		seekDirs = addVehicleDirs(oi, seekDirs);

		// Polygon bodies use the seek tangent, so the reverse direction added for vehicles is not measured against itself.
		Vector3d oaDir = oi.oa.getOcc().bodyShape instanceof PolygonShape ?
				seekInfo.seekCurve.getTangent(0) :
				seekDirs[0];

		// The free pass flag set during the previous tick lets a vehicle accept a full wall cost
		// below.
		boolean freePass = oi.oa instanceof VehicleAgent ? ((VehicleAgent)oi.oa).getFreePass() : false;

		for (int dirID = 0; dirID < seekDirs.length; ++dirID)
		{
			Vector3d speedDir = seekDirs[dirID];
			if (speedDir != null)
			{
				// A null candidate skips the wall adjustment and is scored as given.
				Vector3d dir = AvoidWalls.adjustDir(kb, oi.oa, s, speedDir);
				// Skip directions that walls reduce to nothing or turn into one the seek calc disallows.
				if (!dir.epsilonEquals(speedDir, 1.e-6) && (dir.lengthSquared() == 0 || seekCalc != null && !seekCalc.isDirectionAllowed(kb, oi.oa, oaDir, dir)))
					continue;
				speedDir = dir;
			}
			acc.newDir(oi, speedDir);
			if (seekCalc != null)
			{
				double[] costs = seekCalc.getCost(kb, oi, s, seekInfo, oaDir, speedDir);
				if (!acc.add(NavigateMeshData.Behavior.SEEK, bw.seek, costs))
					continue;
			}

			// A direction opposed to oaDir passes null, so its costly neighbors are not collected.
			ArrayList<OccAgent> highCostNeighbors = null;
			// Only directions not opposed to oaDir collect high cost occupants.
			if (oaDir != null && speedDir != null && speedDir.dot(oaDir) >= 0)
				highCostNeighbors = (ArrayList<OccAgent>) highCostOccs;

			if (seekSeparation != null)
			{
				double[] costs = seekSeparation.getCost(kb, oi, s, seekInfo, speedDir, highCostNeighbors);
				if (!acc.add(NavigateMeshData.Behavior.SEEKSEP, bw.seekSep, costs))
					continue;
			}

			if (seekWallSeparation != null)
			{
				double[] costs = seekWallSeparation.getCost(kb, oi, s, seekInfo, speedDir);
				if (!acc.add(NavigateMeshData.Behavior.SEEKWALLSEP, bw.seekWallSep, costs))
					continue;
			}

			if (passBehavior != null)
			{
				double[] costs = passBehavior.getCost(kb, oi, s, seekInfo, speedDir, highCostNeighbors);
				if (!acc.add(NavigateMeshData.Behavior.PASS, bw.pass, costs))
					continue;
			}

			if (idleSeparation.isSeparating())
			{
				double[] costs = idleSeparation.getCost(kb, oi, s, seekInfo, speedDir, highCostNeighbors);
				if (!acc.add(NavigateMeshData.Behavior.SEP, 1, costs))
					continue;
			}

			// The first candidate of a round body skips the wall cost; other candidates, null and
			// polygon bodies pay it.
			if (avoidWalls != null && (dirID != 0 || speedDir == null || oi.oa.getOcc().bodyShape instanceof PolygonShape))
			{
				double[] costs = avoidWalls.getCost(kb, oi, s, seekInfo, idleSeparation.isSeparating(), speedDir);
				// A full wall cost rejects the direction unless a free pass is held; vehicles are never rejected here.
				if ((!acc.add(NavigateMeshData.Behavior.AVOIDWALLS, bw.avoidWalls, costs) || costs[0] >= 1.0 && !freePass)
						&& !(oi.oa instanceof VehicleAgent))
					continue;
			}
			
			if (avoidOccs != null)
			{
				double[] costs = avoidOccs.getCost(kb, oi, s, seekInfo, speedDir, !idleSeparation.isSeparating(), idleSeparation.getSepDist(), highCostNeighbors);
				// A null cost array means this behavior does not score the direction.
				if (costs != null && !acc.add(NavigateMeshData.Behavior.AVOIDOCCS, bw.avoidOccs, costs))
					continue;
			}

			if (laneBehavior != null)
			{
				double[] costs = laneBehavior.getCost(speedDir);
				if (costs != null)
				{
					laneBehavior.updateHighCostOccupants(highCostNeighbors);
					isRaisedPriorityLane = laneBehavior.isRaisedPriority();
					// The lane behavior is stored for debugging only when this agent is selected,
					// which is when navMeshData exists.
					if (acc.navMeshData != null)
						kb.getProps().setDbg(oi.oa.getOcc(), "LANE_BEHAVIOR", laneBehavior);
					if (!acc.add(NavigateMeshData.Behavior.LANEBEHAVIOR, bw.laneBehavior, costs))
							continue;
				}
			}
			
			if (cornerBehavior != null)
			{
				double[] costs = cornerBehavior.getCost(speedDir, oi, seekInfo, !idleSeparation.isSeparating(), idleSeparation.getSepDist(), oaDir);
				if (costs != null && !acc.add(NavigateMeshData.Behavior.CORNERBEHAVIOR, bw.cornerBehavior, costs))
					continue;
			}

			{
				// Every additional calc must keep the candidate ahead, otherwise it is dropped.
				boolean isBest = true;
				for (ICostCalc additional : d_additionalCalcs)
				{
					double[] costs = additional.getCost(kb, oi.oa, s, seekInfo, speedDir);
					if (!acc.add(NavigateMeshData.Behavior.ADDITIONAL, 1, costs))
					{
						isBest = false;
						break;
					}
				}
				if (!isBest)
					continue;
			}

			// Reaching here means the candidate beat, or tied at higher speed, every earlier one.
			acc.record(dirID);
			bestDir = speedDir;

			// Cheap enough: stop searching.
			if (acc.dirCost <= LOWCOST_THRESHHOLD)
				break;
		}

		acc.finalizeData(kb, highCostOccs);
		// With no candidate recorded, the speed stays at the maximum but the zero direction gives
		// zero velocity.
		if (bestDir == null)
			bestDir = new Vector3d(0, 0, 0);
		double squeezeFactor = shouldSqueeze(kb, oi, s, seekInfo, oaDir, idleSeparation, highCostOccs) ? oi.oa.getOcc().minSqueezeFactor : 1;
		// When separating against the seek direction or unable to move, the occupants influencing the separation also count as high cost.
		if (idleSeparation.isSeparating() && oaDir != null &&
			(theUtil.lt0(bestDir.dot(oaDir), 1.e-9) || acc.bestTravelSpeed == 0))
		{
			for (OccAgent avoid : idleSeparation.getInfluencingOccs())
				if (!highCostOccs.contains(avoid))
					highCostOccs.add(avoid);
		}
		// The memento records whether this search was separating.
		InvSteerMeta meta = new InvSteerMeta(0, 0, null, null, new InvSteerMeta.Memento(idleSeparation.isSeparating()));
		return new Dir(bestDir, acc.bestTravelSpeed, oi.priority, squeezeFactor, highCostOccs.toArray(new OccAgent[highCostOccs.size()]), oi.collisionFilter, meta,
					   isRaisedPriorityLane,
					   avoidWalls != null ? avoidWalls.getGoalOrient(bestDir) : null);
	}
	
	/**
	 * Requires a polygon-bodied agent to be a VehicleAgent; once it is stuck for at least 100 only
	 * the seek directions are tried, otherwise the reverse of its facing is appended after them.
	 */
	private Vector3d[] addVehicleDirs(OccInfo oi, Vector3d[] seekDirs)
	{
		if (oi.oa.getOcc().bodyShape instanceof PolygonShape)
		{
			boolean addNonSeekDirs = !((VehicleAgent)oi.oa).isStuckForAtLeast(100);
			
			int splitIndex = seekDirs.length;
			ArrayList<Vector3d> additionalDirs = new ArrayList<Vector3d>();
			if (addNonSeekDirs)
			{
				for (int i=0; i<splitIndex; ++i)
					additionalDirs.add(seekDirs[i]);

				// Add the reverse of the facing direction.
				Vector3d ofd = new Vector3d(oi.oa.getDirFacing());
				ofd.negate();
				additionalDirs.add(ofd);
				return additionalDirs.toArray(new Vector3d[additionalDirs.size()]);
			}
		}
		return seekDirs;
	}

	// Merges newDirs into seekDirs: the first splitIndex seek dirs stay in front, the remaining seek dirs and the new ones
	// follow, sorted by their 2D dot product with the seek direction when seeking.
	private static Vector3d[] addDirs(OccInfo oi, SeekInfo seekInfo, int splitIndex, Vector3d[] seekDirs, Collection<Vector3d> newDirs)
	{
		// The rest are sorted in ascending dot product, so with dots 0.9 and -0.2 the -0.2
		// direction comes first; null entries come before all others.
		if (newDirs.isEmpty())
			return seekDirs;
		List<Vector3d> ordered = new ArrayList<>(seekDirs.length + newDirs.size());
		List<Vector3d> rest = new ArrayList<>(seekDirs.length + newDirs.size());
		List<Vector3d> precomputedSeekDirs = Arrays.asList(seekDirs).subList(splitIndex, seekDirs.length);
		rest.addAll(precomputedSeekDirs);
		
		rest.addAll(newDirs);
		if (seekInfo.seeking)
		{
			Collections.sort(rest, (Vector3d o1, Vector3d o2) -> {
				if (o1 == null && o2 == null)
					return 0;
				if (o1 == null)
					return -1;
				if (o2 == null)
					return 1;
				double dot1 = Util.dot2d(o1, seekInfo.seekDir);
				double dot2 = Util.dot2d(o2, seekInfo.seekDir);
				
				return Double.compare(dot1, dot2);
			});
		}

		// Leading seek dirs go first.
		ordered.addAll(Arrays.asList(seekDirs).subList(0, splitIndex));
		ordered.addAll(rest);			// This is now the ordered list
		return theUtil.toArray(ordered, Vector3d.class);
	}

	/**
	 * Squeeze when locally highest or outranking any influencing or high-cost occupant; a moving
	 * seeker with a direction does not squeeze past an equal-priority occupant that is neither
	 * counterflowing nor an idler not yielded to.
	 */
	private static boolean shouldSqueeze(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, Vector3d dir, IdleSeparation idleSep, List<OccAgent> highCostOccs)
	{
		if (OccPriority.isLocallyHighest(oi.priority))
			return true;
		List<OccAgent>[] occLists = new List[] { idleSep.getInfluencingOccs(), highCostOccs };
		for (List<OccAgent> occList : occLists)
			for (OccAgent occ : occList)
			{
				boolean squeezeAgainst = InvSteerUtil.compare(kb, oi, occ) > 0;
				if (!squeezeAgainst)
					continue;
				else 
					return true;
			}
		if (!oi.oa.isWaiting() && seekInfo.seekDir != null && dir != null)
		{
			int size = 0;
			for(List<OccAgent> occList : occLists)
			{
				size += occList.size();
				for (OccAgent occ : occList)
				{
					if ((occ.isWaiting() && !InvSteerUtil.getYieldToIdler(kb, oi.oa, occ)) || InvSteerUtil.compare(kb, oi, occ) != 0
							|| isCounterflowing(kb, oi, s, seekInfo, occ))
						continue;
					// An equal-priority occupant that is not counterflowing: no squeeze.
					return false;
				}
			}
			// True only if there were occupants to check and every one was skipped.
			return size != 0;
		}
		else
		{
			// Waiting or without a direction, the occupant squeezes if any listed occupant is
			// moving and does not yield to it; the argument order of getYieldToIdler is the
			// reverse of the check above.
			for (List<OccAgent> occList : occLists)
				for (OccAgent occ : occList)
					if (!occ.isWaiting() && !InvSteerUtil.getYieldToIdler(kb, occ, oi.oa))
						return true;
			return false;
		}
	}

	/**
	 * Waiting occupants and those with no sensed seek direction never count as counterflowing.
	 */
	private static boolean isCounterflowing(KB kb, OccInfo seekOI, Senses s, SeekInfo seekInfo, OccAgent oa)
	{
			if (oa.isWaiting())			
				return false;
			Vector3d aiDir = s.getSeekDir(oa);
			if (aiDir == null)
				return false;
			return s.getCounterflowStatus(kb, seekOI.oa, seekInfo, oa, aiDir);
	}

	/**
	 * Overlap test on squared distances; radii 0.25 and 0.3 overlap when the squared distance is
	 * below 0.3025, within 1.e-6.
	 */
	private static boolean arePenetrating(OccAgent a, OccAgent b)
	{
		double dist = a.getRadius() + b.getRadius();
		return theUtil.lt(a.getPos().distanceSquared(b.getPos()), dist * dist, 1.e-6);
	}

	// Angles in radians, as rounded degrees.
	private static String toString(double[] angles)
	{
		String str = "";
		for (double angle : angles)
			str = str + Math.round(angle * 180.0 / Math.PI) + " ";
		return str;
	}

	/**
	 * Accepts occupants within 0.1 of touching; collision radii 0.25 each at distance 0.58 gives
	 * 0.48 ≤ 0.5, so it is accepted.
	 */
	private class CloseProximityFilter implements Predicate<OccAgent>
	{
		private OccInfo oi;
		
		public CloseProximityFilter(OccInfo oi)
		{
			this.oi = oi;
		}
		
		@Override
		public boolean test(OccAgent oa)
		{
			return oa.getPos().distance(oi.oa.getPos()) - .1 <= oa.getCollisionRadius() + oi.oa.getCollisionRadius();
		}
	}

	/**
	 * Result of a search: unit direction, speed, the priority used, occupants reported as
	 * blocking, the squeeze factor, the collision filter and the meta passed on to the Steer.
	 */
	private static class Dir
	{
		public final Vector3d dir;
		public final double speed;
		public final double priority;
		public final OccAgent[] avoidOccs;
		public final double squeezeFactor;
		public final InvSteerMeta meta;
		public final Predicate<OccAgent> collisionFilter;
		public boolean isLaneLeader;
		public Vector3d orient;				// may be null
		
		public Dir(Vector3d dir, double speed, double priority, double sf, OccAgent[] avoidOccs, Predicate<OccAgent> collisionFilter, InvSteerMeta meta, boolean isLaneLeader, Vector3d orient)
		{
			this.dir = dir;
			this.speed = speed;
			this.priority = priority;
			this.avoidOccs = avoidOccs;
			this.squeezeFactor = sf;
			this.collisionFilter = collisionFilter;
			this.meta = meta;
			this.isLaneLeader = isLaneLeader;
			this.orient = orient;
		}
	}

	/**
	 * Keeps the running cost and speed of the current candidate and the best ones so far; newDir,
	 * add and record must be called in that order for each candidate.
	 */
	private static class CostAccum
	{
		/** immutable */	public final OccInfo oi;

		// for dir
		public double bestCost;
		public double dirCost;

		// for speed
		public double bestTravelSpeed;
		public double dirTravelSpeed;

		// for data collection
		public NavigateMeshData navMeshData;

		public CostAccum(OccInfo oi)
		{
			this.oi = oi;

			// Init dir cost
			this.bestCost = Double.MAX_VALUE;

			// Init travel speed
			// Start assuming we'll use maxVel, unless a cost says otherwise:
			bestTravelSpeed = oi.cache.maxVel;

			// Debugging
			navMeshData = oi.oa.isSelected() ? new NavigateMeshData() : null;
		}

		/**
		 * Resets the running cost and the speed cap for the next candidate.
		 */
		public void newDir(OccInfo oi, Vector3d newDir)
		{
			dirCost = 0;
			dirTravelSpeed = oi.cache.maxVel;
			if (navMeshData != null)
				navMeshData.addDir(newDir);
		}

		/**
		 * The cost is added and the speed only lowered; a tie with the best within 1.e-6 keeps the
		 * candidate only if it is faster, and tied costs are not added to the debug data.
		 */
		public boolean add(NavigateMeshData.Behavior behav, double weight, double speed)
		{
			dirCost += weight;
			if (speed < dirTravelSpeed)
				dirTravelSpeed = speed;

			if (theUtil.eq(dirCost, bestCost, 1.e-6))
				return dirTravelSpeed > bestTravelSpeed;

			if (navMeshData != null)
				navMeshData.addCost(behav, weight);

			return dirCost < bestCost;
		}

		/**
		 * weightAndSpeed holds a cost, scaled by the behavior weight, then a speed; for example
		 * weight 2 and costs {0.3, 1.1} add 0.6 and cap speed at 1.1.
		 */
		public boolean add(NavigateMeshData.Behavior behav, double weight, double[] weightAndSpeed)
		{
			return add(behav, weight * weightAndSpeed[0], weightAndSpeed[1]);
		}

		/**
		 * Makes the current candidate the one later candidates must beat.
		 */
		public void record(int index)
		{
			bestCost = dirCost;
			bestTravelSpeed = dirTravelSpeed;
			if (navMeshData != null)
				navMeshData.setBestDirIndex(index);
		}

		/**
		 * The debug data, with the high-cost occupants, is stored only when this agent is
		 * selected.
		 */
		public void finalizeData(KB kb, List<OccAgent> highCostOccs)
		{
			if (navMeshData != null)
			{
				navMeshData.setHighCostOccs(highCostOccs);
				kb.getProps().setDbg(oi.oa.getOcc(), "NAVMESH_DIR", navMeshData);
			}
		}
	}
}
