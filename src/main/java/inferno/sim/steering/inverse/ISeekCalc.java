package inferno.sim.steering.inverse;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/**
 * The seeking part of inverse steering: where the agent wants to go, which candidate directions
 * NavigateMesh samples and what each costs. Implementations are stored in NavigateMesh, so they
 * must be Serializable.
 */
public interface ISeekCalc
{
	/**
	 * Seek and WanderRoomSafe pass crossings on to the planners they hold.
	 */
	void doorCrossed(double time, OccAgent oa, DoorQueue dq);

	/**
	 * Throws LostException when no curve can be made for the agent.
	 */
	SeekCurve generateSeekCurve(KB kb, OccAgent oa) throws LostException;

	/** May return null when no path is followed. */
	PathFollow getPathFollow(OccAgent oa);

	/**
	 * Delegating implementations such as WanderRoomSafe may return different weights from step to
	 * step.
	 */
	BehaviorWeights getWeights(KB kb, OccInfo oi);

	/** Called once per steering step, before the other per-step methods. */
	void init(KB kb, OccInfo oi, IParametric3D curve);

	IdleSeparation getSeparation(KB kb, OccAgent oa);

	double getSensingFOV(KB kb, OccInfo oi);

	SeekInfo getSeekInfo(KB kb, OccInfo oi, SeekCurve path);

	/** Candidate directions; null entries stand for standing still. */
	Vector3d[] getSeekDirs(KB kb, OccInfo oi, SeekInfo si, IdleSeparation sep);

	/** Returns {cost in [0,1], max speed} of moving along dir (null = stand still); refDir is the reference seek direction. */
	double[] getCost(KB kb, OccInfo oi, Senses s, SeekInfo si, Vector3d refDir, Vector3d dir);

	/**
	 * Gives the implementation a say on a candidate direction relative to refDir.
	 */
	boolean isDirectionAllowed(KB kb, OccAgent oa, Vector3d refDir, Vector3d dir);
}
