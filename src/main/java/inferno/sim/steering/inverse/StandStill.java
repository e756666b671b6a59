/*
 * Steering behavior that keeps an agent in place. Its seek curve is a zero-length segment at the
 * agent's position, it follows no path and ignores door crossings, and each steer returns zero
 * velocity while keeping the current facing, at the occupant's own priority.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;
import inferno.sim.steering.Steer;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.util.Filters;

/**
 * Keeps the agent where it is, facing the way it faces.
 */
public class StandStill implements ISteeringBehavior, Serializable
{
	static final long serialVersionUID = 1L;

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue dq)
	{
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		// A zero-length curve at the agent's own position.
		return Util.generateSeekCurve(kb, oa, new LineSeg3D(oa.getPos(), oa.getPos()), EdgeFilters.acceptAll());
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
		// Callers must handle null here, since there is never a path to follow.
		return null;
	}

	@Override
	public Steer steer(KB kb, OccAgent oa, SeekCurve seekCurve, Predicate<OccAgent> agentFilter)
	{
		// The facing vector is copied, so changing the Steer's vector leaves the agent's own
		// facing untouched.
		return new Steer(null, new Vector3d(), new Vector3d(oa.getDirFacing()), oa.getOcc().priority, 1.0,
				Filters.acceptAll(), new OccAgent[0]);
	}
}
