package inferno.data2;

import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * An undirected edge of the mesh, shared by one Tri (t1) or two (t1, t2). Built by Mesh. A door
 * edge carries its door node in data.node.
 */
public class WingedEdge implements Serializable
{
	static final long serialVersionUID = 1L;

	/** The two end vertices. */
	public static class Base implements Serializable {
		static final long serialVersionUID = 1L;

		/**
		 * The order of n1 and n2 fixes the direction in which t1 uses the edge.
		 */
		public final Vertex n1, n2;

		Base(Vertex n1, Vertex n2) {
			this.n1 = n1;
			this.n2 = n2;
		}
	}

	/** What lies on the edge. */
	public static class Data implements Serializable {
		static final long serialVersionUID = 1L;

		/** The door node on this edge, or null. */
		public ANode node;
	}

	/** Dense index of this edge in Mesh.getEdges(). */
	public final int id;
	public final Base base;
	/**
	 * The Data reference is final, but its node is set after construction.
	 */
	public final Data data = new Data();
	/** t1 uses the edge as n1 to n2; t2, the neighbour, is null on the mesh border. */
	public final Tri t1, t2;

	/** Number of active blockages closing this edge. */
	int d_blocks;

	WingedEdge(int id, Vertex n1, Vertex n2, Tri t1, Tri t2) {
		this.id = id;
		base = new Base(n1, n2);
		this.t1 = t1;
		this.t2 = t2;
	}

	/**
	 * A wall: the border of the walkable mesh that is not a door, or an edge closed by a blockage.
	 */
	public boolean isBoundary() {
		// A border edge that carries a door is not a wall. An edge shared by two Tris becomes one
		// while it is blocked.
		return (t2 == null && data.node == null) || d_blocks > 0;
	}

	/** Both sides lie in the same node and no door is on the edge. */
	public boolean isInternal() {
		// t2 is checked first, so border edges are never internal. A door between Tris of one node
		// is not internal.
		return t2 != null && t1.node == t2.node && data.node == null;
	}

	public Point3d p1() { return base.n1.p; }
	public Point3d p2() { return base.n2.p; }
	public Vertex v1() { return base.n1; }
	public Vertex v2() { return base.n2; }

	@Override
	public String toString() {
		return "WE" + id + "[" + p1() + "," + p2() + "]";
	}
}
