package inferno.sim.steering;

import inferno.data2.Mesh;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.sim.OccAgent;
import inferno.sim.path.EdgeFilters;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * A source of a point on the mesh; the point may move between calls.
 */
public interface ITpSource extends Serializable {
	TriPoint getTriPoint();

	/** A fixed point. */
	static class ConstTpSource implements ITpSource {
		static final long serialVersionUID = 1L;
		private final TriPoint d_pt;

		public ConstTpSource(TriPoint pt) {
			d_pt = pt;
		}

		@Override
		public TriPoint getTriPoint() {
			return d_pt;
		}
	}

	/**
	 * The point <code>dist</code> away from a moving target agent, on the side facing another
	 * agent; falls back to the target's own location when that point is off the mesh or behind a
	 * wall.
	 */
	static class OffsetTpSource implements ITpSource {
		static final long serialVersionUID = 1L;
		private final OccAgent d_target;
		private final Mesh d_mesh;
		private final OccAgent d_self;
		private final double d_dist;

		public OffsetTpSource(OccAgent target, Mesh mesh, OccAgent self, double dist) {
			d_target = target;
			d_mesh = mesh;
			d_self = self;
			d_dist = dist;
		}

		@Override
		public TriPoint getTriPoint() {
			final Point3d tp = d_target.getPos();
			final Vector3d dir = new Vector3d(d_self.getPos());
			dir.sub(tp);
			// The offset is horizontal only.
			dir.z = 0;
			// With both agents on the same spot, the point goes behind the target, opposite its
			// facing.
			if (dir.lengthSquared() < 1e-12) {
				dir.set(d_target.getDirFacing());
				dir.negate();
				dir.z = 0;
			}
			// With no facing either, there is no side to pick.
			if (dir.lengthSquared() < 1e-12) return d_target.getLoc();
			dir.normalize();
			final Point3d p = new Point3d(tp);
			// p = target + dist * dir; target at (0,0), self at (3,4) and dist 1 give (0.6,0.8).
			p.scaleAdd(d_dist, dir, p);
			final Tri t = d_mesh.getTri(p);
			if (t == null) return d_target.getLoc();
			final TriPoint res = new TriPoint(t, p);
			// not through a wall
			if (d_mesh.isPathObstructed(d_target.getLoc(), res, 0, EdgeFilters.acceptAll())) return d_target.getLoc();
			return res;
		}
	}
}
