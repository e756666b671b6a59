package inferno.data2;

import java.io.Serializable;

/** Stair geometry of a node: rise and run of one step. */
public class StairData implements Serializable
{
	static final long serialVersionUID = 1L;

	/** rise / run */
	public final double slope;

	/**
	 * @param clu rise of a step (m)
	 * @param cld run (tread depth) of a step (m)
	 */
	public StairData(double clu, double cld) {
		slope = clu / cld;
	}

	public double getSlope() {
		return slope;
	}
}
