package inferno.sim.steering.inverse;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

/**
 * Keeps a seeking agent a boundary layer away from walls: walls within the layer ahead of a
 * direction count as a crowd density there, which costs the speed that density allows.
 */
public class SeekWallSeparation
{
	private final List<WingedEdge> d_walls;
	private final Point3d d_pos;

	public SeekWallSeparation(KB kb, OccInfo oi, SeekInfo si, Senses s)
	{
		d_walls = s.getNearWalls(kb, oi);
		// The position is captured at construction, so the instance serves one step.
		d_pos = oi.oa.getPos();
	}

	/** Walls are sensed within the boundary layer beyond the body, plus the stopping distance. */
	public static double getWallSensingRadius(KB kb, OccInfo oi, double fov)
	{
		return oi.radius + InvSteerUtil.getBoundaryLayer(kb, oi) +
			OccAgent.calcStopDist(oi.cache.currVel, oi.oa.getMaxStopAccel(kb));
	}

	public double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo si, Vector3d dir)
	{
		if (dir == null || d_walls.isEmpty())
			return new double[] { 0, oi.cache.maxVel };
		// Only the horizontal part of dir counts; a purely vertical dir costs nothing.
		Vector2d dir2 = new Vector2d(dir.x, dir.y);
		if (dir2.lengthSquared() == 0)
			return new double[] { 0, oi.cache.maxVel };
		dir2.normalize();
		double density = InvSteerUtil.getDensityFromWalls(kb, oi, d_pos, dir2, d_walls);
		if (density == 0 || oi.cache.maxVel == 0)
			return new double[] { 0, oi.cache.maxVel };
		// Capped at maxVel, so a low density never raises speed. Worked: max 1.2 with 0.9 allowed
		// costs 0.25.
		double vel = Math.min(oi.cache.maxVel, OccAgent.getMaxVel(kb, oi.oa.getOcc(), density, dir));
		return new double[] { InvSteerUtil.clampCost(1 - vel / oi.cache.maxVel), vel };
	}
}
