/*
 * Checks single cases of the Inter geometry routines: a point-to-line distance, a triangle against
 * an infinite cylinder, two parallel lines, and a ray against a segment behind it.
 */
package inferno.geom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.Test;

/** The geometry routines of Inter. */
public class InterTest {
	@Test
	public void distanceToLineWithNonUnitDirection() {
		// The point (3,4,0) lies 4 from the x axis; the direction has length 2, so the routine
		// must not assume a unit vector.
		assertEquals(4, Inter.nearDistToLine(new Point3d(3, 4, 0), new Point3d(0, 0, 0), new Vector3d(2, 0, 0)), 1e-9);
	}

	@Test
	public void triangleWithinCylinderRadiusIsHit() {
		Point3d p0 = new Point3d(1.5, 0, 0), p1 = new Point3d(3, 0, 0), p2 = new Point3d(3, 1, 0);
		// The vertex p0 lies 1.5 from the z axis, inside radius 2.
		assertTrue(Inter.triangleInfCylinder(p0, p1, p2, new Plane3d(p0, p1, p2),
				new Point3d(0, 0, 0), new Vector3d(0, 0, 1), 2, Inter.DBL_EPSILON));
	}

	@Test
	public void parallelLinesDoNotIntersect() {
		assertNull(Inter.lineLine(new Point3d(0, 0, 1), new Vector3d(1, 0, 0),
				new Point3d(0, 1, 1), new Vector3d(1, 0, 0), 0.1, Inter.DBL_EPSILON));
	}

	@Test
	public void segmentBehindRayIsNotHit() {
		// The segment lies at x = -2, behind the ray that starts at the origin and points toward
		// +x.
		assertNull(Inter.copRayLineSeg(new Point3d(0, 0, 0), new Vector3d(1, 0, 0),
				new Point3d(-2, -1, 0), new Point3d(-2, 1, 0), new double[2], Inter.DBL_POINT_EPSILON));
	}
}
