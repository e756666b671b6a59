// Stand-in for the outside library thunderheadeng.geometry: an oriented box given by its corners.
package thunderheadeng.geometry;

import javax.vecmath.Point3d;

/** Box from 8 corners: 4 bottom corners in loop order, then the 4 top corners above them. */
public class Box3d {
	private final Point3d[] d_pts;

	public Box3d(Point3d[] pts) {
		d_pts = pts.clone();
	}

	/** The 6 faces as 4-point loops: the 4 sides, then bottom and top. */
	public Point3d[][] getFaces() {
		Point3d[][] faces = new Point3d[6][];
		for (int i = 0; i < 4; i++) {
			int j = (i + 1) % 4;
			faces[i] = new Point3d[] { d_pts[i], d_pts[j], d_pts[j + 4], d_pts[i + 4] };
		}
		faces[4] = new Point3d[] { d_pts[3], d_pts[2], d_pts[1], d_pts[0] };
		faces[5] = new Point3d[] { d_pts[4], d_pts[5], d_pts[6], d_pts[7] };
		return faces;
	}
}
