/*
 * Keeps an agent in a set of rooms. Each step, generateSeekCurve checks the occupant's current
 * node against the rooms: inside, d_current becomes the wander calc; outside, it becomes a Seek
 * along the planner, created on first need. Every other ISeekCalc method forwards to d_current, so
 * generateSeekCurve must run first in each step for the other calls to use the same choice. Door
 * crossings go to the wander calc and, once it exists, to the Seek as well.
 */
package inferno.sim.steering.inverse;

import inferno.data2.ANode;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * Wanders while the agent is inside the rooms; outside them it seeks back in along the planner.
 * The choice is made each step in generateSeekCurve and used by the other calls of that step.
 */
public class WanderRoomSafe implements ISeekCalc, Serializable
{
	static final long serialVersionUID = 1L;

	private final WanderRoom d_wander;
	private final Collection<ANode> d_rooms;
	private final IPathPlanner d_planner;
	/** Created the first time the agent is found outside the rooms. */
	private Seek d_seek = null;
	/**
	 * Starts as the wander calc, so calls made before the first generateSeekCurve forward to it.
	 */
	private ISeekCalc d_current;

	public WanderRoomSafe(WanderRoom w, Collection<ANode> rooms, IPathPlanner planner)
	{
		d_wander = w;
		d_rooms = rooms;
		d_planner = planner;
		d_current = w;
	}

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue dq)
	{
		d_wander.doorCrossed(time, oa, dq);
		// Until the agent first leaves the rooms there is no Seek to notify.
		if (d_seek != null)
			d_seek.doorCrossed(time, oa, dq);
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		if (d_rooms.contains(oa.getOcc().curNode))
			d_current = d_wander;
		else
		{
			// The Seek is kept once made, so its path follow carries over if the agent leaves
			// again; a NaN arrival radius means it does not slow down to arrive.
			if (d_seek == null)
				d_seek = new Seek(kb, oa, d_planner, Double.NaN);
			d_current = d_seek;
		}
		return d_current.generateSeekCurve(kb, oa);
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
		return d_current.getPathFollow(oa);
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo oi)
	{
		return d_current.getWeights(kb, oi);
	}

	@Override
	public void init(KB kb, OccInfo oi, IParametric3D curve)
	{
		d_current.init(kb, oi, curve);
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccAgent oa)
	{
		return d_current.getSeparation(kb, oa);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo oi)
	{
		return d_current.getSensingFOV(kb, oi);
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve path)
	{
		return d_current.getSeekInfo(kb, oi, path);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo si, IdleSeparation sep)
	{
		return d_current.getSeekDirs(kb, oi, si, sep);
	}

	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo si, Vector3d refDir, Vector3d dir)
	{
		return d_current.getCost(kb, oi, s, si, refDir, dir);
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d refDir, Vector3d dir)
	{
		return d_current.isDirectionAllowed(kb, oa, refDir, dir);
	}
}
