package inferno.geom;

import inferno.data2.WingedEdge;

import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/** The seek target of one steering step: the curve to follow and the walls to slide along. */
public class SeekCurve
{
	/**
	 * generateSeekCurve stores here the curve that adjustSeekCurve returned, which may be a
	 * straight segment.
	 */
	public final IParametric3D curve;
	public final WallSlider wallSlider;
	/** The edges the agent may cross during this step. */
	public final Predicate<WingedEdge> edgeFilter;

	/**
	 * Stores the given references.
	 */
	public SeekCurve(IParametric3D curve, WallSlider wallSlider, Predicate<WingedEdge> edgeFilter) {
		this.curve = curve;
		this.wallSlider = wallSlider;
		this.edgeFilter = edgeFilter;
	}
}
