package inferno.geom;

import java.math.BigDecimal;

/** Geometric predicates with an exact sign. */
public final class PreciseGeom
{
	private PreciseGeom() { }

	/** Relative error bound of the floating-point determinant below. */
	private static final double ERR = 3.5e-16;

	/**
	 * @return &gt;0 if c lies left of the directed line a to b, &lt;0 if right, 0 if on it. The
	 *         sign is exact; the value is the doubled triangle area where it can be trusted.
	 */
	public static double orient2d(double ax, double ay, double bx, double by, double cx, double cy) {
		double l = (ax - cx) * (by - cy), r = (ay - cy) * (bx - cx);
		double det = l - r;
		// The fast path is used when the rounded determinant is larger than its error bound, so
		// its sign is already right.
		if (Math.abs(det) > ERR * (Math.abs(l) + Math.abs(r))) return det;
		// new BigDecimal(double) is exact, so these differences and products carry no rounding.
		BigDecimal acx = new BigDecimal(ax).subtract(new BigDecimal(cx));
		BigDecimal bcy = new BigDecimal(by).subtract(new BigDecimal(cy));
		BigDecimal acy = new BigDecimal(ay).subtract(new BigDecimal(cy));
		BigDecimal bcx = new BigDecimal(bx).subtract(new BigDecimal(cx));
		// The fallback returns only the sign, -1, 0 or 1, not the area.
		return acx.multiply(bcy).subtract(acy.multiply(bcx)).signum();
	}
}
