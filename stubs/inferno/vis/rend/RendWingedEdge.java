// Plain stand-in for the 3D renderer of the debug view (inferno.vis.rend): the OpenGL renderer is
// not rebuilt; this draws mesh edges in GLView's flat top view with Java2D.
package inferno.vis.rend;

import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.vis.GLView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;

/**
 * Draws a mesh edge: boundary (wall) edges always, internal edges only with "Show Tris". (The
 * trimmed-edge layer and the animation have no drawing in this stand-in.)
 */
public class RendWingedEdge implements IRenderer<WingedEdge> {

	/** Filters the internal triangle edges. */
	public static class TRI_OUTLINE_FILTER {
	}

	/** Filters the trimmed edges. */
	public static class TRIMMED_EDGE_FILTER {
	}

	@Override
	public void renderOpaque(GLView view, KB kb, WingedEdge edge) throws Exception {
		if (!edge.isBoundary() && view.getFilters().isFilteringAllOf(TRI_OUTLINE_FILTER.class))
			return;
		Point3d p1 = edge.p1(), p2 = edge.p2();
		Graphics2D g = GLView.painting();
		g.setColor(edge.isBoundary() ? Color.BLACK : Color.LIGHT_GRAY);
		g.draw(new Line2D.Double(p1.x, p1.y, p2.x, p2.y));
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, WingedEdge edge) throws Exception {
	}

	@Override
	public AABox getBounds(WingedEdge edge) {
		return new AABox(edge.p1(), edge.p2());
	}
}
