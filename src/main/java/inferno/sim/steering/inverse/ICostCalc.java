package inferno.sim.steering.inverse;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Vector3d;

/**
 * An additional cost term given to NavigateMesh. Stored in NavigateMesh, hence Serializable.
 */
public interface ICostCalc extends Serializable
{
	/** Occupants within this radius are sensed for the step. */
	double getOccSensingRadius(KB kb, OccAgent oa);

	/** Called once per step before getCost is called for the candidate directions. */
	void init(KB kb, OccInfo oi, SeekInfo si, Senses s);

	/** Returns {cost, max speed}, never null. dir may be null (stand still). */
	double[] getCost(KB kb, OccAgent oa, Senses s, SeekInfo si, Vector3d dir);
}
