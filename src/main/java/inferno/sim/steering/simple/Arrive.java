/*
 * Steers an agent straight toward the point given by its target source, with no path planning. The
 * seek curve is built along the straight segment from the agent to that point. steer scales speed
 * down linearly inside the slowing distance and stops the agent when it is closer than 0.1.
 */
package inferno.sim.steering.simple;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/** "Arrive" steering behavior. */
public class Arrive implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1;
	
	/** The target point source. */
	private ITpSource d_ptSrc;
	/** The distance at which we start slowing down. */
	private final double d_slowingDist;
	
	/** Construct. */
	public Arrive(ITpSource ptSrc_) {
		// Defaults the slowing distance to 1, so deceleration starts one unit from the target.
		this(ptSrc_, 1);
	}
	
	/** Construct. */
	public Arrive(ITpSource ptSrc_, double slowingDist_) {
		d_ptSrc = ptSrc_;
		d_slowingDist = slowingDist_;
	}
	
	@Override
	public void doorCrossed(double time_, OccAgent occAgent_, DoorQueue doorQueue_) {
		// Do nothing.  We're not pathfinding.
	}
	
	/** Distance to the goal from the occ agent. */
	public double getDistanceToGoal(KB kb_, OccAgent occAgent_) {
		return occAgent_.getPos().distance(d_ptSrc.getTriPoint().p);
	}
	
	
	@Override
	public PathFollow getPathFollow(OccAgent occAgent_) {return null;} // not interested
	
	@Override
	public SeekCurve generateSeekCurve(KB kb_, OccAgent occAgent_) throws LostException {
		return Util.generateSeekCurve(kb_, occAgent_, new LineSeg3D(occAgent_.getPos(), d_ptSrc.getTriPoint().p), EdgeFilters.acceptAll());
	}
	
	@Override
	public Steer steer(KB kb_, OccAgent occAgent_, SeekCurve seekCurve_, Predicate<OccAgent> agentFilter_) {
		final Vector3d targetVec = Util3D.vector(occAgent_.getPos(), d_ptSrc.getTriPoint().p);
		// Closer than 0.1, the agent gets zero velocity and keeps its current facing; this also
		// keeps the later division by dist away from tiny values.
		if (targetVec.length() < 0.1) {
			// Do nothing.
			return new Steer(null, Util3D.VEC_ZERO, occAgent_.getDirFacing(), occAgent_.getOcc().priority, 1, Filters.acceptAll(), new OccAgent[0]);
		}
		final double maxVel = OccAgent.getMaxVel(kb_, occAgent_.getOcc(), targetVec);
		final double dist = targetVec.length();
		// Speed grows linearly with distance up to maxVel: with maxVel 1.5 and slowing distance 1,
		// dist 0.5 gives 0.75, while dist 3 gives min(4.5, 1.5) = 1.5.
		final double vel = Math.min(maxVel*(dist/d_slowingDist), maxVel);
		// Rescales the offset so its length equals vel.
		targetVec.scale(vel/dist);
		// The result is projected onto the plane of the agent's current triangle and is used as
		// both velocity and facing.
		final Vector3d correctedTargetVec = Util.projectAlongZEq(occAgent_.getLoc().tri.plane, targetVec);
		assert (Util.isValid(correctedTargetVec));
		return new Steer(null, correctedTargetVec, correctedTargetVec, occAgent_.getOcc().priority, 1.0, Filters.acceptAll(), new OccAgent[0]);
	}
}
