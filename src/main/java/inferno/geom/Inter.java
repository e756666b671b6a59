package inferno.geom;

import inferno.data2.IAgentBodyShape;
import inferno.data2.Mesh;
import inferno.data2.Occupant;
import inferno.data2.PolygonShape;
import inferno.data2.SphereShape;
import inferno.sim.Engine;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import org.junit.Assert;
import org.junit.Test;

import thunderheadeng.geometry.Inter2D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

///////////////////////////////////////////////////////////////////////////////
/**
 * <p>Intersection routines, vector utilities and tests.</p>
 *
 * <p>Methods with the Eq suffix modify and return their first argument; the other ones
 * leave their arguments untouched.</p>
 *
 * <p>Most intersection routines expect an epsilon-value, used to verify proximity of two geometric entities.</p>
 */
///////////////////////////////////////////////////////////////////////////////
public class Inter
{	
	/** The default epsilon for double computation */
	public static final double DBL_EPSILON = 1e-9;
	
	/** The default epsilon for point computation */
	public static final double DBL_POINT_EPSILON = 1e-6;
	
	// -------------------------------------------------------------------------
	// Variables used to reduce allocation
	// -------------------------------------------------------------------------

	/** An utility null vector (convenience) */
	public static final Vector3d VEC_ZERO = new Vector3d(0.0, 0.0, 0.0);
	

	/** An utility vector (convenience) */
	private static final Vector3d VEC_RIGHT	= new Vector3d(1.0, 0.0, 0.0);
	
	// -------------------------------------------------------------------------
	//  Distances and proximities
	// -------------------------------------------------------------------------

	private static final int SHAPE_POLYGON = 1;
	private static final int SHAPE_SPHERE = 2;

	/** 4/3 * PI, factor of the sphere volume */
	private static final double SPHERE_VOLUME_FACTOR = 4 * Math.PI / 3;

	/** PI / 3, factor of the spherical cap volume */
	private static final double CAP_VOLUME_FACTOR = Math.PI / 3;

	/** Returns the 3D Euclidean distance between two points */
	public static double dist(Point3d p, Point3d q)
	{
		return p.distance(q);
	}

	/** Returns true if the point is within the sphere (center, r) */
	public static boolean radius(Point3d center, double r, Point3d point)
	{
		return dist(center, point) <= r;
	}

	/**
	 * Returns true if the two given spheres intersect.
	 * @param c0 center of the first sphere
	 * @param r0 radius of the first sphere
	 * @param c1 center of the second sphere
	 * @param r1 radius of the second sphere
	 * @return true if intersection occurs
	 */
	public static boolean spheresIsect(Point3d c0, double r0, Point3d c1, double r1)
	{
		double rSum = r0 + r1;
		// Strict comparison: spheres that exactly touch are not reported as intersecting.
		return c0.distanceSquared(c1) < rSum * rSum;
	}

	// -- Intersection tests ----------------------------

	/**
	 * Intersection between a line and a plane. Solves
	 * pl0 + (pl1 - pl0) * t0 = p0 + (p1 - p0) * t1 + (p2 - p0) * t2
	 * and returns (t0, t1, t2).
	 */
	public static Point3d linePlane(Point3d pl0, Point3d pl1,
									Point3d p0, Point3d p1, Point3d p2)
	{
		// The columns are pl0 - pl1, p1 - p0 and p2 - p0, and the right-hand side is pl0 - p0. A
		// line parallel to the triangle plane makes this matrix singular.
		Matrix3d ma = new Matrix3d(pl0.x - pl1.x, p1.x - p0.x, p2.x - p0.x,
								   pl0.y - pl1.y, p1.y - p0.y, p2.y - p0.y,
								   pl0.z - pl1.z, p1.z - p0.z, p2.z - p0.z);
		ma.invert();
		Point3d tt = new Point3d(pl0.x - p0.x, pl0.y - p0.y, pl0.z - p0.z);
		ma.transform(tt);
		return tt;
	}

