package inferno.sim.steering.inverse;

import inferno.geom.Util;
import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.Pair;

/**
 * Lateral spacing while seeking: an agent walking too close beside others bends its course away
 * from them. The ideal move is the seek direction turned away from the crowded side.
 */
public class SeekSeparation extends ASeparationCalc
{
	static final long serialVersionUID = 1L;

	/** Gap (m) kept from occupants walking beside. */
	private static final double LATERAL_SEP_DIST = 0.2;
	/** Strongest sideways component of the ideal move (a full deficit turns it by about 27 degrees). */
	private static final double MAX_LATERAL = 0.5;

	/**
	 * Only ever grows, so each step needs a new instance.
	 */
	private final List<OccAgent> d_influencing = new ArrayList<>();

	public SeekSeparation(KB kb, OccInfo oi, SeekInfo si, Senses s)
	{
		// The calc runs in the constructor against this step's wall slider.
		init(kb, s.getWallSlider(), oi, si, s);
	}

	@Override
	protected void getHighCostOccs(List<OccAgent> occList)
	{
		addMissing(d_influencing, occList);
	}

	@Override
	protected Pair<Vector3d,Double> calcMove(KB kb, WallSlider slider, OccInfo oi, SeekInfo seek, Senses senses)
	{
		// Dereferenced without a check, so this calc applies only to a seeking agent.
		Vector3d seekDir = seek.seekDir;
		Vector3d side = new Vector3d(-seekDir.y, seekDir.x, 0);	// left of the seek direction
		Util3D.safeNormalize(side, 1e-9);
		double lateral = 0;
		for (OccAgent other : senses.getNearOccs(AvoidOccs.FILTERID, oi))
		{
			// Only those walking along, not idle ones or counterflow.
			if (other.isWaiting() || other.getVel().dot(seekDir) <= 0)
				continue;
			Vector3d rel = Util.vector2d(oi.oa.getPos(), other.getPos());
			double along = rel.dot(seekDir);
			double across = rel.dot(side);
			// Beside: not clearly ahead or behind.
			double reach = oi.radius + other.getCollisionRadius();
			// Beside means the centres are within one combined radius along the walking line.
			if (Math.abs(along) >= reach)
				continue;
			double sep = IdleSeparation.getSepDist(kb, oi, seek, other, LATERAL_SEP_DIST);
			// How far the edge-to-edge sideways gap falls short of sep.
			double deficit = sep - (Math.abs(across) - reach);
			// An occupant straight in line gives no side to move away from.
			if (deficit <= 0 || across == 0)
				continue;
			d_influencing.add(other);
			// Each neighbour pushes toward the opposite side, weighted by deficit/sep up to 1;
			// neighbours on both sides cancel.
			lateral -= Math.signum(across) * Math.min(1, deficit / sep);
		}
		if (d_influencing.isEmpty())
			return new Pair<>(null, 0.0);
		// Worked: lateral 1 gives the move (1, 0.5) in seek/side axes, atan 0.5, about 27 degrees
		// off the seek direction.
		lateral = Math.max(-1, Math.min(1, lateral)) * MAX_LATERAL;
		Vector3d move = new Vector3d(seekDir);
		move.scaleAdd(lateral, side, move);
		move = slider.slide(move, true);
		if (Util3D.safeNormalize(move, 1e-9) == 0)
			return new Pair<>(null, 0.0);
		// The speed along a direction is what stops within the sensed range along the ideal move.
		return new Pair<>(move, AvoidOccs.getSensingRadius(kb, oi, 0));
	}
}
