package inferno.data2;

import inferno.data2.ai.IGoal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;

/**
 * The mutable record of one occupant: its description, goals and current state on the mesh.
 * The agent that moves it writes the state fields.
 */
public class Occupant implements Serializable
{
	static final long serialVersionUID = 1L;

	/** Index of this occupant in the KB. */
	public final int id;
	public final String name;
	/** Profile or group name. */
	public final String group;
	/** Ordered goals; mutable. */
	public final List<IGoal> goal;
	public final TriPoint initLoc;

	/* ----- state ----- */
	public Tri tri;
	public Point3d loc;
	public ANode curNode;
	public Vector3d vel = new Vector3d();
	public Vector3d orient = new Vector3d(1, 0, 0);
	public IAgentBodyShape bodyShape;
	public double totalDistanceMeters = 0;
	public boolean waiting = false;
	public boolean isPassive = false;
	public float nodeSqueezeFactor = 1;

	/* ----- description ----- */
	public double radius = 0.2286;
	public double height = 1.8;
	public float maxVel = 1.19f;
	public double accelFactor = 1;
	public boolean obeyOnewayDoors = true;
	public boolean canUseStairs = true;
	public boolean walkOnMovingTerrain = true;
	/** Base steering priority, see OccPriority. */
	public double priority = OccPriority.init(0, 0.0);
	/** Wall clearance (m). */
	public double boundaryLayer = 0.15;
	/** s */
	public double collisionResponseTime = 1.5;
	/** s */
	public double reacTime = 0.33;
	/** Fraction of the max speed below which the occupant counts as slow. */
	public double slowFactor = 0.5;
	/** How long a raised priority lasts (s). */
	public double persistTime = 1.0;
	public double squeezeFactor = 1;
	/** Lowest radius scale when squeezing past others. */
	public double minSqueezeFactor = 0.7;
	/** Output stride of the per-occupant history; 0 for none. */
	public int outputTimeHistory = 0;
	/** RGB */
	public int visColor = 0x3366cc;
	/** Debug values, see Props; not kept in snapshots. */
	public transient Map<String, Object> dbgProps;

	/**
	 * NaN marks an active occupant. Calling finish(Double.NaN) leaves isDone false.
	 */
	private double d_tFinish = Double.NaN;

	public Occupant(int id, String name, String group, List<IGoal> goals, Tri tri, Point3d loc) {
		this.id = id;
		this.name = name;
		this.group = group;
		// The caller's list is copied. Later edits to it do not change goal, and edits to goal do
		// not change it.
		this.goal = new ArrayList<>(goals);
		this.tri = tri;
		// loc and initLoc get separate copies, so moving loc in place leaves initLoc at the start
		// point.
		this.loc = new Point3d(loc);
		// A null tri means the occupant starts off the mesh, and then it has no current node.
		this.curNode = (tri == null) ? null : tri.node;
		this.initLoc = new TriPoint(tri, new Point3d(loc));
		// Field initializers run before this body. The shape is therefore built from this.loc, the
		// default radius 0.2286 and the default orient, as they are at this point.
		this.bodyShape = new SphereShape(this.loc, radius, orient, id);
	}

	/** Records that the occupant left the simulation at time t. */
	public void finish(double t) {
		// The first finish time is not kept: a later call overwrites it.
		d_tFinish = t;
	}

	public boolean isDone() {
		return !Double.isNaN(d_tFinish);
	}

	/** @return the time the occupant left the simulation, NaN while active */
	public double getFinishTime() {
		return d_tFinish;
	}

	/** Radius scaled by the node squeeze factor. */
	public double getCollisionRadius() {
		// For example, radius 0.2286 with nodeSqueezeFactor 0.7 gives about 0.16.
		return radius * nodeSqueezeFactor;
	}

	public double getCollisionRadius(double squeeze) {
		// The two factors multiply: squeeze 0.7 and node factor 0.7 give 0.49 times the radius.
		return radius * squeeze * nodeSqueezeFactor;
	}

	/** @param withHeight if true the box spans the body height, else it is flat at the feet */
	public AABox getBoundingBox(boolean withHeight) {
		return getBoundingBox(loc, withHeight);
	}

	public AABox getBoundingBox(Point3d at, boolean withHeight) {
		double r = getCollisionRadius();
		// The box is sized by the collision radius, not the radius. Its bottom is at z of the
		// point.
		return new AABox(at.x - r, at.y - r, at.z, at.x + r, at.y + r, withHeight ? at.z + height : at.z);
	}

	@Override
	public String toString() {
		return name;
	}
}
