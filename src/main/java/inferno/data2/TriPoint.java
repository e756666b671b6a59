package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A point located on the mesh: the Tri it lies on (null when off the mesh) and its position.
 */
public class TriPoint implements Serializable
{
	static final long serialVersionUID = 1L;

	public final Tri tri;
	public final Point3d p;

	public TriPoint(Tri tri, Point3d p) {
		this.tri = tri;
		this.p = p;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TriPoint)) return false;
		TriPoint tp = (TriPoint)o;
		// tri is compared by identity and p by value. Equal coordinates on different Tris are
		// different points.
		return tri == tp.tri && (p == null ? tp.p == null : p.equals(tp.p));
	}

	@Override
	public int hashCode() {
		// This combines the same two parts that equals compares.
		return 31 * (tri == null ? 0 : tri.hashCode()) + (p == null ? 0 : p.hashCode());
	}

	@Override
	public String toString() {
		// "-" marks a point off the mesh.
		return "TP[" + (tri == null ? "-" : tri.id) + "," + p + "]";
	}
}
