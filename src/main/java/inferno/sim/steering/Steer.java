package inferno.sim.steering;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * The result of steering for one step: desired velocity and facing plus collision settings.
 * Immutable.
 */
public class Steer implements Serializable {
	static final long serialVersionUID = 1L;

	/** Behaviour-specific data carried to the next step (e.g. an InvSteerMeta), or null. */
	public final Object meta;
	/** Desired velocity (m/s). */
	public final Vector3d vel;
	/** Desired facing, a unit vector. */
	public final Vector3d goalOrient;
	/** Steering priority (OccPriority encoding). */
	public final double priority;
	/** Scale of the collision radius; below 1 when squeezing. */
	public final double squeezeFactor;
	/** Accepts the agents this agent collides with. */
	public final Predicate<OccAgent> collisionFilter;
	/** Agents this agent is avoiding or blocked by; may hold nulls. */
	public final OccAgent[] avoidOccs;

	public Steer(Object meta, Vector3d vel, Vector3d goalOrient, double priority, double squeezeFactor,
		Predicate<OccAgent> collisionFilter, OccAgent[] avoidOccs)
	{
		this.meta = meta;
		// The vectors are copied, so later changes to the caller's vectors do not alter this
		// steer.
		this.vel = new Vector3d(vel);
		this.goalOrient = new Vector3d(goalOrient);
		this.priority = priority;
		this.squeezeFactor = squeezeFactor;
		this.collisionFilter = collisionFilter;
		this.avoidOccs = avoidOccs;
	}

	/** @param orient facing as a heading angle (radians) in the XY plane */
	public Steer(Object meta, Vector3d vel, double orient, double priority, double squeezeFactor,
		Predicate<OccAgent> collisionFilter, OccAgent[] avoidOccs)
	{
		// Heading 0 points along +x and pi/2 along +y; the vector is always unit length.
		this(meta, vel, new Vector3d(Math.cos(orient), Math.sin(orient), 0), priority, squeezeFactor,
			collisionFilter, avoidOccs);
	}
}
