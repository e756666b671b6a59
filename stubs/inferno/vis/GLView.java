// Plain stand-in for the 3D view of the debug window (inferno.vis.GLView): the OpenGL canvas is
// not rebuilt. This is a plain Swing component that draws a flat top view (x right, y up) of the
// objects it is shown, through the renderers in REND_MAP, with Java2D; a click selects the nearest
// occupant.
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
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

	/** Renderer per object class; an object's class, or its nearest superclass, picks it. */
	public static final Map<Class, IRenderer> REND_MAP = new HashMap<>();
	static {
		REND_MAP.put(OccAgent.class, new RendOccAgent());
		REND_MAP.put(VorDensityField.class, new RendVorDensityField());
		REND_MAP.put(WingedEdge.class, new RendWingedEdge());
	}

	/** Filters the node animation. */
	public static class ANIMATION_FILTER {
	}

	/** The graphics being painted, in model coordinates (only set while drawing). */
	private static Graphics2D s_painting;

	private final Engine d_engine;
	private final DisplayFilter d_filters = new DisplayFilter();
	private final ToolMgr d_toolMgr = new ToolMgr();
	private List d_objs = Collections.emptyList();
	private BufferedImage d_image;
	private AffineTransform d_toScreen = new AffineTransform();

	public GLView(GraphicsDevice gd, PixelFormat pf, Engine engine) throws LWJGLException {
		d_engine = engine;
		setPreferredSize(new Dimension(800, 600));
		setBackground(Color.WHITE);

		MouseAdapter mouse = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				select(toModel(e));
			}

			@Override
			public void mouseMoved(MouseEvent e) {
				if (d_engine.getGLView() != null)
					d_engine.getGLView().updateCoordinates(toModel(e));
			}
		};
		addMouseListener(mouse);
		addMouseMotionListener(mouse);
	}

	/** The graphics of the view being drawn, in model coordinates. */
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

	/** Draws the current objects again (into an image, so later painting needs no model access). */
	public void render() {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0)
			return;

		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(getBackground());
		g.fillRect(0, 0, w, h);

		d_toScreen = fit(w, h);
		g.transform(d_toScreen);
		g.setStroke(new BasicStroke(0));
		s_painting = g;
		try {
			for (Object o : d_objs)
				draw(o, true);
			for (Object o : d_objs)
				draw(o, false);
		} finally {
			s_painting = null;
			g.dispose();
		}
		d_image = image;
		repaint();
	}

	private void draw(Object o, boolean opaque) {
		IRenderer r = rendererOf(o);
		if (r == null)
			return;
		try {
			if (opaque)
				r.renderOpaque(this, d_engine.getKB(), o);
			else
				r.renderTranslucent(this, d_engine.getKB(), o);
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}

	private static IRenderer rendererOf(Object o) {
		for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
			IRenderer r = REND_MAP.get(c);
			if (r != null)
				return r;
		}
		return null;
	}

	/** Model-to-screen transform fitting the bounds of all drawn objects, y up, 5% margin. */
	private AffineTransform fit(int w, int h) {
		AABox box = new AABox();
		for (Object o : d_objs) {
			IRenderer r = rendererOf(o);
			AABox b = (r == null) ? null : r.getBounds(o);
			if (b != null && b.isValid()) {
				box.add(new Point3d(b.getMinX(), b.getMinY(), b.getMinZ()));
				box.add(new Point3d(b.getMaxX(), b.getMaxY(), b.getMaxZ()));
			}
		}
		if (!box.isValid())
			return new AffineTransform();

		double s = 0.9 * Math.min(w / Math.max(box.getWidth(), 1e-6), h / Math.max(box.getDepth(), 1e-6));
		AffineTransform t = new AffineTransform();
		t.translate(w / 2.0, h / 2.0);
		t.scale(s, -s);
		t.translate(-(box.getMinX() + box.getMaxX()) / 2, -(box.getMinY() + box.getMaxY()) / 2);
		return t;
	}

	private Point3d toModel(MouseEvent e) {
		try {
			Point2D p = d_toScreen.inverseTransform(e.getPoint(), null);
			return new Point3d(p.getX(), p.getY(), 0);
		} catch (NoninvertibleTransformException exc) {
			return new Point3d();
		}
	}

	/** Selects the occupant under the point (within twice its radius), or none. */
	private void select(Point3d p) {
		OccAgent best = null;
		double bestD = Double.POSITIVE_INFINITY;
		for (Object o : d_objs) {
			if (o instanceof OccAgent) {
				OccAgent oa = (OccAgent) o;
				double d = Math.hypot(oa.getPos().x - p.x, oa.getPos().y - p.y);
				if (d < 2 * oa.getRadius() && d < bestD) {
					best = oa;
					bestD = d;
				}
			}
		}
		for (Object o : d_objs) {
			if (o instanceof OccAgent)
				((OccAgent) o).setSelected(o == best);
		}
		if (d_engine.getGLView() != null)
			d_engine.getGLView().updateTables(best);
		render();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (d_image != null)
			g.drawImage(d_image, 0, 0, null);
	}

	/** Makes the toolbar buttons of the cursor tools. */
	public static class ToolMgr {
		public JToggleButton getToolbarButton(CursorTool tool) {
			return new JToggleButton(String.valueOf(tool));
		}
	}
}
