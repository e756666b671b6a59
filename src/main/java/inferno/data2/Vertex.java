package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * A node of the walkable triangulation. Vertices are shared between Tris and compared by
 * identity.
 */
public class Vertex implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Vertex does not override equals, so two vertices at the same point stay distinct. Sharing a
	 * vertex means sharing the reference.
	 */
	public final Point3d p;

	public Vertex(Point3d p) {
		this.p = p;
	}

	@Override
	public String toString() {
		return "V" + p;
	}
}
