package inferno.sim.path;

import inferno.data2.TriPoint;

import java.io.Serializable;

/**
 * A waypoint of a {@link Path}.
 */
public interface IPathSeek extends Serializable {
	/** The point to seek. */
	TriPoint getSeekPt();
}
