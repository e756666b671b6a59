// Stand-in for the outside library thunderheadeng.geometry.search: result of a region test.
package thunderheadeng.geometry.search;

/** How an object relates to a queried region; positive means it counts as a hit. */
public enum Containment {
	OUTSIDE(false), INTERSECTS(true), INSIDE(true);

	public final boolean positive;

	Containment(boolean positive) {
		this.positive = positive;
	}
}
