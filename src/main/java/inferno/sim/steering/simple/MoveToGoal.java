/*
 * Moves an agent along a planned path with no reactive steering or collision avoidance.
 * generateSeekCurve first has the PathFollow plan the path, then builds a seek segment to its seek
 * point and turns that into a seek curve. steer takes the curve's starting tangent at the agent's
 * maximum speed. The last well-defined velocity is kept between calls and reused whenever the new
 * one is zero or invalid, and door crossings are passed on to the path planner.
 */
package inferno.sim.steering.simple;

import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;
import inferno.sim.steering.SteerUtil;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Filters;

/** Simple strategy for following TriPoint curves.  No reactive steering, collision avoidance, etc.. */
public class MoveToGoal implements ISteeringBehavior, Serializable {
	static final long serialVersionUID = 1;
	
	/** The last velocity -- used to prevent poorly defined directions of motion. */
	private Vector3d d_lastVel = new Vector3d();
		
	/** The path follow behavior. */
	private final PathFollow d_pathFollow;
	
	public MoveToGoal(KB kb_, OccAgent occAgent_, IPathPlanner pathPlanner_) {
		d_pathFollow = new PathFollow(kb_, occAgent_, pathPlanner_);
	}
	
	public String getName() {
		return "Direct Navigation, No Reactive Steering";
	}
	
	@Override
	public void doorCrossed(double time_, OccAgent occAgent_, DoorQueue doorQueue_) {
		d_pathFollow.getPathPlanner().doorCrossed(time_, occAgent_, doorQueue_); 
	}
	
	@Override
	public PathFollow getPathFollow(OccAgent occAgent_) {return d_pathFollow;}

	
	@Override
	public SeekCurve generateSeekCurve(KB kb_, OccAgent occAgent_) throws LostException {
		// Plan the base path.
		d_pathFollow.planPath(kb_, occAgent_);

		// Get the seek curve.
		final LineSeg3D seekSeg;
		final Point3d pos = occAgent_.getPos();
		final TriPoint seekPt = d_pathFollow.getSeekPt();
		// When the agent already sits on the seek point, with each coordinate within 1e-6, a
		// segment to it would have zero length. A unit step along the predicted direction is used
		// instead.
		if (pos.epsilonEquals(seekPt.p, 1e-6)) {
			// Turn in place.
			final Vector3d predictDir = SteerUtil.getPredictDir(kb_, occAgent_, d_pathFollow);
			seekSeg = new LineSeg3D(pos, Util3D.add(pos, predictDir));
		} else {
			seekSeg = new LineSeg3D(occAgent_.getPos(), seekPt.p);
		}
		// Edges are filtered by the planner's transient edge filter for this agent.
		return Util.generateSeekCurve(kb_, occAgent_, seekSeg, d_pathFollow.getPathPlanner().getTransientEdgeFilter(kb_, occAgent_));
	}

	
	@Override
	public Steer steer(KB kb_, OccAgent occAgent_, SeekCurve seekCurve_, Predicate<OccAgent> agentFilter_) {
		final Vector3d desiredVel = getDesiredVel(seekCurve_.curve, occAgent_.getOcc(), kb_);
		// d_lastVel starts as the zero vector, so the agent stays still until a first valid,
		// non-zero velocity arrives.
		if (Util.isValid(desiredVel) && desiredVel.lengthSquared() > 0) // Ensure the motion is well-defined.
			d_lastVel = desiredVel;
		return new Steer(null, d_lastVel, d_lastVel, occAgent_.getOcc().priority, 1.0, Filters.acceptAll(), new OccAgent[0]);
	}

	
	// -- Static Methods --
	
	/** Get the desired velocity at the start of the TriPoint curve. */
	public static Vector3d getDesiredVel(IParametric3D curve_, Occupant occ_, KB kb_) {
		// Only the direction at parameter 0 is used; normalizing it lets getMaxVel alone set the
		// magnitude.
		final Vector3d desVel = curve_.getTangent(0);
		desVel.normalize();
		final double vel = OccAgent.getMaxVel(kb_, occ_, desVel); 
		desVel.scale(vel);
		Util.projectAlongZEq(occ_.tri.plane, desVel);
		assert (Util.isValid(desVel));
		return desVel;
	}
}
