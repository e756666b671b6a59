package inferno.sim.steering;

import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.function.Predicate;

/**
 * A steering behaviour: where to go (the seek curve) and how (the steer) for one agent.
 */
public interface ISteeringBehavior {
	/** The agent crossed the door of <code>dq</code> at sim time <code>time</code>. */
	void doorCrossed(double time, OccAgent agent, DoorQueue dq);

	/** The curve the agent should follow this step. */
	SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException;

	/** The path follower, or null if the behaviour does not follow a path. */
	PathFollow getPathFollow(OccAgent agent);

	/** Desired motion along <code>seekCurve</code>; <code>agentFilter</code> accepts the agents to sense. */
	Steer steer(KB kb, OccAgent agent, SeekCurve seekCurve, Predicate<OccAgent> agentFilter);
}
