package inferno.sim.steering.inverse;

import inferno.data2.PolygonShape;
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
 * Personal space of an idle agent: one that is waiting, or wandering. Such an agent moves away
 * from occupants closer than the separation gap; while it does, NavigateMesh ignores its seek.
 */
public class IdleSeparation extends ASeparationCalc
{
	static final long serialVersionUID = 1L;

	/** Gap (m) between bodies that seeking agents keep. */
	private static final double SEEK_SEP_DIST = 0.1;
	/** Gap (m) between bodies that idle agents keep. */
	private static final double IDLE_SEP_DIST = 0.2;
	/** An idle agent starts to separate only below this fraction of the gap, then restores all of it. */
	private static final double START_FRACTION = 0.5;

	private final boolean d_idle;
	private final double d_sepDist;
	private List<OccAgent> d_influencing = new ArrayList<>();

	/** @param idle whether the agent counts as idle even when it is not waiting (wandering) */
	public IdleSeparation(KB kb, OccAgent oa, boolean idle)
	{
		// A waiting agent is always idle, whatever the flag says.
		d_idle = idle || oa.isWaiting();
		d_sepDist = d_idle ? IDLE_SEP_DIST : SEEK_SEP_DIST;
	}

	/** The gap (m) this agent keeps from others. */
	public double getSepDist()
	{
		return d_sepDist;
	}

	/**
	 * The gap oi keeps from other, for a base gap of sepDist: it shrinks in proportion when either
	 * body is squeezed below its full radius.
	 */
	public static double getSepDist(KB kb, OccInfo oi, SeekInfo si, OccAgent other, double sepDist)
	{
		double full = oi.oa.getRadius() + other.getRadius();
		// Zero full radii would divide by zero, so the base gap is kept unscaled.
		if (full <= 0)
			return sepDist;
		// Worked: full radii 0.25 + 0.25, squeezed to 0.2 + 0.25, give 0.9 of sepDist. min(1)
		// stops the gap from growing past the base gap.
		return sepDist * Math.min(1, (oi.radius + other.getCollisionRadius()) / full);
	}

	/** Others are sensed by the distance to their edge, so this covers the whole gap. */
	public double getSensingRadius(KB kb, OccInfo oi)
	{
		return oi.radius + d_sepDist;
	}

	/** The occupants the agent is separating from (empty when not separating). */
	public List<OccAgent> getInfluencingOccs()
	{
		return d_influencing;
	}

	@Override
	protected void getHighCostOccs(List<OccAgent> occList)
	{
		addMissing(d_influencing, occList);
	}

	@Override
	protected Pair<Vector3d,Double> calcMove(KB kb, WallSlider slider, OccInfo oi, SeekInfo seek, Senses senses)
	{
		// A new list each step, so a list returned by getInfluencingOccs earlier keeps its
		// contents.
		d_influencing = new ArrayList<>();
		// Polygon bodies never idle-separate.
		if (!d_idle || oi.oa.getOcc().bodyShape instanceof PolygonShape)
			return new Pair<>(null, 0.0);
		// Hysteresis: once separating, keep going until the full gap is restored.
		boolean wasSeparating = InvSteerUtil.getSteerMeta(oi.oa).memento.separating;
		// Worked: with a 0.2 m gap, separation starts below 0.1 m and then goes on until 0.2 m is
		// restored.
		double startFraction = wasSeparating ? 1 : START_FRACTION;

		Vector3d push = new Vector3d();
		for (OccAgent other : senses.getNearOccs(AvoidOccs.FILTERID, oi))
		{
			double sep = getSepDist(kb, oi, seek, other, d_sepDist);
			Vector3d away = Util.vector2d(other.getPos(), oi.oa.getPos());
			// away becomes a unit vector, and dist is the centre distance; coincident centres give
			// 0.
			double dist = Util3D.safeNormalize(away, 1e-9);
			double gap = dist - oi.radius - other.getCollisionRadius();
			if (gap >= sep * startFraction)
				continue;
			d_influencing.add(other);
			// Coincident agents still count as influencing but add no push, having no direction
			// away.
			if (dist > 0)
			{
				// Pushes by the missing gap: a gap of 0.05 with sep 0.2 pushes 0.15 m.
				away.scale(sep - gap);
				push.add(away);
			}
		}
		if (d_influencing.isEmpty())
			return new Pair<>(null, 0.0);
		// Pushes from opposite sides may cancel: separating, but standing still is best.
		if (Util3D.safeNormalize(push, 1e-9) == 0)
			return new Pair<>(new Vector3d(), 0.0);
		// The distance asked for is the largest single deficit among the influencing occupants,
		// not the length of the summed push.
		double dist = 0;
		for (OccAgent other : d_influencing)
			dist = Math.max(dist, getSepDist(kb, oi, seek, other, d_sepDist) -
					(Util.dist2d(other.getPos(), oi.oa.getPos()) - oi.radius - other.getCollisionRadius()));
		Vector3d move = slider.slide(push, false);
		Util.projectAlongZEq(oi.oa.getOcc().tri.plane, move);
		// The bare projection along walls tells how much of the push is left.
		double len = Util3D.safeNormalize(move, 1e-9);
		if (len == 0)
			return new Pair<>(new Vector3d(), 0.0);
		// The push was a unit vector, so len reports how much of it survives the walls. Worked: a
		// push half blocked by walls asks for half the deficit.
		return new Pair<>(move, dist * Math.min(1, len));
	}
}
