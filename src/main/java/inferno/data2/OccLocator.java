package inferno.data2;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;

/**
 * Spatial index of the agents, rebuilt at the start of each step. Its tree bounds are widened by
 * how far each agent can move in the step, so queries during the step see current positions.
 */
public class OccLocator implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Not serialized: after loading, d_tree is null and every query finds nothing until update
	 * runs.
	 */
	private transient Mesh.BoxTree<OccAgent> d_tree;
	private transient int d_count;

	public OccLocator() {
	}

	public void update(KB kb, Collection<OccAgent> agents, double dt) {
		List<OccAgent> list = new ArrayList<>(agents);
		List<AABox> boxes = new ArrayList<>(list.size());
		for (OccAgent a : list) {
			AABox b = a.getOcc().getBoundingBox(true);
			// Widened by the farthest the agent can go in the step, so its box stays covered until
			// the next rebuild. Example: maxVel 1.5 m/s, dt 0.1 s adds 0.15 m on each side.
			double m = a.getOcc().maxVel * dt;
			boxes.add(new AABox(b.getMinX() - m, b.getMinY() - m, b.getMinZ() - m, b.getMaxX() + m, b.getMaxY() + m,
					b.getMaxZ() + m));
		}
		d_tree = new Mesh.BoxTree<>(list, boxes);
		d_count = list.size();
	}

	public boolean isEmpty() {
		return d_tree == null || d_count == 0;
	}

	/** Marks every agent whose current bounding box passes test. */
	public void find(ITest<AABox> test, IResult<OccAgent> res) {
		if (d_tree == null) return;
		d_tree.query(test, (a, b) -> {
			// Tree boxes are widened, so each candidate is tested again against its current box.
			Containment c = test.test(a.getOcc().getBoundingBox(true));
			if (c.positive) res.mark(a, c);
		});
	}

	/** @return whether src, placed at loc, would come closer than margin to another agent */
	public boolean occOverlapsOthers(OccAgent src, Point3d loc, double margin) {
		if (d_tree == null) return false;
		Occupant so = src.getOcc();
		AABox sb = so.getBoundingBox(loc, true);
		// Margin widens the box horizontally only.
		AABox q = new AABox(sb.getMinX() - margin, sb.getMinY() - margin, sb.getMinZ(), sb.getMaxX() + margin,
				sb.getMaxY() + margin, sb.getMaxZ());
		boolean[] hit = {false};
		d_tree.query(q, (a, b) -> {
			// Once a hit is found the rest are skipped; src never counts against itself.
			if (hit[0] || a == src) return;
			Occupant o = a.getOcc();
			double r = so.getCollisionRadius() + o.getCollisionRadius() + margin;
			double dx = o.loc.x - loc.x, dy = o.loc.y - loc.y;
			// Horizontal distance of centres decides; the box check excludes agents on another
			// level.
			if (dx * dx + dy * dy < r * r && q.intersects(o.getBoundingBox(true))) hit[0] = true;
		});
		return hit[0];
	}

	public void remove(OccAgent a) {
		if (d_tree == null) return;
		d_tree.remove(a);
		d_count--;
	}

	/** @return a vertical cylinder of radius length around the agent, over its height */
	public static ITest<AABox> testCyl(OccAgent a, double length) {
		Point3d p = a.getPos();
		// Squared because the test compares squared distances; z spans p.z to p.z plus the
		// occupant's height.
		return testCyl(p, length * length, p.z, p.z + a.getOcc().height, new Plane3d[0]);
	}

	/**
	 * @param rSq squared radius
	 * @param ignore boxes lying wholly on the positive side of one of these planes fail the test
	 * @return a vertical cylinder test
	 */
	public static ITest<AABox> testCyl(Point3d c, double rSq, double zMin, double zMax, Plane3d[] ignore) {
		return box -> {
			if (box.getMaxZ() < zMin || box.getMinZ() > zMax) return Containment.OUTSIDE;
			// Horizontal gap from c to the box, zero on an axis where c lies within it.
			double dx = Math.max(0, Math.max(box.getMinX() - c.x, c.x - box.getMaxX()));
			double dy = Math.max(0, Math.max(box.getMinY() - c.y, c.y - box.getMaxY()));
			if (dx * dx + dy * dy > rSq) return Containment.OUTSIDE;
			for (Plane3d pl : ignore) {
				if (above(pl, box)) return Containment.OUTSIDE;
			}
			// INSIDE only if the farthest corner is within the radius and the box lies wholly in
			// the z range.
			double fx = Math.max(Math.abs(box.getMinX() - c.x), Math.abs(box.getMaxX() - c.x));
			double fy = Math.max(Math.abs(box.getMinY() - c.y), Math.abs(box.getMaxY() - c.y));
			boolean in = fx * fx + fy * fy <= rSq && box.getMinZ() >= zMin && box.getMaxZ() <= zMax;
			return in ? Containment.INSIDE : Containment.INTERSECTS;
		};
	}

	/**
	 * Tests the corner with the lowest plane value; if even it is positive, the whole box is.
	 */
	private static boolean above(Plane3d pl, AABox b) {
		// the corner furthest towards the negative side
		double x = pl.a > 0 ? b.getMinX() : b.getMaxX();
		double y = pl.b > 0 ? b.getMinY() : b.getMaxY();
		double z = pl.c > 0 ? b.getMinZ() : b.getMaxZ();
		return pl.a * x + pl.b * y + pl.c * z + pl.d > 0;
	}
}
