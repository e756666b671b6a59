// Stand-in for the outside library thunderheadeng.geometry.nmt: a planar polygon with group tags.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/** Planar polygon tagged with the ids of the groups it belongs to. */
public class Face implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Point3d[] d_verts;
	private final int[] d_groups;

	/** Polygon from its vertices in loop order (copied), belonging to the given groups. */
	public Face(Point3d[] verts, int... groups) {
		d_verts = new Point3d[verts.length];
		for (int i = 0; i < verts.length; i++)
			d_verts[i] = new Point3d(verts[i]);
		d_groups = groups.clone();
	}

	Point3d[] verts() {
		return d_verts;
	}

	public boolean partOfGroup(int group) {
		for (int g : d_groups)
			if (g == group)
				return true;
		return false;
	}

	/** Unsigned area (Newell normal). */
	public double getArea() {
		double[] n = Model.newell(d_verts);
		return 0.5 * Math.sqrt(n[0] * n[0] + n[1] * n[1] + n[2] * n[2]);
	}

	public AABox getBounds() {
		return new AABox(d_verts);
	}
}
