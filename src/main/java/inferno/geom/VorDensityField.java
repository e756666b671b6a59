package inferno.geom;

import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.objs.LineSeg;

/**
 * Density field of a node from the Voronoi cells of its agents: each agent owns the part of the
 * floor nearer to it than to any other agent, bounded by the node's outline. Cells are plan
 * polygons, built at z = 0.
 */
public class VorDensityField implements IDensityField
{
	static final long serialVersionUID = 1L;

	/** How a renderer spreads the cell densities. */
	public static enum Interpolation {
		CELL, SMOOTH;
	}

	public static final Interpolation DEF_INTERP = Interpolation.CELL;

	private final Map<OccAgent, Face> d_areas;

	private VorDensityField(Map<OccAgent, Face> areas) {
		d_areas = areas;
	}

	/** @return each agent's cell */
	public Map<OccAgent, Face> getOccAreas() {
		return Collections.unmodifiableMap(d_areas);
	}

	public static class Builder {
		private final double d_minX, d_minY, d_maxX, d_maxY;
		private final List<Point2d> d_sites = new ArrayList<>();
		private final List<OccAgent> d_agents = new ArrayList<>();

		/** @param outerFrame segments whose bounding rectangle bounds every cell */
		public Builder(Set<LineSeg> outerFrame) {
			// Bounds start inverted, so the first endpoint sets all four; an empty frame leaves
			// them inverted and build returns null.
			double minX = Double.POSITIVE_INFINITY, minY = minX, maxX = Double.NEGATIVE_INFINITY, maxY = maxX;
			for (LineSeg s : outerFrame) {
				for (Point3d p : new Point3d[] {s.p1, s.p2}) {
					minX = Math.min(minX, p.x);
					minY = Math.min(minY, p.y);
					maxX = Math.max(maxX, p.x);
					maxY = Math.max(maxY, p.y);
				}
			}
			d_minX = minX;
			d_minY = minY;
			d_maxX = maxX;
			d_maxY = maxY;
		}

		/**
		 * Sites and agents are appended together, so index i of one belongs to index i of the
		 * other.
		 */
		public void add(Point2d p, double weight, OccAgent a) {
			d_sites.add(new Point2d(p));
			d_agents.add(a);
		}

		/**
		 * @param nodeOutline walls and node borders; a cell is cut back to the side of each
		 *        segment that crosses it on which its agent stands
		 * @return the field, or null if the frame is empty
		 */
		public VorDensityField build(Set<LineSeg> nodeOutline) {
			// Also rejects a frame of zero width or height, and NaN bounds.
			if (!(d_minX < d_maxX && d_minY < d_maxY)) return null;
			Map<OccAgent, Face> areas = new LinkedHashMap<>();
			for (int i = 0; i < d_sites.size(); i++) {
				Point2d s = d_sites.get(i);
				List<double[]> cell = new ArrayList<>();
				cell.add(new double[] {d_minX, d_minY});
				cell.add(new double[] {d_maxX, d_minY});
				cell.add(new double[] {d_maxX, d_maxY});
				cell.add(new double[] {d_minX, d_maxY});
				// Fewer than three vertices means the cell is already empty, so further cuts are
				// skipped.
				for (int j = 0; j < d_sites.size() && cell.size() >= 3; j++) {
					Point2d o = d_sites.get(j);
					// n points from s to o. The half-plane n.p <= n.(s+o)/2 is the side of their
					// bisector nearer s. With s = (0,0) and o = (2,0), n = (2,0) and c = 2, which
					// keeps x <= 1.
					double nx = o.x - s.x, ny = o.y - s.y;
					// A site at the same point as s, s itself included, has no bisector.
					// Coinciding agents therefore share one cell.
					if (nx == 0 && ny == 0) continue;
					// keep n.p <= n.mid
					cell = clip(cell, nx, ny, nx * (s.x + o.x) / 2 + ny * (s.y + o.y) / 2);
				}
				for (LineSeg w : nodeOutline) {
					if (cell.size() < 3) break;
					if (!crosses(cell, w)) continue;
					// (dy, -dx) is the segment's direction turned a quarter clockwise, and n.p =
					// off is the segment's line. The sign of side tells which side of that line s
					// stands on.
					double nx = w.p2.y - w.p1.y, ny = w.p1.x - w.p2.x;
					double off = nx * w.p1.x + ny * w.p1.y, side = nx * s.x + ny * s.y - off;
					// An agent lying on the segment's line is not cut by it.
					if (Math.abs(side) < 1e-9) continue;
					// Keeps the side holding s. When s lies on the positive side, the half-plane
					// is flipped to n.p >= off.
					cell = side < 0 ? clip(cell, nx, ny, off) : clip(cell, -nx, -ny, -off);
				}
				// An agent whose cell is cut away entirely gets no entry in the map.
				if (cell.size() < 3) continue;
				// flat at z = 0 on every floor: DensityWriter clips the cells against a z = 0 box
				Point3d[] pts = new Point3d[cell.size()];
				for (int k = 0; k < pts.length; k++) pts[k] = new Point3d(cell.get(k)[0], cell.get(k)[1], 0);
				areas.put(d_agents.get(i), new Face(pts));
			}
			return new VorDensityField(areas);
		}

		/** @return poly cut to the half-plane nx*x + ny*y <= c */
		private static List<double[]> clip(List<double[]> poly, double nx, double ny, double c) {
			List<double[]> out = new ArrayList<>();
			for (int k = 0; k < poly.size(); k++) {
				double[] a = poly.get(k), b = poly.get((k + 1) % poly.size());
				double da = nx * a[0] + ny * a[1] - c, db = nx * b[0] + ny * b[1] - c;
				// Vertices on the line (da == 0) are kept, and a new point is added only on a
				// strict sign change, so no point is doubled.
				if (da <= 0) out.add(a);
				if ((da < 0 && db > 0) || (da > 0 && db < 0)) {
					// da and db have opposite signs here, so t lies strictly between 0 and 1.
					double t = da / (da - db);
					out.add(new double[] {a[0] + t * (b[0] - a[0]), a[1] + t * (b[1] - a[1])});
				}
			}
			return out;
		}

		/** Whether segment w passes through the inside of the convex cell. */
		private static boolean crosses(List<double[]> cell, LineSeg w) {
			// Range of the parameter along w, from p1 (0) to p2 (1), narrowed by each edge of the
			// cell.
			double[] range = {0, 1};
			double dx = w.p2.x - w.p1.x, dy = w.p2.y - w.p1.y;
			for (int k = 0; k < cell.size(); k++) {
				double[] a = cell.get(k), b = cell.get((k + 1) % cell.size());
				// inside is left of a->b for a counter-clockwise cell
				double nx = b[1] - a[1], ny = a[0] - b[0];
				double f0 = nx * (w.p1.x - a[0]) + ny * (w.p1.y - a[1]), df = nx * dx + ny * dy;
				// Edge normals point outward. A segment parallel to an edge, starting on or
				// outside it, never enters the cell.
				if (df == 0) {
					if (f0 >= 0) return false;
					continue;
				}
				double t = -f0 / df;
				// df > 0 means w is leaving through this edge, so t bounds the range from above.
				// Otherwise w is entering, and t bounds it from below.
				if (df > 0) range[1] = Math.min(range[1], t);
				else range[0] = Math.max(range[0], t);
				// An empty or single-point range means w misses the cell or only touches it, and
				// touching does not count.
				if (range[0] >= range[1]) return false;
			}
			return true;
		}
	}
}