	/**
	 * Computes the point described by a given parameter on a line, given by its origin
	 * point and its direction vector.
	 *
	 * @param result the result of the evaluation of the line parametrized equation at t, x=x0+t*v.x, y=...
	 * @param origin the origin point (x0,y0,z0) of the line
	 * @param direction the direction vector of the line
	 * @param t the parameter at which the value is extracted (x=x0+t*v.x, y=...)
	 */
	public static void linePoint(Point3d result, Point3d origin, Vector3d direction, double t)
	{
		result.set(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
	}

	/** @see #linePoint(Point3d, Point3d, Vector3d, double) */
	public static Point3d linePoint(Point3d origin, Vector3d direction, double t)
	{
		return new Point3d(origin.x + direction.x * t, origin.y + direction.y * t, origin.z + direction.z * t);
	}

	/**
	 * Returns the point at parameter t on the segment (start, end), clamped to the extremities.
	 * @param start the extremity at t = 0
	 * @param end the extremity at t = 1
	 * @param v the vector from start to end
	 */
	public static Point3d lineSegPoint(Point3d start, Point3d end, Vector3d v, double t)
	{
		if(t <= 0) {
			return start;
		} else if(t >= 1) {
			return end;
		} else {
			return linePoint(start, v, t);
		}
	}

	/**
	 * Computes the point described by a given parameter on a line segment, given by its
	 * extremities; the parameter is clamped to [0, 1].
	 *
	 * @param start the origin point, equivalent to parameter t=0.0
	 * @param end the destination point, equivalent to parameter t=1.0
	 * @param t the parameter at which the value is extracted
	 */
	public static void lineSegPoint(Point3d result, Point3d start, Point3d end, double t)
	{
		if(t <= 0) {
			result.set(start);
		} else if(t >= 1) {
			result.set(end);
		} else {
			linePoint(result, start, vector(start, end), t);
		}
	}

	/**
	 * Returns the intersection point of the line with the plane, or null if they are parallel.
	 */
	public static Point3d linePlane(Point3d origin, Vector3d direction,
									Plane3d plane, double epsilon)
	{
		double t = linePlaneT(origin, direction, plane, epsilon);
		if(Double.isNaN(t)) {
			return null;
		} else {
			return linePoint(origin, direction, t);
		}
	}

	/**
	 * Returns the t parameter of the line-plane intersection, or NaN if they are parallel.
	 */
	public static double linePlaneT(Point3d origin, Vector3d direction,
									Plane3d plane, double epsilon)
	{
		return linePlaneT(origin, direction, plane.x, plane.y, plane.z, plane.w, epsilon);
	}

	/**
	 * Returns the t parameter of the intersection with the plane (px, py, pz, pw),
	 * or NaN if they are parallel.
	 */
	public static double linePlaneT(Point3d origin, Vector3d direction,
									double px, double py, double pz, double pw,
									double epsilon)
	{
		double discr = px * direction.x + py * direction.y + pz * direction.z;
		// A direction within epsilon of parallel to the plane gives NaN, which callers read as no
		// hit.
		if(theUtil.eq0(discr, epsilon)) {
			return Double.NaN;
		}

		// Solves n . (o + t d) + w = 0 for t. For the plane z = 5, stored as (0, 0, 1, -5), a ray
		// from z = 1 with d = (0, 0, 2) gives t = 2.
		return -(px * origin.x + py * origin.y + pz*origin.z + pw) / discr;
	}

	//  -----------------------------------------------------------------------------
	//  LINE - LINE distances
	//  -----------------------------------------------------------------------------

	/**
	 * Returns the shortest distance between a line segment and an infinite line.
	 * @param seg0
	 * @param seg1
	 * @param origin
	 * @param direction
	 */
	public static double lineSegLineDistance(Point3d seg0, Point3d seg1,
										Point3d origin, Vector3d direction,
										double epsilon)
	{
		Point3d n0 = new Point3d(),
				n1 = new Point3d();
		if(!lineSegLineProximity(seg0, seg1, origin, direction, n0, n1, epsilon)) {
			// If the line is parallel to the line segment, then the distance is the
			// distance between an extremity of the segment and the axis
			return nearDistToLine(seg0, origin, direction);
		} else {
			return n0.distance(n1);
		}		
	}

	/** Squared version of lineSegLineDistance */
	public static double lineSegLineDistanceSq(Point3d seg0, Point3d seg1,
											   Point3d origin, Vector3d direction,
											   double epsilon)
	{
		Point3d n0 = new Point3d(),
				n1 = new Point3d();
		if(!lineSegLineProximity(seg0, seg1, origin, direction, n0, n1, epsilon)) {
			// If the line is parallel to the line segment, then the distance is the
			// distance between an extremity of the segment and the axis
			return nearDistToLineSq(seg0, origin, direction);
		} else {
			return n0.distanceSquared(n1);
		}		
	}

	/** Closest points between a line segment and a line; false if they are parallel */
	public static boolean lineSegLineProximity(Point3d a0, Point3d a1,
											   Point3d b0, Vector3d bV,
											   Point3d proxA, Point3d proxB,
											   double epsilon)
	{
		// An entry of -1 tells lineLineProximity to skip that parameter, and 0 asks for it. This
		// avoids computing unused planes.
		double[] ts = {(proxA != null) ? 0 : -1, (proxB != null) ? 0 : -1};
		if(!lineLineProximity(a0, vector(a0, a1), b0, bV, ts, epsilon)) {
			return false;
		}

		if(proxA != null) {
			lineSegPoint(proxA, a0, a1, ts[0]);
		}
		if(proxB != null) {
			linePoint(proxB, b0, bV, ts[1]);
		}

		return true;
	}
	
	public static boolean lineLineProximity(Point3d a0, Vector3d aV,
											Point3d b0, Vector3d bV,
											Point3d proxA, Point3d proxB,
											double epsilon)
	{
		double[] ts = {(proxA != null) ? 0 : -1, (proxB != null) ? 0 : -1};
		if(!lineLineProximity(a0, aV, b0, bV, ts, epsilon)) {
			return false;
		}

		if(proxA != null) {
			linePoint(proxA, a0, aV, ts[0]);
		}
		if(proxB != null) {
			linePoint(proxB, b0, bV, ts[1]);
		}

		return true;
	}

	/**
	 * Computes the t parameter of the closest point for each line; an entry of ts set to -1
	 * is not computed.
	 * @param epsilon tolerance used to test parallelism
	 * @return false if the lines are parallel
	 */
	public static boolean lineLineProximity(Point3d a0, Vector3d aV,
											Point3d b0, Vector3d bV,
											double[] ts,
											double epsilon)
	{
		assert ts.length >= 2;

		// Algorithm:
		// Get direction normal to the two lines. If it is null, the lines are parallel.
		// Else, the closest point on each line is the intersection of this line with the
		// plane containing the other line and the normal direction.
		Vector3d vNormal = new Vector3d();
		vNormal.cross(aV, bV);
		// The dot product of the normal with itself is the squared magnitude of aV x bV. A value
		// within epsilon of zero means the lines are parallel.
		if(theUtil.eq0(vNormal.dot(vNormal), epsilon)) { // This gives the magnitude of the vector
			return false;
		}
		
		if(ts[0] != -1) {
			Vector3d planeAB = new Vector3d();
			// This plane contains line b and the common normal. Intersecting line a with it gives
			// the point of a closest to b.
			planeAB.cross(vNormal, bV);
			double planeABD = Plane3d.calcD(planeAB, b0);
			ts[0] = linePlaneT(a0, aV, planeAB.x, planeAB.y, planeAB.z, planeABD, epsilon);
		}

		if(ts[1] != -1) {
			Vector3d planeBA = new Vector3d();
			planeBA.cross(vNormal, aV);
			double planeBAD = Plane3d.calcD(planeBA, a0);										   
			ts[1] = linePlaneT(b0, bV, planeBA.x, planeBA.y, planeBA.z, planeBAD, epsilon);
		}

		return true;
	}

	/** Line - line intersection: the closest point on the first line if within eps of the second */
	public static Point3d lineLine(Point3d a0, Vector3d aV,
								   Point3d b0, Vector3d bV,
								   double eps, double epsilon)
	{
		Point3d xA = new Point3d(),
				xB = new Point3d();
		// Parallel lines have no closest points, so they give no intersection.
		if(lineLineProximity(a0, aV, b0, bV, xA, xB, epsilon) && xA.distance(xB) <= eps) {
			return xA;
		}

		return null;
	}

	/** Linear segment segment closest points */
	public static boolean lineSegLineSegProximity(Point3d a0, Point3d a1,
												  Point3d b0, Point3d b1,
												  Point3d proxA, Point3d proxB,
												  double epsilon)
	{
		Vector3d aV = vector(a0, a1),
				bV = vector(b0, b1);

		double[] ts = {(proxA != null) ? 0 : -1, (proxB != null) ? 0 : -1};
		if(!lineLineProximity(a0, aV, b0, bV, ts, epsilon)) {
			return false;
		}

		// Convert to clamped segment coordinates
		if(proxA != null) {
			lineSegPoint(proxA, a0, a1, ts[0]);
		}
		if(proxB != null) {
			lineSegPoint(proxB, b0, b1, ts[1]);
		}

		return true;
	}

	/**
	 * Linear segment segment intersection
	 * @param seg0 the first line segment start point
	 * @param seg1 the first line segment end point
	 * @param off0 the second line segment start point
	 * @param off1 the second line segment end point
	 * @param maxDistance the maximum distance between the two segments, while still considering themselves intersecting
	 * @return null if no intersection, or a new point if an intersection
	 */
	public static Point3d lineSegLineSeg(Point3d seg0, Point3d seg1,
										 Point3d off0, Point3d off1,
										 double maxDistance, double epsilon)
	{
		Point3d xSeg = new Point3d(),
				xOff = new Point3d();
		if(!lineSegLineSegProximity(seg0, seg1, off0, off1, xSeg, xOff, epsilon)) {
			return null;
		}

		if(xSeg.distance(xOff) <= maxDistance) {
			return new Point3d(xSeg);
		} else {
			return null;
		}
	}

	/**
	 * Computes the intersection point between a ray and a coplanar line segment.
	 * @param origin the origin point of the ray, equivalent to t=0
	 * @param direction the direction vector of the ray
	 * @param end0 the first extremity of the line segment to query, equivalent to t=0
	 * @param end1 the second extremity of the line segment to query, equivalent to t=1
	 * @param t 2-size array used to obtain the ray and segment parameters
	 * @return the point of intersection or null if no intersection occurs
	 */
	public static Point3d copRayLineSeg(Point3d origin, Vector3d direction,
								  		Point3d end0, Point3d end1,
								  		double[] t, double epsilon)
	{
		Vector3d lineSegDir = vector(end0, end1);	// The direction vector of the line segment
		if(copLineLine(origin, direction, end0, lineSegDir, t, epsilon)) {
			Point3d pRay = linePoint(origin, direction, t[0]);
			Point3d pSeg = lineSegPoint(end0, end1, lineSegDir, t[1]);
			// Parameters from the infinite lines are accepted only ahead of the ray origin and when
			// the clamped segment point still lies within epsilon of the ray point.
			if(t[0] >= 0 && pRay.distance(pSeg) <= epsilon) {
				return pSeg;
			} else {
				return null;
			}
		}

		// Parallel case: an intersection is only possible when the segment lies on the ray's line
		if(isOnLine(end0, origin, direction, epsilon)) {
			double tBint = Util3D.tOnLine(origin, direction, end0);
			double tCint = Util3D.tOnLine(origin, direction, end1);

			// Extremities on both sides of the ray origin: the origin lies on the segment
			if((tBint < 0 && tCint > 0) || (tBint > 0 && tCint < 0)) {
				t[0] = 0;
				t[1] = Util3D.tOnLineSeg(end0, end1, origin);
				return new Point3d(origin);
			} else if(tBint >= 0 && tCint >= 0) {
				// Both are positive => min param is intersection point
				if(tBint <= tCint) {
					t[0] = tBint;
					t[1] = 0;
					return new Point3d(end0);
				} else {
					t[0] = tCint;
					t[1] = 1;
					return new Point3d(end1);
				}
			} // else both in negative space
		}

		return null;
	}

	/**
	 * O(1)
	 */
	public static Point3d copLineSegLineSeg(Point3d a0, Point3d a1,
									   Point3d b0, Point3d b1,
									   double epsilon)
	{
		Vector3d aV = vector(a0, a1);
		Vector3d bV = vector(b0, b1);

		double[] ts = new double[2];
		if(!copLineLine(a0, aV, b0, bV, ts, epsilon)) {
			return null;
		}

		// Check only mandatory segment space
		double tA = ts[0];
		
		Point3d xA;
		if(tA <= 0) {
			xA = a0;
		} else if(tA >= 1) {
			xA = a1;
		} else {
			xA = new Point3d(a0.x + aV.x*tA,
						     a0.y + aV.y*tA,
						     a0.z + aV.z*tA);
		}

		double tB = ts[1];		
		Point3d xB;
		if(tB <= 0) {
			xB = b0;
		} else if(tB >= 1) {
			xB = b1;
		} else {
			xB = new Point3d(b0.x + bV.x*tB,
						     b0.y + bV.y*tB,
						     b0.z + bV.z*tB);
		}

		// Finally, check
		if(xA.distance(xB) <= epsilon) {
			return new Point3d(xA);
		}

		return null;
	}

	/**
	 * Computes the t parameters of the intersection of two coplanar lines.
	 * O(1)
	 * @return false if the lines are parallel
	 */
	public static boolean copLineLine(Point3d a0, Vector3d aV,
									    Point3d b0, Vector3d bV,
									    double[] t,
									    double epsilon)
	{
		assert t.length >= 2;

		// Cramer's rule on the cross products of the direction vectors
		Vector3d cross = cross(aV, bV);
		double length2 = cross.lengthSquared();
		// The squared cross length is compared with epsilon directly, not with epsilon squared.
		if(length2 < epsilon) {
			return false;
		}

		double invL2 = 1 / length2;

		Vector3d diffOffset = vector(a0, b0);

		// First parameter
		Vector3d x = new Vector3d();
		x.cross(diffOffset, bV);
		// t0 = ((b0 - a0) x bV) . (aV x bV) / |aV x bV|^2. For a0 = (0, 0, 0), aV = (1, 0, 0), b0
		// = (2, -1, 0), bV = (0, 1, 0), this gives t0 = 2.
		t[0] = dot(x, cross) * invL2;

		// Second parameter
		cross.negate();
		// Negating both the offset and the cross product swaps the roles of the lines, so the same
		// formula yields t1.
		diffOffset.negate();
		x.cross(diffOffset, aV);
		t[1] = dot(x, cross) * invL2;
		
		return true;
	}

	/** Returns whether the given barycentric coordinates are inside a triangle */
	public static boolean inTri(Tuple3d coords)
	{
		// y and z are the weights of p1 - p0 and p2 - p0. x (the line parameter) is not checked.
		return (0 <= coords.y && coords.y <= 1) &&
		   	   (0 <= coords.z && coords.z <= 1) &&
		   	   (coords.y + coords.z <= 1);
	}

	/**
	 * Similar to inTri, but for arbitrary convex polys
	 */
	public static boolean pointOnPoly(Point3d point, Plane3d plane, double epsilon, Point3d... points)
	{
		// The plane distance is checked against the fixed DBL_EPSILON, while the epsilon argument
		// applies only to the polygon test.
		if(Math.abs(plane.dot(point)) > DBL_EPSILON) {
			return false;
		}
		return Inter3D.pointInPoly(epsilon, point, points);
	}

	/** Includes the projection check */
	public static Point3d nearPtTri(Point3d point, Point3d p0, 
						            Point3d p1, Point3d p2)
	{
		Vector3d planeNormal = cross(vector(p0, p1), vector(p0, p2));
		Point3d px = new Point3d(point);
		px.add(planeNormal);

		// Check if the point is projecting on the triangle plane - if yes, then
		// that's all folks
		Point3d tt = linePlane(point, px, p0, p1, p2);
		// A projection inside the triangle is the nearest point. Otherwise the nearest point lies
		// on one of the three edges.
		if(inTri(tt)) {
			Point3d proj = new Point3d(point);
			// tt.x is the parameter along the normal direction that reaches the plane.
			planeNormal.scale(tt.x);
			proj.add(planeNormal);
			return proj;
		}

		// Otherwise, check every segment, closest to the points defined by a projection
		// on the segment
		Point3d q0 = nearPointOnLineSeg(point, p0, p1);
		Point3d q1 = nearPointOnLineSeg(point, p1, p2);
		Point3d q2 = nearPointOnLineSeg(point, p2, p0);
		double d0 = dist(q0, point),
			   d1 = dist(q1, point),
			   d2 = dist(q2, point);

		// Ties go to the earlier edge.
		return (d0 <= d1 && d0 <= d2) ? q0 : ((d1 <= d0 && d1 <= d2) ? q1 : q2);
	}

	/** Check is point on line segment - uses general approach on proximity */
	public static boolean isPointOnLineSeg(Point3d point,
										   Point3d p0,
										   Point3d p1,
										   double epsilon)
	{
		return nearPointOnLineSeg(point, p0, p1).distance(point) <= epsilon;
	}

	/** Returns the squared distance to nearest point - useful when the ordering of two such point is concerned */
	public static double nearDistToLineSegSq(Point3d point, Point3d p0, Point3d p1)
	{
		Point3d n = nearPointOnLineSeg(point, p0, p1);
		return point.distanceSquared(n);
	}

	/** Returns the shortest distance from the point to the line segment */
	public static double nearDistToLineSeg(Point3d point, Point3d p0, Point3d p1)
	{
		Point3d n = nearPointOnLineSeg(point, p0, p1);
		return point.distance(n);
	}

	/** Returns the point on segment closest to the input point */
	public static Point3d nearPointOnLineSeg(Point3d point, Point3d lineSeg0, Point3d lineSeg1)
	{
		return Inter3D.nearestPointOnLineSeg(lineSeg0, lineSeg1, point);
	}

	/**
	 * Checks whether the point lies on the given line, such that
	 * distance from the point to the line <= epsilon.
	 * Warning - the direction component is not included in this check
	 */
	public static boolean isOnLine(Point3d p, Point3d l0, Vector3d v, double epsilon)
	{
		Point3d lineClosest = nearPointOnLine(p, l0, v);
		return lineClosest.distance(p) <= epsilon;
	}

	/** Returns the point on line closest to the input point */
	public static Point3d nearPointOnLine(Point3d p, Point3d l0, Vector3d v)
	{
		double t = nearTOnLine(p, l0, v);
		return Util3D.linePoint(l0, v, t);
	}

	/** Returns the parameter of the point on the line closest to input point */
	public static double nearTOnLine(Point3d p, Point3d l0, Vector3d v)
	{
		// Projection of (p - l0) on v, divided by the squared length of v
		return ((p.x - l0.x) * v.x +
					(p.y - l0.y) * v.y +
					(p.z - l0.z) * v.z) / v.dot(v);
	}

	/** Returns the distance from the point to the line */
	public static double nearDistToLine(Point3d p, Point3d l0, Vector3d v)
	{
		return Math.sqrt(nearDistToLineSq(p, l0, v));
	}

	/** Squared version of nearDistToLine */
	public static double nearDistToLineSq(Point3d p, Point3d l0, Vector3d v)
	{
		Vector3d pl0 = vector(l0, p);
		double dprod = v.dot(pl0);	// Direction l0 - point vec
		// |pl0|^2 - (v . pl0)^2 / |v|^2 is the squared distance. For v = (2, 0, 0) and p - l0 =
		// (3, 4, 0), it gives 25 - 36 / 4 = 16.
		return pl0.lengthSquared() - dprod * dprod / v.dot(v);
	}

	/** Return if a point lies inside the given infinite cylinder */
	public static boolean pointInInfCylinder(Point3d point,
											 Point3d x, Vector3d xDir,
											 double distSq)
	{
		return nearDistToLineSq(point, x, xDir) <= distSq;
	}

	/**
	 * Returns whether the line segment enters the given infinite cylinder, using the
	 * closest point of the segment to the cylinder axis.
	 */
	public static boolean lineInInfCylinder(Point3d lineStart,
											Point3d lineEnd,
											Point3d x, Vector3d xDir,
											double distSq)
	{
		Vector3d lineDir = vector(lineStart, lineEnd); 

		// Method - vec. proximity between cylinder axis and line
		Point3d lineClosest = new Point3d();
		double[] ts = {0, -1};										
		// Only the segment parameter is needed, so ts[1] is set to -1.
		if(!lineLineProximity(lineStart, lineDir, x, xDir, ts, DBL_EPSILON)) {
			// They are parallel - so simply verify the seg ends
			return pointInInfCylinder(lineStart, x, xDir, distSq) ||
				   pointInInfCylinder(lineEnd, x, xDir, distSq);
		}

		// On the first line
		lineSegPoint(lineClosest, lineStart, lineEnd, ts[0]);
		return pointInInfCylinder(lineClosest, x, xDir, distSq);
	}

	/**
	 * Triangle intersection with an infinite cylinder determined by an axis point,
	 * direction and radius.
	 */
	public static boolean triangleInfCylinder(Point3d p0, Point3d p1, Point3d p2,
								  		 	  Plane3d triPlane,
								  		 	  Point3d x, Vector3d xDir,
								  		 	  double radius,
								  		 	  double epsilon)
	{
		// Trivial rejection case
		if(!pointInInfCylinder(p0, x, xDir, radius * radius) &&
		   !pointInInfCylinder(p1, x, xDir, radius * radius) &&
		   !pointInInfCylinder(p2, x, xDir, radius * radius) &&
		   !lineInInfCylinder(p0, p1, x, xDir, radius * radius) &&
		   !lineInInfCylinder(p1, p2, x, xDir, radius * radius) &&
		   !lineInInfCylinder(p2, p0, x, xDir, radius * radius))
		{
			// Check whether the axis crosses the triangle
			return linePolyIntersection(x, xDir, triPlane, epsilon, p0, p1, p2) != null;
		}
		
		return true;
	}

	// -------------------------------------------------------------------------
	// Utilities
	// -------------------------------------------------------------------------

	/** Returns whether the given vector is null or not */
	private static boolean isVecZero(Vector3d vec)
	{
		return vec.epsilonEquals(VEC_ZERO, DBL_EPSILON);
	}
	
	// -------------------------------------------------------------------------
	// Collisions
	// -------------------------------------------------------------------------	

	/**
	 * @param origin
	 * @param direction the plane whose normal gives the ray direction
	 * @param ta the tolerance behind the ray origin
	 * @param epsilon
	 * @param poly - three (triangle) or four (quad) points belonging
	 * to the same convex plane
	 * @return the intersection point, or null
	 */
	public static Point3d rayPolyIntersection(Point3d origin, Plane3d direction,
											  double ta, double epsilon,
											  Plane3d polyPlane,
											  Point3d... poly)
	{
		Point3d x = linePolyIntersection(origin, direction.getNormal(), polyPlane,
									     epsilon, poly);
		if(x == null) {
			return null;
		}

		// The intersection must not lie further than ta behind the direction plane
		if(direction.dot(x) >= -ta) {
			return x;
		} else {
			return null;
		}
	}

	/**
	 * Intersection between a line and a convex polygon of at least 3 points.
	 * @param point the line origin
	 * @param vNormal the line direction
	 * @param plane the plane of the polygon
	 * @param epsilon the numerical error - important
	 * @return the intersection point, or null
	 */
	public static Point3d linePolyIntersection(Point3d point, Vector3d vNormal,
											   Plane3d plane,
								  		 	   double epsilon,
								  		 	   Point3d... poly)
	{
		assert poly.length >= 3;

		Point3d x = linePlane(point, vNormal, plane, epsilon);
		if(x != null && Inter3D.pointInPoly(epsilon, x, poly)) {
			return x;
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Projections
	// -------------------------------------------------------------------------

	/**
	 * Projects a line segment defined by endpoints start, end on a plane
	 */
	public static void projectLine(Point3d start, Point3d end,
								   Point3d projStart, Point3d projEnd,
								   Plane3d plane)
	{
		plane.project(start, projStart);
		plane.project(end, projEnd);
	}

	// -------------------------------------------------------------------------
	// Vector functions
	// -------------------------------------------------------------------------

	/**
	 * Normalizes v and returns the normalized value, without modifying the original argument
	 */
	public static Vector3d normalize(Vector3d v)
	{
		Vector3d res = new Vector3d(v);
		double l2 = res.lengthSquared();
		// A zero vector is returned as a zero copy rather than divided by zero.
		if(l2 == 0) {
			return res;
		}

		res.scale(1/Math.sqrt(l2));
		return res;
	}

	/**
	 * Normalizes v and returns the same argument
	 */
	public static Vector3d normalizeEq(Vector3d v)
	{
		v.normalize();
		return v;
	}

	/**
	 * Returns the vector from a to b
	 */
	public static Vector3d vector(Tuple3d a, Tuple3d b)
	{
		return new Vector3d(b.x - a.x, b.y - a.y, b.z - a.z);
	}

	/**
	 * Sets a to the vector from a to b and returns it
	 */
	public static <T extends Tuple3d> T vectorEq(T a, T b)
	{
		a.set(b.x - a.x, b.y - a.y, b.z - a.z);
		return a;
	}

	public static Vector3d add(Vector3d v, Tuple3d t)
	{
		return new Vector3d(v.x + t.x, v.y + t.y, v.z + t.z);
	}

	/** Add method for Point3d, returns a new point */
	public static Point3d add(Point3d p, Tuple3d t)
	{
		return new Point3d(p.x + t.x, p.y + t.y, p.z + t.z);
	}

	/** Adds tuple2 to 1st argument, and returns the result of the operation */
	public static <T extends Tuple3d> T addEq(T v, Tuple3d t)
	{
		v.add(v, t);
		return v;
	}

	public static Vector3d sub(Vector3d v, Tuple3d t)
	{
		return new Vector3d(v.x - t.x, v.y - t.y, v.z - t.z);
	}

	public static Point3d sub(Point3d v, Tuple3d t)
	{
		return new Point3d(v.x - t.x, v.y - t.y, v.z - t.z);
	}

	/** Subtracts tuple2 from 1st argument, and returns the result of the operation */
	public static <T extends Tuple3d> T subEq(T v, Tuple3d t)
	{
		v.sub(v, t);
		return v;
	}

	public static Vector3d cross(Vector3d v1, Vector3d v2)
	{
		return new Vector3d(v1.y * v2.z - v2.y * v1.z,
					 		v2.x * v1.z - v1.x * v2.z,
					 		v1.x * v2.y - v2.x * v1.y);
	}

	/** Cross product setting argument v1 */
	public static Vector3d crossEq(Vector3d v1, Vector3d v2)
	{
		v1.set( v1.y * v2.z - v2.y * v1.z,
					 v2.x * v1.z - v1.x * v2.z,
					 v1.x * v2.y - v2.x * v1.y);
		return v1;
	}

	public static double dot(Tuple3d v1, Tuple3d v2)
	{
		return v1.x * v2.x + v1.y * v2.y + v1.z * v2.z;
	}

	public static Vector3d scale(Vector3d v, double s)
	{
		return new Vector3d(v.x * s, v.y * s, v.z * s);
	}

	public static <T extends Tuple3d> T scaleEq(T v, double s)
	{
		v.scale(s);
		return v;
	}

	public static Vector3d negate(Vector3d v)
	{
		return new Vector3d(-v.x, -v.y, -v.z);
	}

	public static <T extends Tuple3d> T negateEq(T v)
	{
		v.negate();
		return v;
	}

	/** Returns a transformed copy of the point */
	public static Point3d transform(Matrix4d m, Point3d p)
	{
		Point3d res = new Point3d(p);
		m.transform(res);
		return res;
	}

	/** Transformation single arg version */
	public static Point3d transformEq(Matrix4d m, Point3d p)
	{
		m.transform(p);
		return p;
	}

	/** Transforms vectors - translation is not taken into account */
	public static Vector3d transform(Matrix4d m, Vector3d v)
	{
		Vector3d res = new Vector3d(v);
		m.transform(res);
		return res;
	}

	/** Transformation single arg version */
	public static Vector3d transformEq(Matrix4d m, Vector3d p)
	{
		m.transform(p);
		return p;
	}

	/**
	 * Determinant of a 2x2 matrix
	 */
	public static double det(double m00, double m01,
							 double m10, double m11)
	{
		return m00 * m11 - m01 * m10; 
	}

	@Test
	public void testRaySphereIsect()
	{
		double[] ts = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
											  new Point3d(3.5, 0, 0), 4, DBL_POINT_EPSILON);
		Assert.assertNotNull(ts);
		// A ray along x from the origin meets the sphere of radius 4 around (3.5, 0, 0) at x =
		// -0.5 and 7.5. The expected 1.5 and 5.5 fix the parameter convention of this library
		// call.
		Assert.assertEquals(1.5, ts[0], 0);
		Assert.assertEquals(5.5, ts[1], 0);

		ts = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
									 new Point3d(3.5, -2, 0), 4, DBL_POINT_EPSILON);
		Assert.assertNotNull(ts);
		Assert.assertEquals(ts[0], ts[1], 0);
		Assert.assertEquals(3.5, ts[0], 0);

		ts = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
									 new Point3d(3.5, 2, 0), 4, DBL_POINT_EPSILON);
		Assert.assertNotNull(ts);
		Assert.assertEquals(ts[0], ts[1], 0);
		Assert.assertEquals(3.5, ts[0], 0);

		// With pt out
		ts = Inter3D.raySphereIsectT(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
									 new Point3d(3.5, -3, 0), 4, DBL_POINT_EPSILON);
		Assert.assertNull(ts);

		ts = Inter3D.raySphereIsectT(new Point3d(1, 2, 3), new Vector3d(0, 0, 1),
									 new Point3d(1, 2, 0), 4, DBL_POINT_EPSILON);
		Assert.assertNotNull(ts);
		Assert.assertEquals(-5, ts[0], 0);
		Assert.assertEquals(-1, ts[1], 0);
	}

