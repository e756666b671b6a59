// Stand-in for the outside library thunderheadeng.geometry: 2-D vector helpers.
package thunderheadeng.geometry;

import javax.vecmath.Vector2d;

/** 2-D vector helpers. */
public final class Util2D {
	private Util2D() {
	}

	/** Normalises v in place and returns its original length; returns 0 (v untouched) if length &lt;= eps. */
	public static double safeNormalize(Vector2d v, double eps) {
		double l = v.length();
		if (l <= eps || l == 0)
			return 0;
		v.scale(1 / l);
		return l;
	}
}
