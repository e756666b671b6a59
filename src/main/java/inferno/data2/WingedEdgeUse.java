package inferno.data2;

import inferno.geom.PreciseGeom;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** One Tri's directed use of an edge; the Tri lies on its left. */
public class WingedEdgeUse implements Serializable
{
	static final long serialVersionUID = 1L;

	public final WingedEdge wedge;
	/** +1 when the use runs n1 to n2, -1 when it runs n2 to n1. */
	public final byte dir;

	public WingedEdgeUse(WingedEdge wedge, byte dir) {
		this.wedge = wedge;
		this.dir = dir;
	}

	/** Start point of the directed use. */
	Point3d start() {
		return dir > 0 ? wedge.p1() : wedge.p2();
	}

	Point3d end() {
		return dir > 0 ? wedge.p2() : wedge.p1();
	}

	/**
	 * @param radius tolerance band
	 * @return &gt;0 inside (left of the use), 0 within radius of its line, &lt;0 outside: the signed
	 *         2d distance beyond the band
	 */
	public double whichSide(Point3d p, double radius) {
		Point3d a = start(), b = end();
		// With no band, the exact predicate is used and the result is only -1, 0 or 1.
		if (radius <= 0) {
			double o = PreciseGeom.orient2d(a.x, a.y, b.x, b.y, p.x, p.y);
			return Math.signum(o);
		}
		double dx = b.x - a.x, dy = b.y - a.y;
		// This is the signed perpendicular distance, positive on the left. For a=(0,0), b=(2,0)
		// and p=(1,0.5): d = (2*0.5 - 0)/2 = 0.5.
		double d = (dx * (p.y - a.y) - dy * (p.x - a.x)) / Math.sqrt(dx * dx + dy * dy);
		// A point inside the band on either side returns 0, so callers treat it as on the line.
		if (Math.abs(d) <= radius) return 0;
		return d;
	}
}
