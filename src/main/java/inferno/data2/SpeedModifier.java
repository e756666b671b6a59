package inferno.data2;

import java.io.Serializable;

/** Scales the walking speed on the Tris it is assigned to. */
public class SpeedModifier implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * A factor of 1 returns the speed unchanged.
	 */
	public static final SpeedModifier IDENTITY = new SpeedModifier(1.0);

	private final double d_factor;

	public SpeedModifier(double factor) {
		d_factor = factor;
	}

	/** @return the speed to use after all other factors have been applied */
	public double getAbsoluteSpeed(double speed, boolean isLeavingRoom) {
		// The result depends only on speed and the factor: isLeavingRoom has no effect here.
		return speed * d_factor;
	}

	@Override
	public boolean equals(Object o) {
		// Factors are compared with ==, so a modifier built with 1.0 equals IDENTITY.
		return o instanceof SpeedModifier && ((SpeedModifier)o).d_factor == d_factor;
	}

	@Override
	public int hashCode() {
		return Double.hashCode(d_factor);
	}
}
