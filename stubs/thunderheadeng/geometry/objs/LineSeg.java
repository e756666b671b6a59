// Stand-in for the outside library thunderheadeng.geometry.objs: a wall segment.
package thunderheadeng.geometry.objs;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Segment p1-p2; equal when both end points are equal. */
public class LineSeg implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Point3d p1, p2;

	public LineSeg(Point3d p1, Point3d p2) {
		this.p1 = new Point3d(p1);
		this.p2 = new Point3d(p2);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof LineSeg))
			return false;
		LineSeg s = (LineSeg) o;
		return p1.equals(s.p1) && p2.equals(s.p2);
	}

	@Override
	public int hashCode() {
		return p1.hashCode() * 31 + p2.hashCode();
	}

	@Override
	public String toString() {
		return "LineSeg[" + p1 + " - " + p2 + "]";
	}
}
