// Stand-in for the outside library thunderheadeng.geometry: a straight segment as a curve.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/** Segment p1 to p2; both arguments are taken as points. */
public class LineSeg3D implements IParametric3D {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg3D(Tuple3d p1, Tuple3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public Point3d get(double t) {
		Point3d p = new Point3d();
		p.interpolate(p1, p2, t);
		return p;
	}

	@Override
	public Vector3d getTangent(double t) {
		Vector3d v = new Vector3d();
		v.sub(p2, p1);
		return v;
	}

	@Override
	public double length() {
		return p1.distance(p2);
	}

	@Override
	public String toString() {
		return "LineSeg3D[" + p1 + " - " + p2 + "]";
	}
}
