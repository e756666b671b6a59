// Plain stand-in for the 3D renderer of the debug view (inferno.vis.rend): the OpenGL renderer is
// not rebuilt; this draws occupants in GLView's flat top view with Java2D.
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.PathFollow;
import inferno.vis.GLView;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * Draws an occupant as a disc of its radius with a facing line, coloured by its visColor or, with
 * "Priority" on, by priority band. The selected occupant gets a red outline and its path (the
 * best path, or the full one with "Full Path" on).
 */
public class RendOccAgent implements IRenderer<OccAgent> {

	/** Filters the occupants. */
	public static class OCC_FILTER {
	}

	/** Filters the priority colouring. */
	public static class COLOR_PRIORITY_FILTER {
	}

	/** Filters the extra points of the selected occupant's path. */
	public static class FULL_PATH_FILTER {
	}

	/** Marks a point in the current colour. */
	public static void point(Point3d p) {
		double r = 0.05;
		GLView.painting().fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
	}

	/** Draws the segment from {@code from} to {@code from + dir} in the current colour. */
	public static void lineSeg(Point3d from, Vector3d dir) {
		GLView.painting().draw(new Line2D.Double(from.x, from.y, from.x + dir.x, from.y + dir.y));
	}

	/** The colour of a 0xRRGGBB value. */
	public static Color toColor(int rgb) {
		return new Color(rgb);
	}

	@Override
	public void renderOpaque(GLView view, KB kb, OccAgent agent) throws Exception {
		synchronized (agent.getOcc()) {
			if (!agent.isSelected())
				return;

			PathFollow pathFollow = agent.getPathFollow();
			if (pathFollow == null || pathFollow.getPath() == null)
				return;

			Graphics2D g = GLView.painting();
			g.setColor(new Color(230, 50, 50));
			boolean full = !view.getFilters().isFilteringAllOf(FULL_PATH_FILTER.class);
			int n = pathFollow.getPath().getNumPoints(full);
			Point3d prev = agent.getPos();
			for (int i = 0; i < n; i++) {
				Point3d p = pathFollow.getPath().pointAt(i).getSeekPt().p;
				g.draw(new Line2D.Double(prev.x, prev.y, p.x, p.y));
				point(p);
				prev = p;
			}
		}
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, OccAgent agent) throws Exception {
		if (kb.getProps().isNull() || view.getFilters().isFilteringAllOf(OCC_FILTER.class))
			return;

		synchronized (agent.getOcc()) {
			Color col = toColor(agent.getOcc().visColor);
			if (!view.getFilters().isFilteringAllOf(COLOR_PRIORITY_FILTER.class))
				col = priorityColor(agent.getPriority(kb));

			Point3d p = agent.getPos();
			double r = agent.getRadius();
			Ellipse2D body = new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r);
			Graphics2D g = GLView.painting();
			g.setColor(new Color(col.getRed(), col.getGreen(), col.getBlue(), 180));
			g.fill(body);

			Vector3d dir = new Vector3d(agent.getDirFacing());
			if (dir.lengthSquared() > 0) {
				dir.normalize();
				dir.scale(r);
			}
			g.setColor(Color.BLACK);
			lineSeg(p, dir);

			if (agent.isSelected()) {
				g.setColor(Color.RED);
				g.setStroke(new BasicStroke(0.05f));
				g.draw(body);
				g.setStroke(new BasicStroke(0));
			}
		}
	}

	/** Priority bands of width 0.5: blue, green, yellow, orange, red, else black. */
	private static Color priorityColor(double pri) {
		Color[] bands = { Color.BLUE, Color.GREEN, Color.YELLOW, Color.ORANGE, Color.RED };
		int i = (int) Math.floor(pri / 0.5);
		return (pri >= 0 && i < bands.length) ? bands[i] : Color.BLACK;
	}

	@Override
	public AABox getBounds(OccAgent agent) {
		Point3d p = agent.getPos();
		double r = agent.getRadius();
		return new AABox(p.x - r, p.y - r, p.z, p.x + r, p.y + r, p.z + agent.getOcc().height);
	}
}
