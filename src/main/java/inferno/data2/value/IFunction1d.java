/*
 * Serializable double-to-double function; SlopeSpeed holds four of them.
 */
package inferno.data2.value;

import java.io.Serializable;

/** y = f(x) */
public interface IFunction1d extends Serializable
{
	double get(double x);
}
