/*
 * Records one steering step: each candidate direction tried, the cost each behavior adds to it,
 * the index of the chosen direction and a list of agents. Directions are appended with addDir, and
 * each addCost call charges the most recently added one, so a direction's costs must come after it
 * and before the next addDir; addCost before any addDir throws.
 */
package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Vector3d;

/** Debug record of the candidate directions and their costs in one steering step. */
public class NavigateMeshData implements Serializable
{
	static final long serialVersionUID = 1L;

	public static enum Behavior {
		SEEK("Seek"), SEEKSEP("Seek Sep."), SEEKWALLSEP("Seek Wall Sep."), PASS("Pass"), SEP("Sep."),
		AVOIDWALLS("Avoid Walls"), AVOIDOCCS("Avoid Occs"), LANEBEHAVIOR("Lanes"), CORNERBEHAVIOR("Corner"),
		ADDITIONAL("Additional");

		public final String desc;

		Behavior(String desc) {
			this.desc = desc;
		}
	}

	/** One candidate direction (null allowed) and its cost per behavior. */
	public static class DirData implements Serializable {
		static final long serialVersionUID = 1L;

		public final Vector3d dir;
		/**
		 * Indexed by Behavior.ordinal(), so reordering the enum constants changes which behavior
		 * each stored slot belongs to.
		 */
		public final double[] costs = new double[Behavior.values().length];
		public double total;

		public DirData(Vector3d dir) {
			this.dir = dir;
		}
	}

	private final List<DirData> d_data = new ArrayList<>();
	/**
	 * Stays -1 until setBestDirIndex is called.
	 */
	private int d_bestDirIndex = -1;
	private List<OccAgent> d_highCostOccs;

	public void addDir(Vector3d dir) {
		// Copies dir, so later changes the caller makes to its vector leave the record unchanged.
		d_data.add(new DirData(dir == null ? null : new Vector3d(dir)));
	}

	/** Adds to the cost of the last added direction. */
	public void addCost(Behavior b, double cost) {
		DirData d = d_data.get(d_data.size() - 1);
		d.costs[b.ordinal()] += cost;
		// The total sums every cost added, e.g. 2 for SEEK then 3 for SEP gives 5.
		d.total += cost;
	}

	public void setBestDirIndex(int i) { d_bestDirIndex = i; }
	public int getBestDirIndex() { return d_bestDirIndex; }
	public void setHighCostOccs(List<OccAgent> occs) { d_highCostOccs = occs; }
	public List<OccAgent> getHighCostOccs() { return d_highCostOccs; }
	public List<DirData> getData() { return d_data; }
}
