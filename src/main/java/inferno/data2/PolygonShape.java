/*
 * Represents an agent body as a flat polygon outline around a center point, facing a direction and
 * raised upward by a height. The constructor derives length and width by casting rays from the
 * center along the facing and along its sideways perpendicular. Moves and turns build new shapes
 * through translateToAndRotate, while update rewrites the pose in place. Collision checks can grow
 * the outline with getExtendedShape, then gather nearby boundary edges or other agents from the KB
 * and test them against the outline with Inter.
 */
package inferno.data2;

import inferno.geom.Inter;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Predicate;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Predicates;

public class PolygonShape implements IAgentBodyShape {

	/* ----- Fields ----- */
	
	private final static double MIN_TURNAROUND_TIME = 3f;

	/* ----- Members ----- */
	
	private Point3d center;
	/**
	 * Held by reference, not copied, so later changes to the passed array or its points alter this
	 * shape's outline.
	 */
	private Point3d[] points;
	private Vector3d dir;
	/**
	 * Front-to-back extent through the center along dir, set only by calculateLength; update
	 * leaves it at its constructor value.
	 */
	private double length;
	/**
	 * Side-to-side extent through the center, set only by calculateWidth and likewise not
	 * refreshed by update.
	 */
	private double width;
	private int occId;
	
	/**
	 * Vertical extent that get3DPoints adds to each vertex to build the 3D bounding box.
	 */
	private double height;
	
	/* ----- Init ----- */
	
	public PolygonShape(Point3d position, Point3d[] pts, Vector3d dir, int oc,
			double height) {
		this.dir = dir;
		occId = oc;
		this.height = height;
		
		// The center is copied, but pts and dir are stored as given. Length and width must be
		// computed after these fields are set, because both ray casts read center, dir and points.
		center = new Point3d(position);
		points = pts;
		
		calculateLength();
		calculateWidth();
	}

	/* ----- Methods ----- */
	
	@Override
	public double getEnclosingRadius() {
		// Measured to the first vertex only, so it encloses the whole outline only when no other
		// vertex lies farther from the center.
		return center.distance(points[0]);
	}
	
	public Point3d getCenter() {
		return center;
	}
	
	public Point3d[] getPoints() {
		return points;
	}
	
	public void update(Point3d position, Point3d[] pts, Vector3d direction) {
		// The pose is replaced in place; length and width are not recomputed here.
		this.center = position;
		this.points = pts;
		this.dir = direction;
	}
	
	public AABox getBigAABox() {
		// A square of side 2r around the center, with zero height at center.z, used to gather the
		// boundary edges a full turn could reach.
		double r = getEnclosingRadius();
		
		return new AABox(
				center.x - r, center.y - r, center.z,
				center.x + r, center.y + r, center.z);
	}
	
	private ITest<AABox> getExtendedAABox(double extraClearance) {
		return getExtendedShape(extraClearance).getAABox3D();
	}
	
	@Override
	public double getLength() {
		return length;
	}

	@Override
	public double getWidth() {
		return width;
	}

	public PolygonShape translateToAndRotate(Point3d dst, double angle) {
		// Copied so the new shape never shares the caller's point.
		dst = new Point3d(dst);

		double dx = dst.x - this.center.x;
		double dy = dst.y - this.center.y;
		double dz = dst.z - this.center.z;
		
		Point3d[] pts = new Point3d[this.points.length];
		
		// Each vertex is shifted by the center-to-destination offset, then passed to
		// Inter.rotateTuple2D with dst as the pivot, so the outline keeps its layout relative to
		// the new center.
		for (int i = 0; i < this.points.length; ++i) {
			Point3d np = new Point3d(this.points[i].x + dx,
									 this.points[i].y + dy,
									 this.points[i].z + dz);
			Inter.rotateTuple2D(np, angle, dst);
			
			pts[i] = np;
		}

		Point3d newDir = new Point3d(dir);
		// The facing is rotated about the origin because it is a direction, not a position; the
		// new shape recomputes length and width from it.
		Inter.rotateTuple2D(newDir, angle, new Point3d(0, 0, 0));
		
		return new PolygonShape(dst, pts, new Vector3d(newDir), occId, height);
	}
	
	@Override
	public AABox getAABox3D() {
		return new AABox(get3DPoints());
	}
	
	/**
	 * Returns 2n points: the n base vertices followed by the same vertices lifted by height. A
	 * four-vertex outline yields eight points.
	 */
	private Point3d[] get3DPoints() {
		ArrayList<Point3d> v = new ArrayList<>();
		
		for (Point3d p : points) {
			v.add(p);
		}
		
		for (Point3d p : points) {
			v.add(new Point3d(p.x, p.y, p.z+height));
		}
		
		return v.toArray(new Point3d[v.size()]);
	}
	
