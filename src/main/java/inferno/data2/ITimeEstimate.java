package inferno.data2;

import inferno.sim.KB;

import java.io.Serializable;

/** Estimate of a moment in simulation time, e.g. when a closed door opens again. */
public interface ITimeEstimate extends Serializable
{
	/** @return the absolute simulation time (s) */
	double getTime(KB kb);
}
