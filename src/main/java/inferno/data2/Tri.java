package inferno.data2;

import inferno.geom.Inter;
import inferno.geom.Plane3d;
import inferno.geom.PreciseGeom;
import inferno.geom.Util;
import inferno.sim.KB;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * A Tri is a triangle of the mesh, bounded by three vertices.
 */
public class Tri implements Serializable, IIdentifiable
{
	/* ----- Fields ----- */

	static final long serialVersionUID = 1L;
	
	/* ----- Members ----- */
	
	public final int id;
	/**
	 * The constructor registers this Tri with its node, so building one has a side effect.
	 */
	public final ANode node;			///< The node containing this Tri.

	/** The vertices of this Tri. */
	public final Vertex[] v;

	/**
	 * Adjacency is transient and stays empty until setAdjacency runs; after deserialization it
	 * comes back only through readAdjacency, in the same order as writeAdjacency.
	 */
	public transient WingedEdgeUse[] eu;
	public transient Tri[] t;

	public final double radius;
	public final Point3d center;
	public final Vector3d normal;
	public Terrain terrain;
	public final Plane3d plane;
	public final double actualSlope;
	
	private SpeedModifier d_speedMod;

	/* ----- Init ----- */
   
	public Tri(int id, ANode node, Terrain terrain, Vertex v1, Vertex v2, Vertex v3) {
		eu = new WingedEdgeUse[3];
		t = new Tri[0];

		this.id = id;
		this.node = node;
		v = new Vertex[] {v1, v2, v3};
		this.terrain = terrain;
		
		center = calcCenter();
		radius = calcRadius();
		normal = calcNormal();
		plane = new Plane3d(v1.p, v2.p, v3.p);
		actualSlope = Util.getSlope(normal);
		
		d_speedMod = SpeedModifier.IDENTITY;
		node.addMeshElem(this);
	}

	public @Override int getId() { return id; }

	/* ----- Methods ----- */

	/** Assign adjacency matrix */
	public void setAdjacency(WingedEdge e1, WingedEdge e2, WingedEdge e3) {
		eu[0] = getEdgeUse(e1, 0);
		eu[1] = getEdgeUse(e2, 1);
		eu[2] = getEdgeUse(e3, 2);

		// Must run after eu is filled, because adjTri reads eu. Boundary edges give null
		// neighbours.
		t = new Tri[] {adjTri(0), adjTri(1), adjTri(2)};
	}

	private WingedEdgeUse getEdgeUse(WingedEdge e, int i) {
		// The sign records whether the edge starts at vertex i (+1) or runs the other way (-1).
		int retval = (e.base.n1 == v[i]) ? 1 : -1;
		return new WingedEdgeUse(e, (byte)retval);
	}

	private Tri adjTri(int i) {
		WingedEdge e = eu[i].wedge;
		if (e.isBoundary()) return null;
		// A shared edge's neighbour is whichever of its two triangles is not this one.
		return ( this == e.t1 ) ? e.t2 : e.t1;
	}

	/** Writes the transient adjacency data, which default serialization skips. */
	public void writeAdjacency(ObjectOutputStream s) throws IOException {
		s.writeObject(eu);
		s.writeObject(t);
	}

	public void readAdjacency(ObjectInputStream s) throws IOException, ClassNotFoundException {
		eu = (WingedEdgeUse[])s.readObject();
		t = (Tri[])s.readObject();
	}

	private double calcRadius() {
		return Math.max(
			Inter.dist(center, v[0].p),
			Math.max(Inter.dist(center, v[1].p), Inter.dist(center, v[2].p)));
	}
	
	private Point3d calcCenter() {
		return Util.triCenter(v[0].p, v[1].p, v[2].p);
	}

	private Vector3d calcNormal() {
		return Util.triNormal(v[0].p, v[1].p, v[2].p);
	}

	public SpeedModifier getSpeedModifier() { return d_speedMod; }

	public void setSpeedModifier(SpeedModifier dSpeedMod) { d_speedMod = dSpeedMod; }

	/** Project a 2D distance onto the 3D surface of the Tri. */
	public double project2dLength(double l2d) {
		// actualSlope is rise per horizontal unit. A length of 3 on slope 4/3 gives rise 4 and
		// length 5.
		double rise = actualSlope * l2d;

		return Math.sqrt( (l2d * l2d) + (rise * rise) );
	}

	/** @return The triangle's area in space  */
	public double getArea() {
		return Util.triArea(v[0].p, v[1].p, v[2].p);
	}

	public Point3d getCenter() {
		return center;
	}

	public Vector3d getNormal() {
		return this.normal;
	}

	public Plane3d getPlane() {
		return this.plane;
	}
	
	/**
	 * Only the node's stair data counts; otherwise 0, even when actualSlope is not zero.
	 */
	public double getSlope(KB kb) {
		return (node.stairData != null) ? node.stairData.slope : 0;
	}

	public AABox getBoundingBox() {
		return new AABox(new Point3d[] {v[0].p, v[1].p, v[2].p});
	}
	
	public boolean hasVert(Vertex vertex) {
		assert vertex != null;
		
		return (vertex == v[0] || vertex == v[1] || vertex == v[2]);
	}

	/**
	 * Return true if p lies inside or on the boundary of the Tri, using exact
	 * orientation tests.
	 */
	public boolean containsExact(final Point3d p) {
		final Point3d p0 = v[0].p, p1 = v[1].p, p2 = v[2].p;
		// Zero counts as inside, so points on an edge match. This assumes the vertices wind
		// counter-clockwise.
		return PreciseGeom.orient2d(p0.x, p0.y, p1.x, p1.y, p.x, p.y) >= 0 &&
		PreciseGeom.orient2d(p1.x, p1.y, p2.x, p2.y, p.x, p.y) >= 0 &&
		PreciseGeom.orient2d(p2.x, p2.y, p0.x, p0.y, p.x, p.y) >= 0;
	}
	
	/**
	 * Did the given point violate the boundary, and/or is it on the boundary?
	 * 
	 * @return INSIDE if its not outside or on the edge.
	 */
	public PointTest test(Point3d p, double radius) {
		boolean onEdge = false;
		
		for (int i = 0; i < 3; ++i) {
			double retval = eu[i].whichSide(p, radius);
			
			// A negative result on any edge means outside at once; zero on any edge, with none
			// negative, means on the edge.
			if (retval < 0) {
				return PointTest.OUTSIDE;
			}
			if (retval == 0) {
				onEdge = true;
			}
		}
		
		return onEdge ? PointTest.ON_EDGE : PointTest.INSIDE;
		}

	public static enum Terrain {
		OPEN, STAIR, RAMP;

		public boolean isOpen() {return this.equals(OPEN);}
		public boolean isStair() {return this.equals(STAIR);}
		public boolean isRamp() {return this.equals(RAMP);}
	}

	public static enum PointTest {
		INSIDE(true), ON_EDGE(true), OUTSIDE(false);
		
		public final boolean positive;
		
		PointTest(boolean pos) {
			positive = pos;
		}
	}

	/* ---- toString ---- */

	@Override
	public String toString() {
		return "TRI[" + v[0].p + "," + v[1].p + "," + v[2].p + "]" + terrain;
	}
}
