/*
 * Constant function: every x, even NaN, maps to the value given at construction.
 */
package inferno.data2.value;

/** f(x) = c */
public class ConstFunction1d implements IFunction1d
{
	static final long serialVersionUID = 1L;

	private final double d_c;

	public ConstFunction1d(double c) {
		d_c = c;
	}

	@Override
	public double get(double x) {
		return d_c;
	}
}
