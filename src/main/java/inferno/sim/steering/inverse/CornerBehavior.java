package inferno.sim.steering.inverse;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Funnelling around a bend of the seek curve. Close to the bend, directions between the current
 * seek direction and the direction after the bend are free; turning outside that sector costs
 * the angle by which it misses the sector, so agents avoiding each other do it on the inside of
 * the turn.
 */
public class CornerBehavior
{
	/** Bends smaller than this (radians) are ignored. */
	private static final double MIN_TURN = Math.toRadians(10);

	/**
	 * Null when the curve's end tangent has no horizontal part; getCost then never has an opinion.
	 */
	private final Vector3d d_exitDir;
	private final double d_bendDist;
	private final KB d_kb;

	public CornerBehavior(KB kb, OccInfo oi, SeekInfo si, Senses s)
	{
		d_kb = kb;
		// The tangent at the curve's end, flattened to the floor plane; a vertical or zero tangent
		// leaves no exit direction.
		Vector3d exit = si.seekCurve.getTangent(1);
		exit.z = 0;
		d_exitDir = exit.lengthSquared() > 0 ? exit : null;
		if (d_exitDir != null)
			d_exitDir.normalize();
		Point3d end = si.seekCurve.get(1);
		Point3d pos = oi.oa.getPos();
		// Horizontal distance to the curve's end, fixed for the step this instance was built for.
		d_bendDist = Math.hypot(end.x - pos.x, end.y - pos.y);
	}

	/** Returns null (no opinion) away from a bend, when arriving, or for standing still. */
	public double[] getCost(Vector3d dir, OccInfo oi, SeekInfo si, boolean sep, double sepDist, Vector3d refDir)
	{
		if (dir == null || refDir == null || d_exitDir == null || !si.allowRayTurning)
			return null;
		// Near: within the distance over which occupants are avoided.
		if (d_bendDist > AvoidOccs.getSensingRadius(d_kb, oi, sep ? sepDist : 0))
			return null;
		double turn = signedAngle(refDir, d_exitDir);
		if (Math.abs(turn) < MIN_TURN)
			return null;
		double a = signedAngle(refDir, dir);
		// Measure along the turn: 0 at refDir, |turn| at the exit direction.
		if (turn < 0)
		{
			a = -a;
			turn = -turn;
		}
		// Worked: with a 40 degree turn, a = 50 misses by 10, a = -5 misses by 5, and anything in
		// [0, 40] is free.
		double miss = a < 0 ? -a : (a > turn ? a - turn : 0);
		// Dividing by pi gives a cost of 1 for the largest miss, pi.
		return new double[] { InvSteerUtil.clampCost(miss / Math.PI), oi.cache.maxVel };
	}

	/** Angle in the XY plane from a to b, in (-pi, pi]. */
	private static double signedAngle(Vector3d a, Vector3d b)
	{
		return Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y);
	}
}
