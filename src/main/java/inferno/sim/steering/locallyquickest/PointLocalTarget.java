package inferno.sim.steering.locallyquickest;

import inferno.data2.TriPoint;

/**
 * The global target point, when it lies in the agent's current node.
 */
public class PointLocalTarget implements ILocalTarget {
	static final long serialVersionUID = 1L;
	public final TriPoint pt;

	public PointLocalTarget(TriPoint pt) {
		this.pt = pt;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof PointLocalTarget && ((PointLocalTarget) o).pt.equals(pt);
	}

	@Override
	public int hashCode() {
		return pt.hashCode();
	}

	@Override
	public String toString() {
		return "point " + pt.p;
	}
}
