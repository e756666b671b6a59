/*
 * Models an agent body as a circle of fixed radius around a center, with a facing direction, and
 * answers the body-shape queries from the radius alone. Bounds, length and width all derive from
 * the radius, and turning or circling in place is always reported possible.
 */
package inferno.data2;

import inferno.sim.KB;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

public class SphereShape implements IAgentBodyShape
{
	private final static long serialVersionUID = -1955554314623830289L;
	
	/* ----- Fields ----- */
	
	private static final double MIN_TURNAROUND_TIME = 1f;
	
	/* ----- Members ----- */
	
	private Point3d center;
	private double radius;
	private Vector3d dir;
	
	private int occId;
	
	/* ----- Init ----- */

	public SphereShape(Point3d pos, double r, Vector3d dir, int occId) {
		// Position and direction are stored as given, not copied, and update swaps them in place.
		this.center = pos;
		this.radius = r;
		this.dir = dir;
		this.occId = occId;
	}
	
	/* ----- Methods ----- */
	
	@Override
	public Point3d getCenter() {
		return center;
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double r) {
		this.radius = r;
	}

	@Override
	public AABox getAABox3D() {
		return new AABox(getAABox2DVerts());
	}

	@Override
	public Point3d[] getAABox2DVerts() {
		Point3d a = new Point3d(center.x-radius, center.y-radius, center.z);
		Point3d b = new Point3d(center.x-radius, center.y+radius, center.z);
		Point3d c = new Point3d(center.x+radius, center.y-radius, center.z);
		Point3d d = new Point3d(center.x+radius, center.y+radius, center.z);

		// The corners run (minX,minY), (maxX,minY), (maxX,maxY), (minX,maxY); with center (0,0)
		// and radius 1 that gives (-1,-1), (1,-1), (1,1), (-1,1). The 3D box built from them is
		// flat at center.z.
		return new Point3d[]{a,c,d,b};
	}

	@Override
	public double getEnclosingRadius() {
		return radius;
	}

	@Override
	public double getLength() {
		// Both extents are the diameter, so a radius of 0.5 gives a length and width of 1.
		return radius*2;
	}

	@Override
	public double getWidth() {
		return radius*2;
	}

	@Override
	public double getMinTurnaroundTime() {
		//---# TODO randomize a bit (+/-10%) when initialized?
		return MIN_TURNAROUND_TIME;
	}
	
	public void update(Point3d position, Vector3d dir) {
		this.center = position;
		this.dir = dir;
	}
	
	/**
	 * @return Whether an actor radiating from its shape could turn full circle
	 * without hitting an edge -- without obstacles.
	 */
	@Override
	public boolean canRotate360(KB kb) {
		return true;
	}
	
	/**
	 * @return Whether an actor radiating from its shape could travel an obstacle
	 * free circle whose radius matches its shape's enclosing radius.
	 */
	@Override
	public boolean canTravel360() {
		return true;
	}

	@Override
	public int getOccId() {
		return occId;
	}

	@Override
	public Point3d[] getExtraVisibilitySourcePoints() {
		return new Point3d[]{};
	}

	public IAgentBodyShape moveInDirBy(double r) {
		return moveInDirBy(dir, r);
	}

	@Override
	public Vector3d getDir() {
		return dir;
	}
	
	public IAgentBodyShape moveInDirBy(Vector3d dir, double r) {
		Vector3d v = new Vector3d(dir);
		v.normalize();
		v.scale(r);
		
		Point3d eNewPos = new Point3d(center);
		eNewPos.add(v);
		
		// The new shape moves along the given vector but keeps a copy of this shape's own facing,
		// so a sideways move does not turn it.
		return new SphereShape(eNewPos, radius, new Vector3d(this.dir), occId);
	}
}
