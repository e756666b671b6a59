/*
 * Steering policy for an agent with no goal, whose seek curve is a straight segment from its
 * position along its facing vector, with every edge accepted. It has no path follower, ignores
 * door crossings and needs no init. It senses in all directions, samples fixed angles relative to
 * its facing, allows every direction and gives each the same cost.
 */
package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.geom.Util;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Util3D;

public class Wander implements ISeekCalc, Serializable
{
	static final long serialVersionUID = 1L;

	@Override
	public void doorCrossed(double time, OccAgent oa, DoorQueue queue)
	{
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException
	{
		return Util.generateSeekCurve(kb,oa,new LineSeg3D(oa.getPos(),Util3D.add(oa.getPos(),oa.getDirFacing())),
			EdgeFilters.acceptAll());
	}

	@Override
	public PathFollow getPathFollow(OccAgent oa)
	{
		return null;
	}

	@Override
	public BehaviorWeights getWeights(KB kb, OccInfo occInfo)
	{
		return new BehaviorWeights(occInfo.oa.getOcc().bodyShape);
	}

	@Override
	public void init(KB kb, OccInfo occInfo, IParametric3D objCurve)
	{
	}

	@Override
	public IdleSeparation getSeparation(KB kb, OccAgent oa)
	{
		return new IdleSeparation(kb,oa,true);
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo occInfo)
	{
		return 2d * Math.PI;
	}

	@Override
	public SeekInfo getSeekInfo(KB kb, OccInfo occInfo, SeekCurve curve)
	{
		return new SeekInfo(curve, null, false);
	}

	@Override
	public Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo seekInfo, IdleSeparation is)
	{
		// Angles in radians offset from the current facing: straight on, then pairs on either side
		// at 45-degree steps, then directly behind.
		double[] idirs = new double[]{
			Double.NaN, 0d,
			Math.toRadians(-45d),Math.toRadians(45d),
			Math.toRadians(-90d),Math.toRadians(90d),
			Math.toRadians(-135d),Math.toRadians(135d),
			Math.toRadians(180d)
			};
		return InvSteerUtil.generateSampleDirs(kb,oi.oa,oi.oa.getDirFacing(),idirs);
	}

	@Override
	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo seekInfo, Vector3d refDir,
		Vector3d dir)
	{
		// Every direction gets the same pair, 0 and the agent's max speed, so cost does not set
		// one sample apart from another.
		return new double[]{0d,oi.cache.maxVel};
	}

	@Override
	public boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d refDir, Vector3d dir)
	{
		return true;
	}
}
