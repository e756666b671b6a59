package inferno.data2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Makes a set of Tris unwalkable while active: every edge of those Tris acts as a wall
 * (WingedEdge.isBoundary). Several blockages may share a name.
 */
public class Blockage implements Serializable
{
	static final long serialVersionUID = 1L;

	private final String d_name;
	private final List<Tri> d_tris;
	private boolean d_active;

	public Blockage(String name, Collection<Tri> tris) {
		d_name = name;
		// Copied, so later changes to the caller's collection do not alter the blocked edges.
		d_tris = new ArrayList<>(tris);
	}

	public String getName() {
		return d_name;
	}

	public synchronized void activate(Mesh mesh) {
		// Repeat calls are no-ops, keeping the +1 and -1 block counts paired.
		if (d_active) return;
		d_active = true;
		mesh.block(d_tris, 1);
	}

	public synchronized void deactivate(Mesh mesh) {
		if (!d_active) return;
		d_active = false;
		mesh.block(d_tris, -1);
	}
}
