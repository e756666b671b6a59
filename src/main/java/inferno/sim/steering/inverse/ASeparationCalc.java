package inferno.sim.steering.inverse;

import inferno.geom.WallSlider;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.List;

import javax.vecmath.Vector3d;

import thunderheadeng.util.Pair;

/**
 * Provides common support for the computation of the perp (non-seeking) avoidance vector.
 */
public abstract class ASeparationCalc implements Serializable {

	static final long serialVersionUID = 1L;

	private Vector3d d_idealMoveVec;
	private double d_idealMoveDist;

	/** Returns non-null if isSeparating() returns true. */
	public Vector3d getMoveVec() {
		return d_idealMoveVec;
	}

	public boolean isSeparating() {
		return d_idealMoveVec != null;
	}

	public void init(KB kb, WallSlider slider, OccInfo oi, SeekInfo seek, Senses senses) {
		Pair<Vector3d,Double> result = calcMove(kb, slider, oi, seek, senses);

		// Both values come from the subclass; a null vector means the agent is not separating.
		d_idealMoveVec = result.v1;
		d_idealMoveDist = result.v2;
	}

	/** Populate the list with nearby occs that have a high separation cost. */
	protected abstract void getHighCostOccs(List<OccAgent> occList);

	/** Adds the occs of influencing that occList lacks. */
	protected static void addMissing(List<OccAgent> influencing, List<OccAgent> occList) {
		for (OccAgent o : influencing)
			if (!occList.contains(o))
				occList.add(o);
	}

	public double[] getCost(KB kb, OccInfo oi, Senses senses, SeekInfo seek, Vector3d dir, List<OccAgent> defers) {
		// When there is nothing to separate from, every direction is free and full speed is
		// allowed.
		if (d_idealMoveVec == null) {
			return new double[] { 0, oi.cache.maxVel };
		}
		if (dir == null) {
			// With no direction, a zero-length ideal move costs nothing; otherwise the agent is
			// charged the full cost of 1 and stops.
			if (d_idealMoveDist == 0) {
				return new double[] { 0, oi.cache.maxVel };
			}

			if (defers != null) {
				getHighCostOccs(defers);
			}
			return new double[] { 1, 0 };
		}
		if (defers != null) {
			getHighCostOccs(defers);
		}
		// The clamped alignment with the ideal move drives both values. For example, a factor of
		// 0.8 gives cost 0.2 and a speed that stops within 0.8 of the ideal move distance.
		final double angleFactor = InvSteerUtil.clampCost(dir.dot(d_idealMoveVec));
		return new double[] { 1 - angleFactor, InvSteerUtil.getMaxVelToStop(kb, oi, angleFactor == 0 ? 0 : d_idealMoveDist * angleFactor) };
	}

	/** Returns the direction and distance of the move necessary to separate for the given occ. */
	protected abstract Pair<Vector3d,Double> calcMove(KB kb, WallSlider slider, OccInfo oi, SeekInfo seek, Senses senses);

}
