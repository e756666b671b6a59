package inferno.data2.value;

/**
 * Piecewise linear function through (xs[i], ys[i]), xs ascending. Outside [xs[0], xs[n-1]] it
 * holds the end values, or continues the end segments when extrapolating.
 */
public class PiecewiseFunction1d implements IFunction1d
{
	static final long serialVersionUID = 1L;

	private final double[] d_xs, d_ys;
	private final boolean d_extrapolate;

	public PiecewiseFunction1d(double[] xs, double[] ys, boolean extrapolate) {
		// The arrays are cloned, so later changes to the caller's arrays do not alter the
		// function.
		d_xs = xs.clone();
		d_ys = ys.clone();
		d_extrapolate = extrapolate;
	}

	/** @param xy x0, y0, x1, y1, ... */
	public static PiecewiseFunction1d newFunction(boolean extrapolate, double... xy) {
		// An odd-length list drops its last value.
		double[] xs = new double[xy.length / 2], ys = new double[xy.length / 2];
		for (int i = 0; i < xs.length; i++) {
			xs[i] = xy[2 * i];
			ys[i] = xy[2 * i + 1];
		}
		return new PiecewiseFunction1d(xs, ys, extrapolate);
	}

	@Override
	public double get(double x) {
		int n = d_xs.length;
		// A single point gives a constant.
		if (n == 1) return d_ys[0];
		int i;
		if (x <= d_xs[0]) {
			if (!d_extrapolate) return d_ys[0];
			i = 0;
		} else if (x >= d_xs[n - 1]) {
			if (!d_extrapolate) return d_ys[n - 1];
			i = n - 2;
		} else {
			// Scans from the start and stops at the first segment whose right end is at or beyond
			// x.
			i = 0;
			while (x > d_xs[i + 1]) i++;
		}
		double x0 = d_xs[i], x1 = d_xs[i + 1];
		// A repeated x gives a step. At that x the value on the right side is used.
		if (x1 == x0) return d_ys[i + 1];
		// For xs {0, 2} and ys {1, 3}, x = 0.5 gives 1.5. With extrapolation, x = 3 gives 4.
		return d_ys[i] + (x - x0) / (x1 - x0) * (d_ys[i + 1] - d_ys[i]);
	}
}
