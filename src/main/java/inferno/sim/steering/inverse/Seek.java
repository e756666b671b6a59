package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

/**
 * Seeks along the path of a planner, on a curve toward the current path point.
 */
public class Seek extends ASeek
{
	static final long serialVersionUID = 1L;

	private final PathFollow d_pathFollow;

	/** A NaN arrivalRadius means the agent does not slow down to arrive. */
	public Seek(KB kb, OccAgent oa, IPathPlanner planner, double arrivalRadius)
	{
		// WanderRoomSafe passes NaN, so an agent seeking back into its rooms does not slow down on
		// reaching them.
		super(kb, oa, arrivalRadius);
		// Each Seek holds one PathFollow, and both doorCrossed and getPathFollow go through it.
		d_pathFollow = new PathFollow(kb, oa, planner);
	}

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue dq)
	{
		d_pathFollow.getPathPlanner().doorCrossed(time, oa, dq);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		return InvSteerUtil.generateSeekCurve(kb, oa, d_pathFollow);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
		return d_pathFollow;
	}
}
