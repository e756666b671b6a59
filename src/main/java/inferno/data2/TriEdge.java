/*
 * Pairs a triangle with one of its winged edges as a value, so equal pairs can serve as hash keys.
 * hashCode sums the two parts' hashes, which matches equals while Tri and WingedEdge keep their
 * own equals and hashCode consistent.
 */
package inferno.data2;

import java.io.Serializable;

public class TriEdge implements Serializable
{
	static final long serialVersionUID = 1L;
	
	/* ----- Members ----- */
	
	public final Tri tri;
	public final WingedEdge edge;
	
	/* ----- Init ----- */
	
	public TriEdge(Tri tri, WingedEdge edge) {
		this.tri = tri;
		this.edge = edge;
	}
	
	/* ----- Methods ----- */
	
	@Override
	public int hashCode() {
		return tri.hashCode() + edge.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
		if (!(o instanceof TriEdge)) return false;
		TriEdge te = (TriEdge)o;
		return tri.equals(te.tri) && edge.equals(te.edge);
	}
}
