package inferno.data2;

import java.io.Serializable;

/** Stair geometry of a node: rise and run of one step. */
public class StairData implements Serializable
{
	static final long serialVersionUID = 1L;

	/** rise / run */
	public final double slope;

	/**
	 * @param rise rise of a step (m)
	 * @param run run (tread depth) of a step (m)
	 */
	public StairData(double rise, double run) {
		// For example, rise 0.18 and run 0.28 give a slope of about 0.643. A run of 0 gives an
		// infinite slope.
		slope = rise / run;
	}

	public double getSlope() {
		return slope;
	}
}
