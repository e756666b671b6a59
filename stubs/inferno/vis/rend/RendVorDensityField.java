// Plain stand-in for the 3D renderer of the debug view (inferno.vis.rend): the OpenGL renderer is
// not rebuilt. The density layers of a node's Voronoi density field are not drawn in GLView's
// flat top view; this keeps the layer filters and settings the debug window refers to.
package inferno.vis.rend;

import inferno.geom.VorDensityField;
import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/** Density layers of a VorDensityField (not drawn by this stand-in). */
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

	/** The interpolation of the density shading; no shading is drawn here. */
	public void setInterp(VorDensityField.Interpolation interp) {
	}

	/** The fast search of the density shading; no shading is drawn here. */
	public void setFastSearch(boolean fastSearch) {
	}

	@Override
	public void renderOpaque(GLView view, KB kb, VorDensityField field) throws Exception {
	}

	@Override
	public void renderTranslucent(GLView view, KB kb, VorDensityField field) throws Exception {
	}

	/** Empty: nothing is drawn. */
	@Override
	public AABox getBounds(VorDensityField field) {
		return new AABox();
	}
}
