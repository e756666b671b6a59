// Plain stand-in for the 3D view of the debug window (inferno.vis.GLView): the OpenGL canvas is
// not rebuilt. A Swing panel that keeps the objects it is shown and paints a flat top view of
// them (x right, y up, fitted to the panel) through the renderers in REND_MAP.
package inferno.vis;

import inferno.data2.WingedEdge;
import inferno.geom.VorDensityField;
import inferno.sim.Engine;
import inferno.sim.OccAgent;
import inferno.vis.rend.IRenderer;
import inferno.vis.rend.RendOccAgent;
import inferno.vis.rend.RendVorDensityField;
import inferno.vis.rend.RendWingedEdge;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.vecmath.Point3d;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.PixelFormat;

import thunderheadeng.geometry.AABox;
import thunderheadeng.scene3d.navtools.CursorTool;

public class GLView extends JPanel {

	/** Renderer per object class; objects of other classes are not drawn. */
	public static final Map<Class, IRenderer> REND_MAP = new HashMap<>();
	static {
		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
	}

	/** Filters the node animation. */
	public static class ANIMATION_FILTER {
	}

	/** The graphics being painted, in model coordinates (only set while painting). */
	private static Graphics2D s_painting;

	private final Engine d_engine;
	private final DisplayFilter d_filters = new DisplayFilter();
	private final ToolMgr d_toolMgr = new ToolMgr();
	private List d_objs = Collections.emptyList();

	/**
	 * gd and pf are ignored here and no OpenGL canvas is made, whereas the real view builds its
	 * LWJGL canvas from them.
	 */
	public GLView(GraphicsDevice gd, PixelFormat pf, Engine engine) throws LWJGLException {
		d_engine = engine;
		setPreferredSize(new Dimension(800, 600));
		setBackground(Color.WHITE);
	}

	/** The graphics of the view being painted, in model coordinates. */
	public static Graphics2D painting() {
		return s_painting;
	}

	public DisplayFilter getFilters() {
		return d_filters;
	}

	public Iterable<CursorTool> getTools() {
		// The 3D navigation tools are not part of this stand-in.
		return Collections.emptyList();
	}

	public ToolMgr getToolMgr() {
		return d_toolMgr;
	}

	/** Keeps the objects to draw and draws them. */
	public void show(List objs) {
		d_objs = new ArrayList(objs);
		render();
	}

	/** Draws the current objects again. */
	public void render() {
		repaint();
	}

	/** An opaque pass, then a translucent pass, over the objects that have a renderer. */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		fit(g2);
		g2.setStroke(new BasicStroke(0));
		s_painting = g2;
		try {
			for (int pass = 0; pass < 2; pass++) {
				for (Object o : d_objs) {
					IRenderer r = REND_MAP.get(o.getClass());
					if (r == null)
						continue;
					if (pass == 0)
						r.renderOpaque(this, d_engine.getKB(), o);
					else
						r.renderTranslucent(this, d_engine.getKB(), o);
				}
			}
		} catch (Exception exc) {
			exc.printStackTrace();
		} finally {
			s_painting = null;
			g2.dispose();
		}
	}

	/** Scales the bounds of all objects to the panel, y up, with a 5% margin. */
	private void fit(Graphics2D g) {
		AABox box = new AABox();
		for (Object o : d_objs) {
			IRenderer r = REND_MAP.get(o.getClass());
			AABox b = (r == null) ? null : r.getBounds(o);
			if (b != null && b.isValid()) {
				box.add(new Point3d(b.getMinX(), b.getMinY(), b.getMinZ()));
				box.add(new Point3d(b.getMaxX(), b.getMaxY(), b.getMaxZ()));
			}
		}
		if (!box.isValid())
			return;
		double s = 0.9 * Math.min(getWidth() / Math.max(box.getWidth(), 1e-6), getHeight() / Math.max(box.getDepth(), 1e-6));
		g.translate(getWidth() / 2.0, getHeight() / 2.0);
		g.scale(s, -s);
		g.translate(-(box.getMinX() + box.getMaxX()) / 2, -(box.getMinY() + box.getMaxY()) / 2);
	}

	/** Makes the toolbar buttons of the cursor tools. */
	public static class ToolMgr {
		public JToggleButton getToolbarButton(CursorTool tool) {
			return new JToggleButton(String.valueOf(tool));
		}
	}
}
