/*
 * Shared steering for idle goal instances that have no target of their own. With reactive_steering
 * on, the agent navigates the mesh by the idle seek of the goal before this one, or of the current
 * seek goal when there is no previous goal. Otherwise it arrives at the current seek goal's fixed
 * seek point.
 */
package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.inverse.ISeekCalc;
import inferno.sim.steering.inverse.NavigateMesh;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;

public abstract class AIdleGoalInstance implements IIdleGoalInstance, Serializable
{
	/**
	 * Serialization Version ID
	 */
	static final long serialVersionUID = 1L;

	@Override
	public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
	{
		if (kb.getParams().reactive_steering)
		{
			return new NavigateMesh(getPreviousIdleSeek(kb, agent));
		}
		else
		{
			ISeekGoalInstance currentSeek = AiUtil.getCurrentSeek(agent);
			return new Arrive(new ITpSource.ConstTpSource(currentSeek.getSeekPoint(kb, agent)));
		}
	}
	
	@Override
	public void end(KB simulation, OccAgent agent)
	{
			
	}

	protected ISeekCalc getPreviousIdleSeek(KB kb, OccAgent agent)
	{
		IGoalInstance previousGoal = AiUtil.getPreviousGoal(agent, this);
		if (previousGoal == null)
		{
			previousGoal = AiUtil.getCurrentSeek(agent);
		}
		return previousGoal.getIdleSeek(kb, agent);
	}
	
	@Override
	public ISeekCalc getIdleSeek(KB kb, OccAgent agent)
	{
		// Consecutive instances of this class pass the request back along the goal chain until a
		// goal with its own idle seek answers.
		return getPreviousIdleSeek(kb, agent);
	}	
	@Override
	public IProgressNote getProgress(KB kb, OccAgent agent)
	{
		return IProgressNote.PROGRESSING;
	}
}
