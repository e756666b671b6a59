// Stand-in for the outside library thunderheadeng.geometry: an axis-aligned box.
package thunderheadeng.geometry;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.ITest;

/**
 * Axis-aligned box. All tests are inclusive, so flat (zero extent) boxes work. The empty box is
 * invalid (min &gt; max) until a point is added.
 */
public class AABox implements ITest<AABox>, Serializable {
	private static final long serialVersionUID = 1L;

	private double d_minX, d_minY, d_minZ, d_maxX, d_maxY, d_maxZ;

	/** An empty, invalid box. */
	public AABox() {
		d_minX = d_minY = d_minZ = Double.POSITIVE_INFINITY;
		d_maxX = d_maxY = d_maxZ = Double.NEGATIVE_INFINITY;
	}

	public AABox(AABox o) {
		this(o.d_minX, o.d_minY, o.d_minZ, o.d_maxX, o.d_maxY, o.d_maxZ);
	}

	/** The bounds of the points. */
	public AABox(Point3d... pts) {
		this();
		for (Point3d p : pts)
			add(p);
	}

	public AABox(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
		d_minX = minX;
		d_minY = minY;
		d_minZ = minZ;
		d_maxX = maxX;
		d_maxY = maxY;
		d_maxZ = maxZ;
	}

	/** Grows the box to hold p. */
	public void add(Point3d p) {
		d_minX = Math.min(d_minX, p.x);
		d_minY = Math.min(d_minY, p.y);
		d_minZ = Math.min(d_minZ, p.z);
		d_maxX = Math.max(d_maxX, p.x);
		d_maxY = Math.max(d_maxY, p.y);
		d_maxZ = Math.max(d_maxZ, p.z);
	}

	public boolean isValid() {
		return d_minX <= d_maxX && d_minY <= d_maxY && d_minZ <= d_maxZ;
	}

	/** x extent */
	public double getWidth() {
		return d_maxX - d_minX;
	}

	/** y extent */
	public double getDepth() {
		return d_maxY - d_minY;
	}

	public double getMinX() {
		return d_minX;
	}

	public double getMinY() {
		return d_minY;
	}

	public double getMinZ() {
		return d_minZ;
	}

	public double getMaxX() {
		return d_maxX;
	}

	public double getMaxY() {
		return d_maxY;
	}

	public double getMaxZ() {
		return d_maxZ;
	}

	/** Scales the box by f about its centre, in place; returns this. */
	public AABox scale(double f) {
		double h = (d_maxX - d_minX) * 0.5 * f, c = (d_maxX + d_minX) * 0.5;
		d_minX = c - h;
		d_maxX = c + h;
		h = (d_maxY - d_minY) * 0.5 * f;
		c = (d_maxY + d_minY) * 0.5;
		d_minY = c - h;
		d_maxY = c + h;
		h = (d_maxZ - d_minZ) * 0.5 * f;
		c = (d_maxZ + d_minZ) * 0.5;
		d_minZ = c - h;
		d_maxZ = c + h;
		return this;
	}

	public boolean contains(Point3d p) {
		return p.x >= d_minX && p.x <= d_maxX && p.y >= d_minY && p.y <= d_maxY && p.z >= d_minZ && p.z <= d_maxZ;
	}

	public boolean intersects(AABox o) {
		return o.d_minX <= d_maxX && o.d_maxX >= d_minX && o.d_minY <= d_maxY && o.d_maxY >= d_minY
				&& o.d_minZ <= d_maxZ && o.d_maxZ >= d_minZ;
	}

	/** INSIDE when other lies within this box, INTERSECTS when they overlap, else OUTSIDE. */
	@Override
	public Containment test(AABox o) {
		if (!intersects(o))
			return Containment.OUTSIDE;
		boolean in = o.d_minX >= d_minX && o.d_maxX <= d_maxX && o.d_minY >= d_minY && o.d_maxY <= d_maxY
				&& o.d_minZ >= d_minZ && o.d_maxZ <= d_maxZ;
		return in ? Containment.INSIDE : Containment.INTERSECTS;
	}

	@Override
	public String toString() {
		return "AABox[(" + d_minX + ", " + d_minY + ", " + d_minZ + ") - (" + d_maxX + ", " + d_maxY + ", " + d_maxZ + ")]";
	}
}
