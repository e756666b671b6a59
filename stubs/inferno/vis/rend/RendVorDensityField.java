// Plain stand-in for the 3D renderer of the debug view (inferno.vis.rend): the OpenGL renderer is
// not rebuilt; this draws a node's Voronoi density field in GLView's flat top view with Java2D.
package inferno.vis.rend;

import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.vis.GLView;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.util.Map;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Face;

/**
 * Draws each occupant's Voronoi cell as a disc of the cell's area around the occupant: outlined
 * with "Occ Voronoi" on, filled by density (1/area, green to red at 4 pers/m2) with the Voronoi
 * density layer on. The sub-sampled and triangle layers, the interpolation and the fast search
 * only matter to the 3D renderer and are not drawn here.
 */
public class RendVorDensityField implements IRenderer<VorDensityField> {

	public static class DENSITY_SUBSAMPLE {
	}

	public static class DENSITY_TRIANGLES {
	}

	public static class DENSITY_VOR {
	}

	public static class TRI_OUTLINE_FILTER {
	}

	public static class VOR_OUTLINE_FILTER {
	}

	private VorDensityField.Interpolation d_interp = VorDensityField.DEF_INTERP;
	private boolean d_fastSearch = true;

	public void setInterp(VorDensityField.Interpolation interp) {
		d_interp = interp;
	}

	public void setFastSearch(boolean fastSearch) {
		d_fastSearch = fastSearch;
	}

	@Override
	public void renderOpaque(GLView view, KB kb, VorDensityField field) throws Exception {
		if (view.getFilters().isFilteringAllOf(VOR_OUTLINE_FILTER.class))
			return;

		Graphics2D g = GLView.painting();
		g.setColor(Color.DARK_GRAY);
		for (Map.Entry<OccAgent, Face> e : field.getOccAreas().entrySet())
			g.draw(disc(e.getKey().getPos(), e.getValue().getArea()));
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VorDensityField field) throws Exception {
		if (view.getFilters().isFilteringAllOf(DENSITY_VOR.class))
			return;

		Graphics2D g = GLView.painting();
		for (Map.Entry<OccAgent, Face> e : field.getOccAreas().entrySet()) {
			double area = e.getValue().getArea();
			float f = (float) Math.min(1, 1 / (4 * area));
			g.setColor(new Color(f, 1 - f, 0, 0.5f));
			g.fill(disc(e.getKey().getPos(), area));
		}
	}

	private static Ellipse2D disc(Point3d p, double area) {
		double r = Math.sqrt(area / Math.PI);
		return new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r);
	}

	@Override
	public AABox getBounds(VorDensityField field) {
		AABox box = new AABox();
		for (Face f : field.getOccAreas().values()) {
			AABox b = f.getBounds();
			box.add(new Point3d(b.getMinX(), b.getMinY(), b.getMinZ()));
			box.add(new Point3d(b.getMaxX(), b.getMaxY(), b.getMaxZ()));
		}
		return box;
	}
}