	@Override
	public Point3d[] getAABox2DVerts() {
		// Only x and y are scanned; z comes from the first vertex. For vertices (0,0), (2,1) and
		// (1,3) the result is (0,0), (2,0), (2,3), (0,3), the same corner order SphereShape uses.
		double minX = Double.MAX_VALUE;
		double minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE;
		double maxY = -Double.MAX_VALUE;
		double z = points[0].z;
		
		for (Point3d p : points) {
			if (p.x < minX) minX = p.x;
			if (p.x > maxX) maxX = p.x;
			if (p.y < minY) minY = p.y;
			if (p.y > maxY) maxY = p.y;
		}
		
		return new Point3d[]{
			new Point3d(minX, minY, z),
			new Point3d(maxX, minY, z),
			new Point3d(maxX, maxY, z),
			new Point3d(minX, maxY, z)
		};
	}

	@Override
	public double getMinTurnaroundTime() {
		//---# TODO randomize a bit (+/-10%) when initialized?
		return MIN_TURNAROUND_TIME;
	}

	@Override
	public Vector3d getDir() {
		return dir;
	}
	
	/**
	 * @return Whether an actor radiating from its shape could turn full circle
	 * without hitting an edge -- without obstacles.
	 */
	@Override
	public boolean canRotate360(KB kb) {
		Predicate<WingedEdge> match = new Predicate<WingedEdge>() {
			@Override public boolean test(WingedEdge edge) {
				return edge.isBoundary();
			}
		};

		// The big box narrows the search to nearby boundary edges; the turn fails as soon as any
		// such edge passes closer to the center than the enclosing radius.
		Collection<WingedEdge> edges = kb.getMesh().findEdges(getBigAABox(), match);

		//---# TODO include obstacles (agents)
		for (WingedEdge e : edges) {
			if (Inter.nearDistToLineSeg(center, e.p1(), e.p2()) <
					getEnclosingRadius())
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * @return Whether an actor radiating from its shape could travel an obstacle
	 * free circle whose radius matches its shape's enclosing radius.
	 */
	@Override
	public boolean canTravel360() {
 		return false;
	}
	
	public PolygonShape getExtendedShape(double r) {
		// Pushes each vertex outward along its ray from the center by r, so a vertex 2 from the
		// center with r = 0.5 ends up 2.5 away on the same ray. The new shape shares this shape's
		// center and dir objects.
		Point3d[] newPoints = new Point3d[points.length];
		
		for (int i = 0; i < points.length; ++i) {
			Vector3d v = Util3D.vector(center, points[i]);
			double vmag = v.length();
			
			double newMag = vmag + r;
			
			v.normalize();
			v.scale(newMag);
			
			Point3d newPoint = new Point3d(center);
			newPoint.add(v);
			
			newPoints[i] = newPoint;
		}
		
		return new PolygonShape(center, newPoints, dir, occId, height);
	}
	
	public boolean testCollisionAll(KB kb, double env, Predicate<OccAgent> occFilt,
			OccAgent myAgent) {
		// Walls are checked first, and the agent search runs only when no wall is hit.
		return testCollisionWalls(kb, env) ||
			   testCollisionOccs(kb, env, occFilt, myAgent);
	}
	
	/**
	 * Tests if goal pose of this shape intersects any walls.
	 */
	public boolean testCollisionWalls(KB kb, double env) {
		// A zero envelope tests this outline directly. Otherwise the grown outline serves both as
		// the search box and as the polygon tested against each boundary segment.
		PolygonShape testShape = 
			(env == 0) ? this : getExtendedShape(env);
		
		Predicate<WingedEdge> isBdy = new Predicate<WingedEdge>() {
			@Override public boolean test(WingedEdge edge) {
				return edge.isBoundary();
			}
		};

		Collection<WingedEdge> colEdges = 
			kb.getMesh().findEdges(testShape.getAABox3D(), isBdy);
		
		if (!colEdges.isEmpty()) {
			for (WingedEdge colEdge : colEdges) {
				if (Inter.isectLineSegPoly(colEdge.p1(), colEdge.p2(), testShape.points)) {
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Tests if goal pose of this shape intersects any other shapes.
	 */
	public boolean testCollisionOccs(KB kb, double env,
			Predicate<OccAgent> occFilter, OccAgent myAgent) {
		double checkLength = getLength();
		// Because the filter is negated, agents that satisfy occFilter are skipped, as is myAgent
		// itself. Candidates come from a cylinder around myAgent sized by this shape's length.
		Predicate<OccAgent> finalFilter = occFilter.negate();
		
		Iterable<OccAgent> cols = kb.findOccs(OccLocator.testCyl(myAgent, checkLength),
						   Predicates.and(Filters.reject(myAgent), finalFilter),
						   false);

		for (OccAgent c : cols) {
			IAgentBodyShape col = c.getOcc().bodyShape;
			if (col.getOccId() == this.occId) continue;
			
			double height1 = myAgent.getOcc().height;
			
			// Both shapes are tested at myAgent's height with zero velocities and zero time. Any
			// result other than positive infinity from getOccCollision counts as a hit.
			Vector3d zeroVel = new Vector3d();
			
			//---# TODO Filter out by pos
			
			double collisionDis = Inter.getOccCollision(this, height1,
					zeroVel, col, height1, zeroVel, 0.0d);

			if (collisionDis != Double.POSITIVE_INFINITY) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public boolean equals(Object o) {
		// Only the vertex arrays are compared, element by element and in order. Center, dir,
		// height and occ id are ignored, and the same vertices listed from a different starting
		// vertex are unequal.
		if (!(o instanceof PolygonShape)) {
			return false;
		}
		
		PolygonShape pS = (PolygonShape)o;
		
		if (points.length != pS.points.length) {
			return false;
		}
		
		for (int i = 0; i < points.length; ++i) {
			if (!points[i].equals(pS.points[i])) {
				return false;
			}
		}
		
		return true;
	}

	private void calculateLength() {
		// Casts one ray along dir and one against it from the center. If the forward hit is 2 away
		// and the backward hit is 1 away, length is 3; a ray with no hit adds 0.
		Vector3d testDir = new Vector3d(dir);
		
		Point3d ip = Inter.rayPolygonIntersectClosest(center, testDir,
				points);
		double frontDist = ip == null ? 0d : ip.distance(center);
		
		testDir.negate();
		ip = Inter.rayPolygonIntersectClosest(center, testDir, points);
		double aftDist = ip == null ? 0d : ip.distance(center);
		
		length = frontDist + aftDist;
	}

	private void calculateWidth() {
		// (-y, x) is dir turned a quarter turn in the xy plane with z kept, so the two rays
		// measure sideways extent the same way calculateLength measures depth.
		Vector3d testDir =
			new Vector3d(-dir.y, dir.x, dir.z);
		
		//---# TODO This should just find the nearest polygon edge in the
		//			approximate direction to speed up.
		Point3d ip = Inter.rayPolygonIntersectClosest(center, testDir, points);
		double leftDist = ip == null ? 0d : ip.distance(center);
		
		testDir.negate();
		ip = Inter.rayPolygonIntersectClosest(center, testDir, points);
		double rightDist = ip == null ? 0d : ip.distance(center);
		
		width = leftDist + rightDist;
	}
	
	public int getOccId() {
		return occId;
	}

	/**
	 * Rounds off a velocity so that it is aligned with the axis of agent, plus
	 * a nominal tolerance.
	 */
	public Vector3d snapVelToOrient(Vector3d vel, double tol) {
		// The sign of Inter.angle drives the branches below. A velocity already within tol of dir
		// or of its reverse is returned unchanged, as the same object.
		double angleToUp = Inter.angle(dir, vel);
		
		Vector3d back = new Vector3d(dir);
		back.negate();
		double angleToDown = Inter.angle(back, vel);
		
		Vector3d newVec = new Vector3d();
		Vector3d origin = new Vector3d(0, 0, 0);
		
		// Are we already within tolerance to any axis?
		if (!(Math.abs(angleToUp) <= tol) && !(Math.abs(angleToDown) <= tol)) {
			//---# TODO rotate based on some randomness
			
			if (angleToUp > tol && angleToUp <= Math.PI/2) {
				// Otherwise the nearer axis is turned by tol. With tol 0.1, an angle of 0.5 gives
				// dir rotated by +0.1, and an angle of 2.0 gives the reverse rotated by -0.1.
				newVec = new Vector3d(dir);
				Inter.rotateTuple2D(newVec, tol, origin);
			}
			else if (angleToUp > tol && angleToUp > Math.PI/2) {
				newVec = new Vector3d(back);
				Inter.rotateTuple2D(newVec, -tol, origin);
			}
			else if (angleToUp < -tol && angleToUp >= -Math.PI/2) {
				newVec = new Vector3d(dir);
				Inter.rotateTuple2D(newVec, -tol, origin);
			}
			else if (angleToUp < -tol && angleToUp < -Math.PI/2) {
				newVec = new Vector3d(back);
				Inter.rotateTuple2D(newVec, tol, origin);
			}
			
			// The result keeps the incoming speed and changes only its heading.
			newVec.normalize();
			newVec.scale(vel.length());
			
			return newVec;
		}
		else {
			return vel;
		}
	}

	public Vector3d snapVelToOrient(Vector3d vel) {
		// Snaps fully onto the axis: an unsigned angle above a right angle, such as 2.0 radians,
		// gives -dir scaled to the velocity's length, and any smaller angle gives +dir.
		double angleToAxis = Inter.angleAbs(dir, vel);
		double vLen = vel.length();
		
		Vector3d newVec = new Vector3d(dir);
		newVec.normalize();
		newVec.scale(vLen);
		if (angleToAxis > Math.PI/2) {
			newVec.negate();
		}
		
		return newVec;
	}
	
	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {		
		// Returns the internal vertex array itself, not a copy.
		return points;
	}

	public double getHeight() {
		return height;
	}
	
	public IAgentBodyShape moveInDirBy(double r) {
		return moveInDirBy(dir, r);
	}
	
	public IAgentBodyShape moveInDirBy(Vector3d dir, double r) {
		// Moves r along the normalized vector and then calls translateToAndRotate with no turn, so
		// this shape is left as it is and the result gets fresh length and width.
		Vector3d v = new Vector3d(dir);
		v.normalize();
		v.scale(r);
		
		Point3d eNewPos = new Point3d(center);
		eNewPos.add(v);
		
		return translateToAndRotate(eNewPos, 0);
	}
}
