package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.path.PathChange;
import inferno.sim.path.PathFilters;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * What an agent seeks in one steering step.
 */
public class SeekInfo
{
	/** Unit seek direction; null when not seeking. */
	public final Vector3d seekDir;
	/** Same as seekDir != null. */
	public final boolean seeking;
	/** The seek curve, from the agent's position at t=0. */
	public final IParametric3D seekCurve;
	/** Accepts the path changes (edge crossings) the agent may make this step. */
	public final Predicate<PathChange> transientPathFilter;
	/** False when arriving, i.e. too close to the end of the curve to turn toward it. */
	public final boolean allowRayTurning;

	public SeekInfo(SeekCurve path, Vector3d seekDir, boolean allowRayTurning)
	{
		this.seekDir = seekDir;
		// seeking mirrors seekDir != null, so code that tests seeking may use seekDir without a
		// null check.
		this.seeking = seekDir != null;
		this.seekCurve = path.curve;
		// The edge filter of the seek curve becomes a filter on path changes.
		this.transientPathFilter = PathFilters.filterEdges(path.edgeFilter);
		this.allowRayTurning = allowRayTurning;
	}
}
