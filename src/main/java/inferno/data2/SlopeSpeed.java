package inferno.data2;

import inferno.data2.value.IFunction1d;

import java.io.Serializable;

/** Speed factors on sloped terrain: by slope and by density, for going up and going down. */
public class SlopeSpeed implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * The four functions are kept as given. Going up and going down each have their own angle
	 * curve and density curve.
	 */
	private final IFunction1d d_upAngle, d_upDensity, d_downAngle, d_downDensity;

	public SlopeSpeed(IFunction1d upAngle, IFunction1d upDensity, IFunction1d downAngle, IFunction1d downDensity) {
		d_upAngle = upAngle;
		d_upDensity = upDensity;
		d_downAngle = downAngle;
		d_downDensity = downDensity;
	}
}
