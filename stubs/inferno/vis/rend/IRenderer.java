// Plain stand-in for the 3D renderer of the debug view (inferno.vis.rend): the OpenGL renderer is
// not rebuilt; GLView draws a flat top view through these renderers with Java2D.
package inferno.vis.rend;

import inferno.sim.KB;
import inferno.vis.GLView;

import thunderheadeng.geometry.AABox;

/**
 * Draws objects of one class in the debug view: an opaque pass, then a translucent pass.
 */
public interface IRenderer<T> {
	void renderOpaque(GLView view, KB kb, T obj) throws Exception;

	void renderTranslucent(GLView view, KB kb, T obj) throws Exception;

	AABox getBounds(T obj);
}