	@Test
	public void testMovingSphereSphereIsect()
	{
		double[] ts = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0),
									 				new Point3d(3.5, 0, 0), 2, DBL_POINT_EPSILON);
		// The expected values record the library's own parameter convention for moving spheres.
		Assert.assertEquals(0.5, ts[0], 0);

		ts = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0),
				 				 		   	 new Point3d(3.5, -3, 0), 2, DBL_POINT_EPSILON);
		Assert.assertEquals(3.5, ts[0], 0);

		ts = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0),
			 				 			   new Point3d(3.5, 3, 0), 2, DBL_POINT_EPSILON);
		Assert.assertEquals(3.5, ts[0], 0);

		// With pt out
		ts = Inter3D.movingSphereSphereIsect(new Point3d(0, 0, 0), 1, new Vector3d(1, 0, 0),
 				 			               new Point3d(3.5, -4, 0), 2, DBL_POINT_EPSILON);
		Assert.assertTrue(ts == null);

		ts = Inter3D.movingSphereSphereIsect(new Point3d(1, 2, 3), 1, new Vector3d(0, 0, 1),
			 			                   new Point3d(1, 2, 0), 2, DBL_POINT_EPSILON);
		Assert.assertEquals(-6, ts[0], 0);
	}

	@Test
	public void testMinkowskiSum()
	{
		// Test with a simple square
		Point3d[] tri = {new Point3d(0, 0, 0),
						 new Point3d(1, 0, 0),
						 new Point3d(1, 1, 0),
						 new Point3d(0, 1, 0)};

		Point3d[] infl = {new Point3d(2, 0, 0),
						  new Point3d(2, 1, 0)};

		for(Point3d p : minkowskiSum(tri, infl)) {
			System.out.println(p);
		}
	}

	/**
	 * Returns whether the line crosses one of the faces of the axis-aligned box
	 * (bbMin, bbMax); a degenerate box is tested as a point.
	 */
	public static boolean lineAABB(Point3d origin, Vector3d direction,
								   Point3d bbMin, Point3d bbMax)
	{
		// A box with bbMin equal to bbMax is treated as a point, tested for lying on the line.
		if(bbMin.equals(bbMax)) {
			return nearDistToLine(bbMin, origin, direction) < DBL_EPSILON;
		}
		
		Point3d i = null;
		i = lineXFace(origin, direction, bbMin.y, bbMax.y, bbMin.z, bbMax.z, bbMin.x);
		if(i != null) {
			return true;
		}
		i = lineXFace(origin, direction, bbMin.y, bbMax.y, bbMin.z, bbMax.z, bbMax.x);
		if(i != null) {
			return true;
		}

		i = lineYFace(origin, direction, bbMin.x, bbMax.x, bbMin.z, bbMax.z, bbMin.y);
		if(i != null) {
			return true;
		}
		i = lineYFace(origin, direction, bbMin.x, bbMax.x, bbMin.z, bbMax.z, bbMax.y);
		if(i != null) {
			return true;
		}

		i = lineZFace(origin, direction, bbMin.x, bbMax.x, bbMin.y, bbMax.y, bbMin.z);
		if(i != null) {
			return true;
		}
		i = lineZFace(origin, direction, bbMin.x, bbMax.x, bbMin.y, bbMax.y, bbMax.z);
		if(i != null) {
			return true;
		}

		return false;
	}

	public static Point3d lineXFace(Point3d origin, Vector3d direction,
									double minY, double maxY, double minZ, double maxZ,
									double x)
	{
		// A direction with an exactly zero x component never crosses an x face, and this also
		// avoids dividing by zero.
		if(direction.x == 0) {
			return null;
		}
		// (x0, y0, z0) + t*(dx, dy, dz), x component known (face)
		// x0 + t*dx = x => t = (x - x0) / dx
		double distAlongLine = (x - origin.x) / direction.x;
		double y = origin.y + direction.y * distAlongLine;
		double z = origin.z + direction.z * distAlongLine;
		// Bounds are inclusive, so a line through an edge or corner counts as a hit.
		if((minY <= y && y <= maxY) &&
		   (minZ <= z && z <= maxZ))
		{
			return new Point3d(x, y, z);
		}
		return null;
	}

	public static Point3d lineYFace(Point3d origin, Vector3d direction,
									double minX, double maxX, double minZ, double maxZ,
									double y)
	{
		if(direction.y == 0) {
			return null;
		}
		// (x0, y0, z0) + t*(dx, dy, dz), y component known (face)
		// y0 + t*dy = y => t = (y - y0) / dy
		double distAlongLine = (y - origin.y) / direction.y;
		double x = origin.x + direction.x * distAlongLine;
		double z = origin.z + direction.z * distAlongLine;
		if((minX <= x && x <= maxX) &&
		   (minZ <= z && z <= maxZ))
		{
			return new Point3d(x, y, z);
		}
		return null;
	}

	public static Point3d lineZFace(Point3d origin, Vector3d direction,
									double minX, double maxX, double minY, double maxY,
									double z)
	{
		if(direction.z == 0) {
			return null;
		}
		// (x0, y0, z0) + t*(dx, dy, dz), z component known (face)
		// z0 + t*dz = z => t = (z - z0) / dz
		double distAlongLine = (z - origin.z) / direction.z;
		double x = origin.x + direction.x * distAlongLine;
		double y = origin.y + direction.y * distAlongLine;
		if((minX <= x && x <= maxX) &&
		   (minY <= y && y <= maxY))
		{
			return new Point3d(x, y, z);
		}
		return null;
	}

	// -------------------------------------------------------------------------
	// Spatial collisions
	// -------------------------------------------------------------------------

	/**
	 * Brute force volumetric computation of the degree of overlapping of intersecting agents.
	 * If one sphere lies completely inside the other, the volume of the smaller sphere is
	 * returned right away.
	 */
	public static double getIntersectVol(Point3d center, double radius, List<OccAgent> agents)
	{
		double intersectionVol = 0;

		// Analyse each agent
		for(int i = 0; i < agents.size(); i++) {
			Occupant occ = agents.get(i).getOcc();
			double rAgent = occ.getCollisionRadius();
			double distToAgent = center.distance(occ.loc);

			// Only when agents are interlaced (and not just in contact),
			// is intersecting process performed
			if(distToAgent < rAgent + radius) {
				// One sphere lies fully inside the other when distance + smaller radius <= larger
				// radius. In that case the method returns right away, discarding any volume summed
				// from earlier agents.
				if(distToAgent + Math.min(rAgent, radius) <= Math.max(rAgent, radius)) {
					// Complete collision of agent - the intersection volume is the volume of
					// the smallest sphere
					if(rAgent < radius) {
						return SPHERE_VOLUME_FACTOR * rAgent * rAgent * rAgent;
					} else {
						return SPHERE_VOLUME_FACTOR * radius * radius * radius;
					}
				} else {
					// Heights of the spherical caps forming the lens
					double d1 = (radius - rAgent + distToAgent) * (rAgent + radius - distToAgent) / (2 * distToAgent);
					double d2 = (rAgent - radius + distToAgent) * (rAgent + radius - distToAgent) / (2 * distToAgent);
					// A cap taller than its radius is more than half the sphere. Its volume is
					// then taken as the whole sphere minus the complementary cap of height 2r - d.
					if(d1 > rAgent) {
						d1 = 2 * rAgent - d1;
						intersectionVol += SPHERE_VOLUME_FACTOR * Math.pow(rAgent, 3) - CAP_VOLUME_FACTOR * d1 * d1 * (3 * rAgent - d1);
					} else {
						intersectionVol += CAP_VOLUME_FACTOR * d1 * d1 * (3 * rAgent - d1);
					}
					if(d2 > radius) {
						d2 = 2 * radius - d2;
						intersectionVol += SPHERE_VOLUME_FACTOR * Math.pow(radius, 3) - CAP_VOLUME_FACTOR * d2 * d2 * (3 * radius - d2);
					} else {
						intersectionVol += CAP_VOLUME_FACTOR * d2 * d2 * (3 * radius - d2);
					}
				}
			}
		}

		return intersectionVol;
	}

	// -------------------------------------------------------------------------
	// Collision detection of IAgentBodyShape instances
	// -------------------------------------------------------------------------

	private static int getShapeId(IAgentBodyShape shape)
	{
		if (shape instanceof PolygonShape) {

			return SHAPE_POLYGON;
		}

		if (shape instanceof SphereShape) {
			return SHAPE_SPHERE;
		}

		return 0;

	}

	/**
	 * Test two moving shapes for overlapping spatial occupancy -
	 * <u>basic testing function, approximative, using only agent specific geometrical definitions</u>
	 * Takes into account the velocity of the two objects.
	 * @param epsilon the tolerance of the computations
	 * @return Double.POSITIVE_INFINITY if no collision is expected, else the time of collision.
	 */
	public static double getOccCollision(IAgentBodyShape obj1,
										 double radius1, Vector3d vel1,
										 IAgentBodyShape obj2,
										 double radius2, Vector3d vel2,
										 double epsilon)
	{
		Point3d p1 = obj1.getCenter();
		Point3d p2 = obj2.getCenter();
		// D (source -> target)
		double px = p2.x - p1.x;
		double py = p2.y - p1.y;

		boolean isv1 = !(theUtil.eq0(vel1.x, epsilon) && theUtil.eq0(vel1.y, epsilon));
		boolean isv2 = !(theUtil.eq0(vel2.x, epsilon) && theUtil.eq0(vel2.y, epsilon));

		int shape1 = getShapeId(obj1);
		int shape2 = getShapeId(obj2);
		// The shape ids are distinct bits (polygon 1, sphere 2), so OR-ing them gives the pair
		// kind regardless of order: 1 means two polygons, 2 two spheres, 3 one of each. A shape
		// that is neither adds 0, which can route it into another case or the default.
		int st = shape1 | shape2;

		// If the objects are moving away from each other, no collision can occur
		if((isv1 && theUtil.le0(vel1.x * px + vel1.y * py, epsilon)) ||
		   (!isv1 && ((isv2 || st != SHAPE_POLYGON) && theUtil.ge0(vel2.x * px + vel2.y * py, epsilon)))) {
			return Double.POSITIVE_INFINITY;
		}

		// Check the occupant's z-projection
		double radius = Math.max(radius1, radius2);
		double[] isect;
		// This vertical gate uses the larger of the two radii, not their sum. A vertical gap just
		// above that value skips all pair tests.
		if(Math.abs(obj1.getCenter().z - obj2.getCenter().z) <= radius) {
			switch(st) {
				// Cylinder - polygon
				case SHAPE_SPHERE | SHAPE_POLYGON:
					if(shape1 == SHAPE_POLYGON) {
						isect = movingCylMovingPolIsect((SphereShape)obj2, vel2, (PolygonShape)obj1, vel1);
					} else {
						isect = movingCylMovingPolIsect((SphereShape)obj1, vel1, (PolygonShape)obj2, vel2);
					}
					break;
				case SHAPE_SPHERE:
					isect = movingCylMovingCylIsect(p1, ((SphereShape)obj1).getRadius(), radius1, vel1,
												p2, ((SphereShape)obj2).getRadius(), radius2, vel2, epsilon);
					break;
				case SHAPE_POLYGON:
					isect = movingPolMovingPolIsect((PolygonShape)obj1, vel1, (PolygonShape)obj2, vel2);
					break;
				default:
					isect = null;
					break;
			}
		} else {
			isect = null;
		}

		// isect[1] <= 0 means the whole contact interval lies in the past (or is the empty
		// marker), so it counts as no collision. Otherwise the entry time isect[0] is returned and
		// may be negative when the shapes already overlap.
		if(isect == null || isect[1] <= 0) {
			return Double.POSITIVE_INFINITY;
		}

 		return isect[0];
	}

	private static double[] movingCylMovingPolIsect(SphereShape sph, Vector3d sphVel,
													PolygonShape poly, Vector3d polyVel)
	{
		Vector3d polVel = Util3D.sub(sphVel, polyVel);
		
		Point3d[] points = poly.getPoints();
		ArrayList<Double> xs = new ArrayList<Double>();
		for(int i = 0; i < poly.getPoints().length; i++) {
			Point3d p1 = points[i];
			Point3d p2 = points[(i + 1) % points.length];

			double[] ts = new double[2];
			// The sphere moves with velocity relative to the polygon, so the polygon can be
			// treated as static.
			boolean isect = Mesh.movingSphereLineSegIsect2d(sph.getCenter(), sph.getRadius(),
													polVel,
													p1, p2, ts, 0);
			if(isect && !Double.isNaN(ts[0]) && !Double.isNaN(ts[1])) {
				xs.add(ts[0]);
				xs.add(ts[1]);
			}
		}

		// Keep min and max of intersected vs. edges
		double min = Double.MAX_VALUE;
		// With no edge hits, min stays at MAX_VALUE and max at -MAX_VALUE. Callers then see
		// isect[1] <= 0 and report no collision.
		double max = -Double.MAX_VALUE;
		for(Double x : xs) {
			if(x < min) min = x;
			if(x > max) max = x;
		}

		return new double[]{min, max};
	}

	private static double[] movingPolMovingPolIsect(PolygonShape poly1, Vector3d vel1,
													PolygonShape poly2, Vector3d vel2)
	{
		Vector3d polVel = Util3D.sub(vel1, vel2);
		
		double[] ts = new double[2];
		movingPolPolIsect(poly1, polVel, poly2, ts);
		return ts;
	}

	/**
	 * Polygon-polygon ray intersection, using the Minkowski difference of the polygons.
	 * @param poly1
	 * @param vel1
	 * @param poly2
	 * @param ts
	 * @return false if no intersection in future, otherwise true
	 */
	public static boolean movingPolPolIsect(PolygonShape poly1, Vector3d vel1,
										    PolygonShape poly2, double[] ts)
	{
		double z = poly1.getCenter().z;

		// Apply the Minkowski difference algorithm to obtain the collision poly
		Engine.TIME_ACCUM.begin("MD");
		// poly2 minus poly1: the relative path of poly1 hits poly2 exactly when the ray from the
		// origin along vel1 enters this difference.
		Point3d[] points = minkowskiDifference(poly2.getPoints(), poly1.getPoints());
		Engine.TIME_ACCUM.end("MD");

		// The reference point is the origin at poly1's height, so its z matches the points of the
		// difference.
		Point3d ref = new Point3d(0, 0, z);

		// Now, check if the reference point lies in the difference
		if(Inter3D.pointInPoly(0.0, ref, points)) {
			// An origin already inside the difference means the polygons overlap now, and the
			// interval [0, 1] reports immediate contact.
			ts[0] = 0;
			ts[1] = 1;
			return true;
		} else {
			// Check for intersections with the MD
			ArrayList<Point3d> xs = rayPolygonIntersect(ref, vel1, points);

			// Remove the multiple occurences
			ArrayList<Point3d> nxs = new ArrayList<Point3d>();
			for(Point3d x : xs) {
				boolean found = false;
				for(Point3d nx : nxs) {
					// Neighbouring edges meet at shared vertices, so a ray through a vertex hits
					// twice. Hits closer than 1e-6 are merged into one.
					if(nx.epsilonEquals(x, DBL_POINT_EPSILON)) {
						found = true;
						break;
					}
				}

				if(!found) {
					nxs.add(x);
				}
			}
			if(nxs.isEmpty()) {
				return false;
			}
			// More than 2 intersections means a concave poly
			assert nxs.size() <= 2 : "Too many intersections: non-convex polygons? (not supported)";

			// Distance along the ray divided by speed turns each hit into a time. vel1 must be
			// non-zero here.
			ts[0] = nxs.get(0).distance(ref) / vel1.length();
			if(nxs.size() > 1) {
				ts[1] = nxs.get(1).distance(ref) / vel1.length();
			} else {
				// A single hit, such as a grazing vertex, gives an interval of zero length.
				ts[1] = ts[0];
			}

			return true;
		}
	}

	private static final boolean eq02d(Tuple3d vec, double epsilon)
	{
		return theUtil.eq0(vec.x, epsilon) &&
			   theUtil.eq0(vec.y, epsilon);
	}

	/**
	 * Computes the intersection parameters of two moving vertical cylinders, converted
	 * into the relative motion of the first cylinder against the second one.
	 */
	public static double[] movingCylMovingCylIsect(Point3d c1, double r1, double h1, Vector3d v1, 
												   Point3d c2, double r2, double h2, Vector3d v2,
												   double epsilon)
	{
		return movingCylCylIsect(c1, r1, h1, Util3D.sub(v1, v2), c2, r2, h2, epsilon);
	}

	/**
	 * Moving cylinder against a static cylinder: the moving cylinder is reduced to its axis
	 * and the static one is enlarged by its radius.
	 */
	public static double[] movingCylCylIsect(Point3d c1, double r1, double h1, Vector3d d,
											 Point3d c2, double r2, double h2,
											 double epsilon)
	{
		// Growing the static radius by r1 lets the moving cylinder be reduced to its axis.
		return movingLinesegCylIsect(c1, h1, d, c2, r2 + r1, h2, epsilon);
	}

	public static double[] movingLinesegCylIsect(Point3d c0, double h0, Vector3d d0,
												 Point3d c1, double r1, double h1,
												 double epsilon)
	{
		// The moving segment becomes a ray starting from its top end. The static cylinder is
		// lowered by h0/2 and made h0 taller, so the ray enters it exactly when any part of the
		// segment overlaps it vertically.
		return rayCylIsect(new Point3d(c0.x, c0.y, c0.z + h0*0.5), d0,
						   new Point3d(c1.x, c1.y, c1.z - h0*0.5), r1, h1 + h0, epsilon);
	}

	/**
	 * Computes the intersection between a ray and a vertical cylinder whose base center is t.
	 * @return the interval of t parameters of the ray inside the cylinder, or null
	 */
	public static double[] rayCylIsect(Point3d o, Vector3d d0,
									   Point3d t, double r, double h,
									   double epsilon)
	{
		// A zero direction, zero radius or zero height gives null, so degenerate input never
		// reports contact.
		if (!theUtil.eq0(d0.lengthSquared(), epsilon * epsilon) && !theUtil.eq0(r, epsilon) &&
				!theUtil.eq0(h, epsilon)) {

			// Bottom and top of the cylinder
			double tP1 = t.z;
			double tP2 = t.z + h;

			// Horizontal ray: intersection only if within the cylinder height
			if (theUtil.eq0(d0.z, epsilon)) {
				if (theUtil.ge(o.z, tP1, epsilon) && theUtil.le(o.z, tP2, epsilon)) {
					return Inter2D.lineCircleIsect(o.x, o.y, d0.x, d0.y, t.x, t.y, r, epsilon);
				} else {
					return null;
				}
			}

			// Vertical ray
			if (theUtil.eq0(d0.x, epsilon) && theUtil.eq0(d0.y, epsilon)) {

				// If the distance between the line and axis start is > radius, then no collision
				// else, return all the interval
				double dx = t.x - o.x,
						dy = t.y - o.y;
				// The squared distances are compared with epsilon squared, to keep the tolerance
				// in the same units.
				if (theUtil.le(dx * dx + dy * dy, r * r, epsilon * epsilon)) {
					double zinv = 1 / d0.z;
					double tO1 = (tP1 - o.z) * zinv;
					double tO2 = (tP2 - o.z) * zinv;
					// The order of the cap parameters depends on the sign of d0.z, so the pair is
					// sorted before it is returned.
					if (tO1 <= tO2) {
						return new double[]{tO1, tO2};
					} else {
						return new double[]{tO2, tO1};
					}
				} else {
					return null;
				}
			} else {
				double[] ts = Inter2D.lineCircleIsect(o.x, o.y, d0.x, d0.y,
													  t.x, t.y, r, epsilon);
				if(ts == null) {
					return null;
				}
				// Parameters of the ray on the bottom and top planes
				double zinv = 1 / d0.z;
				double tO1 = (tP1 - o.z) * zinv;
				double tO2 = (tP2 - o.z) * zinv;

				// Swap t1, t2
				if(tO2 < tO1) {
					double aux = tO2;
					tO2 = tO1;
					tO1 = aux;
				}
				// The circle and the height intervals must overlap, else no intersection occurs
				if(theUtil.gt(ts[0], tO2, epsilon) || theUtil.lt(ts[1], tO1, epsilon)) {
					return null;
				} else {
					// When the circle hit is tangent, the single parameter is returned as is.
					if(ts[0] == ts[1]) {
						return ts;
					} else {
						// The two intervals are known to overlap at this point, so after sorting
						// the four bounds the middle two form their intersection. For example,
						// circle [1, 4] and caps [2, 6] give [1, 2, 4, 6], and the overlap is [2,
						// 4].
						double[] newTs = new double[]{ts[0], ts[1],	tO1, tO2};
						Arrays.sort(newTs);

						// Keep the overlap of both intervals
						ts[0] = newTs[1];
						ts[1] = newTs[2];
						return ts;
					}
				}
			}
		} else {
			return null;
		}
	}

	/**
	 * Intersection parameters of the line segment (seg0, seg1) with the capsule around
	 * the segment (segAx0, segAx1), clamped to [0, 1].
	 * @param seg0 the segment start
	 * @param seg1 the segment end
	 * @param segAx0
	 * @param segAx1
	 * @param capWidth
	 * @param epsilon
	 * @return the parameters, or null if there is no intersection
	 */
	public static double[] lineSegCapsuleIsect2d(Point3d seg0, Point3d seg1,
												 Point3d segAx0, Point3d segAx1,
												 double capWidth,
											 	 double epsilon)
	{
		Vector3d segDir = vector(seg0, seg1);
		double[] ts = new double[2];
		if(!movingSphereLineSegIsect2d(seg0, capWidth, segDir, segAx0, segAx1, ts, epsilon)) {
			return null;
		}

		// Clip the given parameters
		thunderheadeng.geometry.Util.clampTs(ts, 0, 1);
		// Once clamped to [0, 1], an interval that collapses to a point lies outside the segment
		// or only touches it, and is rejected.
		if(theUtil.eq(ts[0], ts[1], epsilon)) {
			return null;
		}
		assert ts[0] < ts[1];
		return ts;
	}

	/**
	 * Returns all the parameters of the intersection between a moving sphere and a line segment.
	 * If intersection is made, the method return true.
	 * @param center the center of the sphere
	 * @param lineSegStart the extremity of the line corresponding to parameter t = 0
	 * @param lineSegEnd the extremity of the line
	 * @param ts the max 2-array filled with corresponding parameters
	 */
	public static boolean movingSphereLineSegIsect2d(Point3d center, double radius, Vector3d vel,
													 Point3d lineSegStart, Point3d lineSegEnd, double[] ts, double epsilon)
	{
		if(radius == 0) {
			// A zero radius reduces the test to a ray against the segment in the z = 0 plane. One
			// hit point fills both parameters.
			Point3d p = copRayLineSeg(new Point3d(center.x, center.y, 0), new Vector3d(vel.x, vel.y, 0),
										new Point3d(lineSegStart.x, lineSegStart.y, 0), new Point3d(lineSegEnd.x, lineSegEnd.y, 0), ts, epsilon);
			if(p != null) {
				ts[1] = ts[0];
			}
			return p != null;
		} else {
			// The capsule is centred on the segment midpoint with a unit axis, flattened to z = 0.
			Point3d pos0 = new Point3d((lineSegStart.x + lineSegEnd.x) * 0.5,
									   (lineSegStart.y + lineSegEnd.y) * 0.5,
									   0);
			double dx = lineSegEnd.x - lineSegStart.x;
			double dy = lineSegEnd.y - lineSegStart.y;
			double dz = 0;
			double length = Math.sqrt(dx*dx + dy*dy + dz*dz);
			// A zero-length segment turns the capsule into a sphere. The vertical unit axis of
			// length 1 keeps the capsule call defined.
			if(length == 0) {
				// Degenerate segment: use a vertical unit axis
				dx = dy = 0;
				dz = 1;
				length = 1;
			} else {
				double lengthInv = 1 / length;
				dx *= lengthInv;
				dy *= lengthInv;
			}

			if(!Inter3D.rayCapsuleIsect(center.x, center.y, 0,
						vel.x, vel.y, 0,
						pos0.x, pos0.y, pos0.z,
						dx, dy, dz, length,
						radius, ts, epsilon)) {
				return false;
			}

			// Equal entry and exit parameters (a tangent graze) do not count as an intersection.
			return !theUtil.eq(ts[0], ts[1], epsilon);
		}
	}

	/** Get gap distance between obstacles -> same as function getOccCollision */
	public static double getOccGap(IAgentBodyShape obj1,
								   double radius1,
								   IAgentBodyShape obj2,
								   double radius2,
								   double velMag1,
								   double velMag2)
	{
		// Velocity vector is the translation vector because it represents the collision detection
		double radius = Math.max(radius1, radius2);
		if(Math.abs(obj1.getCenter().z - obj2.getCenter().z) > radius) {
			return Double.POSITIVE_INFINITY;
		}
		// The unit translation serves as the velocity, so each intersection parameter equals a
		// distance along the line joining the centres.
		Vector3d translation = new Vector3d(Util3D.sub(obj2.getCenter(), obj1.getCenter()));
		translation.normalize();

		Vector3d velocity = new Vector3d(0, 0, 0);

		double[] isect;

		if (obj1 instanceof PolygonShape && obj2 instanceof PolygonShape) {

			isect = movingPolMovingPolIsect((PolygonShape)obj1, translation, (PolygonShape)obj2, velocity);
		} else if (obj1 instanceof PolygonShape && obj2 instanceof SphereShape) {

			isect = movingCylMovingPolIsect((SphereShape) obj2, velocity, (PolygonShape) obj1, translation);
		} else if (obj1 instanceof SphereShape && obj2 instanceof PolygonShape) {

			isect = movingCylMovingPolIsect((SphereShape) obj1, translation, (PolygonShape) obj2, velocity);
		} else {

			// For two non-polygon shapes, the gap is the 2D centre distance minus both velocity
			// magnitudes.
			return new Point2d(obj1.getCenter().x, obj1.getCenter().y).distance(new Point2d(obj2.getCenter().x, obj2.getCenter().y)) - velMag1 - velMag2;
		}

		if(isect == null || isect[1] <= 0) {
			return Double.POSITIVE_INFINITY;
		}

		return isect[0];
	}

	// -------------------------------------------------------------------------
	//  Minkowski sum
	// -------------------------------------------------------------------------

	public static Point3d[] minkowskiSum(Point3d[] tri, Point3d[] infl)
	{
		// Compute all edges, and put them in a pqueue according to their angle measure.
		// Then take them out of the pqueue, and chain them
		PriorityQueue<MinkowskiEdge> q = new PriorityQueue<MinkowskiEdge>(
								tri.length + infl.length);
		// Each merged edge contributes its end vertex, so the sum has exactly tri.length +
		// infl.length vertices. The method relies on convex inputs with the same winding.
		Point3d[] minksumPolygon = new Point3d[tri.length + infl.length];

		// Compute the destination mapping point
		double dstMinX = 0,
			   dstMinY = 0;
		double srcMinX = Double.MAX_VALUE,
			   srcMinY = Double.MAX_VALUE,
			   srcInfMinX = Double.MAX_VALUE,
			   srcInfMinY = Double.MAX_VALUE;

		// Iterate over tri, get each new edge, and add into the queue
		for(int e = 0; e < tri.length; e++) {
			// Source tri min
			if(tri[e].x < srcMinX) {
				srcMinX = tri[e].x;
			}
			if(tri[e].y < srcMinY) {
				srcMinY = tri[e].y;
			}

			// Edges are queued by direction angle. Popping them in that order and joining them end
			// to start produces the convex outline of the sum.
			q.add(new MinkowskiEdge(tri[e], tri[(e+1) % tri.length]));
		}

		// Iterate over infl, get each new edge, and add into the queue
		for(int e = 0; e < infl.length; e++) {

			if(infl[e].x < srcInfMinX) {
				srcInfMinX = infl[e].x;
			}
			if(infl[e].y < srcInfMinY) {
				srcInfMinY = infl[e].y;
			}
			q.add(new MinkowskiEdge(infl[e], infl[(e+1) % infl.length]));
		}

		dstMinX = srcMinX + srcInfMinX;
		dstMinY = srcMinY + srcInfMinY;

		// Analyze each edge in angle order, changing the first vertex of value to
		// that of the end vertex of the previous edge

		// Compute the remapped min coord
		double targetMinX = Double.MAX_VALUE,
			   targetMinY = Double.MAX_VALUE;
		for(int i = 0; !q.isEmpty(); i++) {

			MinkowskiEdge e = q.poll();
			// Remap on the first vertex extremity
			if(i != 0) {
				// Each edge is translated so that it starts where the previous one ended, which
				// chains the outline. The first edge stays where it is.
				e.shift(minksumPolygon[i-1]);
			}

			if(e.p2.x < targetMinX) {
				targetMinX = e.p2.x;
			}
			if(e.p2.y < targetMinY) {
				targetMinY = e.p2.y;
			}

			minksumPolygon[i] = e.p2;
		}

		// Translate the polygon so that its min corner is the sum of the min corners
		for(Point3d p : minksumPolygon) {
			// The chained outline has the right shape but an arbitrary position. The min corner of
			// a Minkowski sum is the sum of the inputs' min corners, so the outline is moved
			// there. For example, min corners (0, 0) and (2, 0) place the sum at (2, 0).
			p.x += dstMinX - targetMinX;
			p.y += dstMinY - targetMinY;
		}

		return minksumPolygon;
	}

	public static Point3d[] minkowskiDifference(Point3d[] src0, Point3d[] src1)
	{
		Point3d[] negated = new Point3d[src1.length];
		for(int p = 0; p < src1.length; p++) {
			// Only x and y are negated. z is kept, so the difference stays at the inputs' height.
			negated[p] = new Point3d(- src1[p].x, - src1[p].y, src1[p].z);
		}

		return minkowskiSum(src0, negated);
	}

	// -------------------------------------------------------------------------
	//  Ray polygon intersection - only 2D convex polygon
	// -------------------------------------------------------------------------

	/** Get closest element of intersection array - utility method */
	public static Point3d rayPolygonIntersectClosest(Point3d pos, Vector3d vec, Point3d[] poly)
	{
		ArrayList<Point3d> results = rayPolygonIntersect(pos, vec, poly);
		if (results.isEmpty()) {
			return null;
		}

		return results.get(0);
	}

	/** Get furthest element of intersection array */
	public static Point3d rayPolygonIntersectFurthest(Point3d pos, Vector3d vec, Point3d[] poly)
	{
		ArrayList<Point3d> results = rayPolygonIntersect(pos, vec, poly);
		if (results.isEmpty()) {
			return null;
		}

		return results.get(results.size()-1);
	}

	/** Checks the intersection of the given ray with the polygon, provided that the polygon is convex */
	public static ArrayList<Point3d> rayPolygonIntersect(Point3d pos, Vector3d vec, Point3d[] poly)
	{
		ArrayList<Point3d> results = new ArrayList<Point3d>();

		// -- System solving -- //
		Point2d p0 = new Point2d(pos.x, pos.y);
		Vector2d v0 = new Vector2d(vec.x, vec.y);

		// Compute the intersection of the two lines
		double min = Double.MAX_VALUE;
		for(int e = 0; e < poly.length; e++) {

			// Get edge component
			Point2d q0 = new Point2d(poly[e].x, poly[e].y);
			Point3d q1Pt = poly[((e+1) % poly.length)];

			Vector2d v1 = new Vector2d(q1Pt.x - q0.x, q1Pt.y - q0.y);

			// Map to the ray origin; solve p0 + k0 * v0 = q0 + k1 * v1
			q0.sub(p0);
			double freeT00 = q0.x,
				   freeT01 = q0.y;

			double T00 = v0.x,
				   T01 = v1.x,
				   T10 = v0.y,
				   T11 = v1.y;

			// Parallel edge
			double detT = det(T00, T01, T10, T11);
			// Only an exactly zero determinant is skipped as parallel. Nearly parallel edges still
			// give very large parameters.
			if(detT == 0) {
				continue;
			}

			// Cramer's rule gives k0 along the ray and k1 along the edge. A hit needs k0 >= 0
			// (ahead of the origin) and k1 in [0, 1] (on the edge).
			double k0 = det(freeT00, T01, freeT01, T11) / detT,
				   k1 = det(freeT00, T00, freeT01, T10) / detT;

			// Intersection on the ray and within the edge
			if(k0 >= 0 && k1 >= 0 && k1 <= 1) {
				// Result points keep the z of the ray origin, since the test ignores z.
				Point3d p = new Point3d(p0.x, p0.y, pos.z);
				p.add(new Vector3d(k0 * v0.x, k0 * v0.y, 0));

				// Compute also the minimal distance
				if(k0 < min) {
					min = k0 ;
				}

				results.add(p);
			}
		}

		// Sort by the distance from given pos
		Collections.sort(results, new Comparator<Point3d>() {
			// The comparator never returns 0, so points at equal distance keep no stable order.
			@Override
			public int compare(Point3d p1, Point3d p2) {
				if (p1.distance(pos) > p2.distance(pos)) {
					return 1;
				} else {
					return -1;
				}
			}
		});

		return results;
	}

	// -------------------------------------------------------------------------
	//  Neighbourhood collision check
	// -------------------------------------------------------------------------

	/** Compute quickly the 2D distance between point and line */
	public static double pointToLineDistance(Point3d p, Point3d p1, Point3d p2) {
		// Compute the magnitude of the segment
		double segMagnitude = Math.sqrt((p2.x - p1.x) * (p2.x - p1.x) +
							   			(p2.y - p1.y) * (p2.y - p1.y));

		// Compute (based on the proportion) the distance
		return Math.abs((p.x - p1.x) * (p2.y - p1.y) - (p.y - p1.y) * (p2.x - p1.x)) / segMagnitude;
	}

	/**
	 * Check if the line is entering the circle defined by the center
	 */
	public static boolean sphereLineSegIsect(Point3d center, double radius,
											 Point3d p1, Point3d p2)
	{
		// Strict comparison: a line only tangent to the circle does not count.
		return pointToLineDistance(center, p1, p2) < radius;
	}

	/** For all edges, get the minimum distance */
	private static double pointToPolygonBoundaryMinDistance(Point3d x, Point3d[] poly)
	{
		double min = Double.MAX_VALUE;
		for(int p0 = 0; p0 < poly.length; p0++) {

			// Verify each polygon edge
			int p1 = (p0+1) % poly.length;
			double dist = pointToLineDistance(x, poly[p0], poly[p1]);

			if(dist < min) {
				min = dist;
			}
		}

		return min;
	}

	/** Returns whether the line segment crosses an edge of the polygon, in 2D */
	public static boolean isectLineSegPoly(Point3d seg0, Point3d seg1, Point3d[] poly)
	{
		Vector3d segV = new Vector3d(seg1);
		segV.sub(seg0);

		for(int e = 0; e < poly.length; e++) {

			Point3d q0 = poly[e];
			Point3d q1 = poly[(e+1) % poly.length];
			// A tolerance of 0 means only exact crossings of a polygon edge count.
			if(Inter2D.isectLineSegLineSeg(q0.x, q0.y, q1.x, q1.y,
										   seg0.x, seg0.y, seg1.x, seg1.y,
										   0) != null) {
				return true;
			}
		}

		return false;
	}

	// -------------------------------------------------------------------------
	// Utilities
	// -------------------------------------------------------------------------

	/** Rotates the tuple in the XY plane around center; z is left untouched */
	public static void rotateTuple2D(Tuple3d tuple, double rad, Tuple3d center)
	{
		// Standard 2D rotation about center. Rotating (1, 0) by PI/2 around the origin gives (0,
		// 1).
		double x2 = center.x + (tuple.x - center.x) * Math.cos(rad) - (tuple.y - center.y) * Math.sin(rad);
		double y2 = center.y + (tuple.x - center.x) * Math.sin(rad) + (tuple.y - center.y) * Math.cos(rad);
		tuple.x = x2;
		tuple.y = y2;
	}

	public static double angleAbs(Vector3d _v0, Vector3d _v1) {
		// A null argument gives 0 rather than an exception.
		if (_v0 != null && _v1 != null) {
			return Math.abs(angle(_v0, _v1));
		}
		else {
			return 0.0;
		}
	}

	public static double angle(Vector3d _v0, Vector3d _v1) {
		if (_v0 != null && _v1 != null) {
			// Signed angle from _v0 to _v1 in the XY plane, in (-PI, PI]. z is ignored. (1, 0) to
			// (0, 1) gives PI/2 and (1, 0) to (0, -1) gives -PI/2.
			return Math.atan2(_v0.x * _v1.y - _v0.y * _v1.x, _v0.x * _v1.x + _v0.y * _v1.y);
		}
		else {
			return 0.0;
		}
	}

	@Test
	public void testAngle() {
		Vector3d v1 = new Vector3d(1,0, 0);
		Vector3d v2 = new Vector3d(0,1, 0);
		Vector3d v3 = new Vector3d(-1,0, 0);
		Vector3d v4 = new Vector3d(0,-1, 0);

		System.out.println("Angle between: " + v1 + ", " + v2 + ": " + angle(v1, v2));
		System.out.println("Angle between: " + v1 + ", " + v3 + ": " + angle(v1, v3));
		System.out.println("Angle between: " + v1 + ", " + v4 + ": " + angle(v1, v4));

		double angle = -Math.PI/4;
		Vector3d v5 = new Vector3d(v1);
		Inter.rotateTuple2D(v5, angle, new Vector3d(0,0,0));
		System.out.println("Rotation of vector " + v1 + " by angle " + angle + " -> " + v5);
	}

	// -------------------------------------------------------------------------
	//   Minkowski sum local utility class
	// -------------------------------------------------------------------------

	public static class MinkowskiEdge implements Comparable<MinkowskiEdge>
	{
		/** Edge extremities */
		private Point3d p1,
					 	 p2;
		private Double angle;

		public MinkowskiEdge(Point3d _p1, Point3d _p2)
		{
			this.p1 = new Point3d(_p1);
			this.p2 = new Point3d(_p2);
			
			// Translate relatively to the source (origin)
			Vector3d v0 = new Vector3d(p2);
			v0.sub(p1);

			// Compute the angle with the axis vector
			this.angle = -Math.atan2(v0.x * VEC_RIGHT.y - v0.y * VEC_RIGHT.x,
									 v0.x * VEC_RIGHT.x + v0.y * VEC_RIGHT.y);
		}

		/** Remap the source extremity of edge to the given location */
		public void shift(Point3d loc)
		{
			Vector3d t = new Vector3d(loc);
			t.sub(p1);
			p1.add(t);
			p2.add(t);

			// After the shift the start point must coincide with loc.
			assert p1.epsilonEquals(loc, 0.0001);
		}

		@Override
		public int compareTo(MinkowskiEdge o) {
			// Equal angles compare as equal, so the queue may pop parallel edges in either order.
			return this.angle.compareTo(o.angle);
		}
	}
}
